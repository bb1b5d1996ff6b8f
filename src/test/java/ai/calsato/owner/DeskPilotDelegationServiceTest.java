/*
 * Robolectric tests that hand DeskPilotDelegationService a browser-style web notification through
 * onNotifyNotificationWithChannel, then check what the shadow NotificationManager and
 * ShortcutManager hold afterwards. Every case goes through notify, which always passes tag "tag"
 * and id 1, so posted and message read back the latest result. JUnit builds a new test object for
 * each method, so each test gets its own service from the field initialisers. The cases cover the
 * conversation repost, how the title splits into agent and body, silent routing, blocked posting
 * and the fallback to default posting.
 */
package ai.calsato.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DeskPilotDelegationServiceTest {
  /**
   * setupService creates the service and runs its onCreate, so its methods can be called directly.
   */
  private final DeskPilotDelegationService service =
      Robolectric.setupService(DeskPilotDelegationService.class);
  private final NotificationManager manager = service.getSystemService(NotificationManager.class);

  /** Hands the service a web notification as the browser does, and returns what it answered. */
  private boolean notify(String title, String text, int defaults) {
    // The builder's "web" channel plays the browser's channel, which the tests expect the service
    // to leave except on fallback. The Reply action with result key "reply" lets the first test
    // check that actions survive the repost.
    Notification web = new Notification.Builder(service, "web")
        .setSmallIcon(R.drawable.ic_notification_icon)
        .setContentTitle(title)
        .setContentText(text)
        .setDefaults(defaults)
        .addAction(new Notification.Action.Builder(null, "Reply", null)
            .addRemoteInput(new RemoteInput.Builder("reply").build()).build())
        .build();
    // Tag and id are fixed, so each call replaces the previous posting. "Web alerts" is the
    // channel name the browser supplies.
    return service.onNotifyNotificationWithChannel("tag", 1, web, "Web alerts");
  }

  /**
   * Gives null when nothing is active under tag "tag" and id 1, so a later getter call fails with
   * a NullPointerException.
   */
  private Notification posted() {
    return shadowOf(manager).getNotification("tag", 1);
  }

  private NotificationCompat.MessagingStyle.Message message() {
    // Valid only after a conversation repost. For a notification without MessagingStyle the
    // extraction yields null, and the chained getMessages call throws.
    return NotificationCompat.MessagingStyle.extractMessagingStyleFromNotification(posted())
        .getMessages().get(0);
  }

  @Test
  public void repostsAsConversationFromTheAgentWithItsShortcut() {
    // DEFAULT_SOUND makes it audible. The title splits at " · " into agent "Ava Chen" and rest
    // "Refund approved". The body joins that rest and the text with a newline, and the key is
    // "agent-" plus the lowercased name with its space as a hyphen.
    assertTrue(notify("Ava Chen · Refund approved", "Order 42", Notification.DEFAULT_SOUND));

    Notification posted = posted();
    assertEquals(DeskPilotDelegationService.CHANNEL, posted.getChannelId());
    assertEquals("agent-ava-chen", posted.getShortcutId());
    assertEquals("Ava Chen", message().getPerson().getName());
    assertEquals("Refund approved\nOrder 42", message().getText());
    // A reply action keeps its remote input, so the typed reply reaches the web app.
    assertEquals("reply", posted.actions[0].getRemoteInputs()[0].getResultKey());

    List<ShortcutInfo> shortcuts =
        service.getSystemService(ShortcutManager.class).getDynamicShortcuts();
    assertEquals("agent-ava-chen", shortcuts.get(0).getId());
    // Android shows a notification as a conversation only when its shortcut is long-lived, hence
    // this check.
    assertTrue(shortcuts.get(0).isLongLived());
    // The shortcut opens a declared activity, which launches the web app.
    DeskPilotLauncherTest.assertLaunched(Robolectric.buildActivity(
        LauncherActivity.class, shortcuts.get(0).getIntent()).setup().get());
  }

  @Test
  public void agentNameKeyAndBodyFollowTheTitleRules() {
    // With no separator the agent falls back to "DeskPilot". With empty text the body is the title
    // alone, with no trailing newline. DEFAULT_VIBRATE without sound still counts as audible.
    notify("Refund approved", "", Notification.DEFAULT_VIBRATE);
    assertEquals("DeskPilot", message().getPerson().getName());
    assertEquals("agent-deskpilot", posted().getShortcutId());
    assertEquals("Refund approved", message().getText());

    // A separator at the very start names no agent, so the default is used and the body is the
    // trimmed title.
    notify(" · Refund", "", Notification.DEFAULT_SOUND);
    assertEquals("DeskPilot", message().getPerson().getName());
    assertEquals("· Refund", message().getText());

    // The apostrophe becomes a hyphen in the key. An empty rest after the separator leaves only
    // the text as body.
    notify("Ava O'Neil ·  ", "Hi", Notification.DEFAULT_SOUND);
    assertEquals("agent-ava-o-neil", posted().getShortcutId());
    assertEquals("Hi", message().getText());
  }

  @Test
  public void silentNotificationGoesToTheQuietChannel() {
    // DEFAULT_LIGHTS without sound or vibration counts as silent. The notification moves to
    // UPDATES with its title unsplit, and that channel is created at IMPORTANCE_LOW.
    assertTrue(notify("Ava · Weekly digest", "Ready", Notification.DEFAULT_LIGHTS));

    assertEquals(DeskPilotDelegationService.UPDATES, posted().getChannelId());
    assertEquals("Ava · Weekly digest", posted().extras.getString(Notification.EXTRA_TITLE));
    assertEquals(NotificationManager.IMPORTANCE_LOW,
        manager.getNotificationChannel(DeskPilotDelegationService.UPDATES).getImportance());
  }

  @Test
  public void disabledNotificationsOrBlockedChannelPostNothing() {
    shadowOf(manager).setNotificationsEnabled(false);
    // With notifications disabled the service answers false.
    assertFalse(notify("Ava · Refund", "Done", Notification.DEFAULT_SOUND));

    shadowOf(manager).setNotificationsEnabled(true);
    // Creating the conversation channel first at IMPORTANCE_NONE imitates a user blocking it.
    manager.createNotificationChannel(new NotificationChannel(
        DeskPilotDelegationService.CHANNEL, "Blocked", NotificationManager.IMPORTANCE_NONE));
    // With the channel blocked both calls still return true, yet the count stays 0, the silent one
    // with defaults 0 included.
    assertTrue(notify("Ava · Refund", "Done", Notification.DEFAULT_SOUND));
    assertTrue(notify("Ava · Digest", "Ready", 0));
    assertEquals(0, shadowOf(manager).size());
  }

  @Test
  public void fallsBackToDefaultPostingOnTheCallersChannel() {
    // An agent name that is blank after trimming gives a shortcut without a label, which throws.
    assertTrue(notify("  · Refund", "Done", Notification.DEFAULT_SOUND));
    // TrustedWebActivityService derives this id from the channel name by lowercasing "Web alerts",
    // turning spaces into underscores and adding "_channel_id". The title stays unsplit.
    assertEquals("web_alerts_channel_id", posted().getChannelId());
    assertEquals("  · Refund", posted().extras.getString(Notification.EXTRA_TITLE));

    // With SDK_INT forced to 25 the service is expected to use default posting too. Setting it
    // back to 35 before the assertions keeps the rest of the test on that level.
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
    assertTrue(notify("Ava · Refund", "Done", Notification.DEFAULT_SOUND));
    ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
    assertEquals("Ava · Refund", posted().extras.getString(Notification.EXTRA_TITLE));
  }
}
