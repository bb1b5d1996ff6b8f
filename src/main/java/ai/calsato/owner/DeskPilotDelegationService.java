/*
 * Turns each notification the web app sends into a chat-style notification from a named agent, or
 * reposts it on a quiet channel when it makes no sound or vibration. The agent name and message
 * are taken from the notification title and text. A long-lived dynamic shortcut is pushed for each
 * agent key, and the notification is tied to it through the same key.
 * onNotifyNotificationWithChannel chooses between this path and the library's default posting.
 */
package ai.calsato.owner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.Person;
import androidx.core.app.RemoteInput;
import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.google.androidbrowserhelper.trusted.DelegationService;

import java.util.Locale;

/**
 * Trusted-WebActivity notification delegate.
 *
 * On Android 8+ it reposts web notifications as MessagingStyle conversation notifications on a
 * dedicated high-importance channel (or on a quiet channel when they carry no sound or vibration);
 * otherwise, or if reposting throws, it falls back to the default posting.
 */
public final class DeskPilotDelegationService extends DelegationService {

  /** High-importance channel for agent and handoff alerts. */
  static final String CHANNEL = "deskpilot_agents";
  /** Low-importance channel for notifications without sound or vibration. */
  static final String UPDATES = "deskpilot_quiet_updates";
  /**
   * Middle-dot separator between agent name and message title, e.g. "Ava · Refund approved" gives
   * agent "Ava" and title "Refund approved".
   */
  private static final String SEPARATOR = " \u00b7 ";

  @Override
  public boolean onNotifyNotificationWithChannel(
      String platformTag, int platformId, Notification notification, String channelId) {
    // NotificationChannel and the channel lookups below need API 26, so older devices always take
    // the default posting.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      try {
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
          return false; // notifications disabled at OS level -> suppress
        }
        // Any RuntimeException, even one thrown after the shortcut push, drops to the default
        // posting on the caller's channelId.
        postConversation(platformTag, platformId, notification);
        return true;
      } catch (RuntimeException e) {
        // Fall back to the default posting path below.
      }
    }
    // Reached below API 26 or after a RuntimeException in postConversation.
    return super.onNotifyNotificationWithChannel(platformTag, platformId, notification, channelId);
  }

  /**
   * Returns without posting when the agent channel is blocked; this check runs first, so silent
   * notifications are dropped too even though the caller still gets true.
   */
  private void postConversation(String platformTag, int platformId, Notification notification) {
    NotificationManager manager = getSystemService(NotificationManager.class);

    // Never override a user "Block" of the agent channel.
    NotificationChannel agentChannel = manager.getNotificationChannel(CHANNEL);
    // An existing channel is reused as is, so settings the user changed on it are kept.
    if (agentChannel == null) {
      agentChannel = new NotificationChannel(
          CHANNEL, "Needs your attention", NotificationManager.IMPORTANCE_HIGH);
      agentChannel.setDescription("Decisions, customer handoffs and time-sensitive changes.");
      manager.createNotificationChannel(agentChannel);
    }
    if (agentChannel.getImportance() == NotificationManager.IMPORTANCE_NONE) {
      return;
    }

    // A notification counts as silent only if defaults has neither the sound nor the vibrate bit
    // and it sets no explicit sound or vibration pattern, e.g. defaults = DEFAULT_LIGHTS with
    // sound and vibrate null.
    if ((notification.defaults & (Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)) == 0
        && notification.sound == null && notification.vibrate == null) {
      NotificationChannel quietChannel = manager.getNotificationChannel(UPDATES);
      if (quietChannel == null) {
        quietChannel = new NotificationChannel(
            UPDATES, "Quiet updates", NotificationManager.IMPORTANCE_LOW);
        // Sound and vibration are set before the channel is created, because the app cannot change
        // them afterwards.
        quietChannel.setSound(null, null);
        quietChannel.enableVibration(false);
        manager.createNotificationChannel(quietChannel);
      }
      // recoverBuilder keeps the original content and only changes channel and alert behaviour;
      // the same tag and id replace any earlier notification.
      manager.notify(platformTag, platformId,
          Notification.Builder.recoverBuilder(this, notification)
              .setChannelId(UPDATES)
              .setOnlyAlertOnce(true)
              .setVisibility(Notification.VISIBILITY_PRIVATE)
              .build());
      return;
    }

    Bundle extras = notification.extras;
    CharSequence titleSequence = extras.getCharSequence(Notification.EXTRA_TITLE);
    CharSequence textSequence = extras.getCharSequence(Notification.EXTRA_TEXT);
    String title = titleSequence == null ? "" : titleSequence.toString();
    int split = title.indexOf(SEPARATOR);
    // split > 0 needs text before the separator; a title such as " · Refund" has split 0, so the
    // app label becomes the agent name.
    String agentName = split > 0 ? title.substring(0, split).trim()
        : getApplicationInfo().loadLabel(getPackageManager()).toString();
    String messageTitle = (split > 0 ? title.substring(split + SEPARATOR.length()) : title).trim();
    String text = textSequence == null ? "" : textSequence.toString().trim();
    // Both parts present join on a newline, one part is used alone, and both empty give "".
    String body = messageTitle.isEmpty() ? text
        : text.isEmpty() ? messageTitle : messageTitle + "\n" + text;

    Icon largeIcon = notification.getLargeIcon();
    IconCompat icon = largeIcon == null ? null : IconCompat.createFromIcon(this, largeIcon);
    // Falls back to the app's own icon when there is no large icon or it cannot be converted.
    if (icon == null) {
      icon = IconCompat.createWithResource(this, R.mipmap.desk);
    }

    // "Ava Chen" gives "agent-ava-chen"; names that differ only in case or punctuation map to the
    // same key and so share one shortcut and conversation.
    String key = "agent-" + agentName.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-");
    Person agent = new Person.Builder().setName(agentName).setKey(key).setIcon(icon).build();
    Person owner = new Person.Builder().setName("You").setKey("owner").build();
    // The conversation shortcut opens the TWA launcher activity.
    Intent ownerShell = new Intent(Intent.ACTION_MAIN)
        .setClassName(getPackageName(), "com.google.androidbrowserhelper.trusted.LauncherActivity");
    // The notification below refers to this shortcut through setShortcutId(key), so the shortcut
    // is pushed first.
    ShortcutManagerCompat.pushDynamicShortcut(this,
        new ShortcutInfoCompat.Builder(this, key)
            .setShortLabel(agentName)
            .setLongLived(true)
            .setPerson(agent)
            .setIcon(icon)
            .setIntent(ownerShell)
            .build());

    // Content and delete intents and the timestamp come from the web notification, so taps and
    // dismissals still reach the web app.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_notification_icon)
        .setStyle(new NotificationCompat.MessagingStyle(owner)
            .addMessage(body, notification.when, agent))
        .setShortcutId(key)
        .setCategory(Notification.CATEGORY_MESSAGE)
        .setPriority(Notification.PRIORITY_HIGH)
        .setContentTitle(agentName)
        .setContentText(body)
        .setContentIntent(notification.contentIntent)
        .setDeleteIntent(notification.deleteIntent)
        .setWhen(notification.when)
        .setShowWhen(true)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setAutoCancel(true)
        .setOnlyAlertOnce((notification.flags & Notification.FLAG_ONLY_ALERT_ONCE) != 0);

    if (notification.actions != null) {
      for (Notification.Action action : notification.actions) {
        // Each action's title, intent and remote inputs are copied, so a typed reply reaches the
        // web app; the icon is passed as 0.
        NotificationCompat.Action.Builder actionBuilder =
            new NotificationCompat.Action.Builder(0, action.title, action.actionIntent);
        RemoteInput[] remoteInputs =
            NotificationCompat.Action.Builder.fromAndroidAction(action).build().getRemoteInputs();
        if (remoteInputs != null) {
          for (RemoteInput remoteInput : remoteInputs) {
            actionBuilder.addRemoteInput(remoteInput);
          }
        }
        builder.addAction(actionBuilder.build());
      }
    }
    manager.notify(platformTag, platformId, builder.build());
  }
}
