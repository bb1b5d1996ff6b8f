/*
 * Starts the app in its host, Robolectric (mvn test -Dtest=Start): opens DeskPilotLauncher, answers
 * its notification prompt, then hands DeskPilotDelegationService the web notifications given in
 * -Dnotify ("title|text|silent" entries separated by ";") and prints what comes of each.
 */
package ai.calsato.owner;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.pm.PackageManager;
import android.service.notification.StatusBarNotification;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
  @Test
  public void start() {
    // setupActivity runs the launcher through create, start and resume. A recorded permission
    // request means it is waiting for the answer given below.
    DeskPilotLauncher launcher = Robolectric.setupActivity(DeskPilotLauncher.class);
    System.out.println("Permission prompt: " + (shadowOf(launcher).getLastRequestedPermission()
        == null ? "none" : "shown, answered granted"));
    // The prompt is answered granted whether or not it was shown.
    launcher.onRequestPermissionsResult(7, new String[] {Manifest.permission.POST_NOTIFICATIONS},
        new int[] {PackageManager.PERMISSION_GRANTED});
    // getNextStartedActivity gives null if nothing was launched, which would make this line throw.
    System.out.println("Launched: " + shadowOf(launcher).getNextStartedActivity().toUri(0));

    DeskPilotDelegationService service =
        Robolectric.setupService(DeskPilotDelegationService.class);
    NotificationManager manager = service.getSystemService(NotificationManager.class);
    // Without -Dnotify two entries are used, and the second is marked silent.
    String[] given = System.getProperty("notify",
        "Ava · Refund approved|Customer 42 was refunded;Nightly report|All systems normal|silent")
        .split(";");
    for (int id = 0; id < given.length; id++) {
      // The limit -1 keeps empty fields, so "Title||silent" still has an empty text and a third
      // field. The bar is escaped because split takes a regular expression.
      String[] fields = given[id].split("\\|", -1);
      Notification web = new Notification.Builder(service, "web")
          .setSmallIcon(R.drawable.ic_notification_icon)
          .setContentTitle(fields[0])
          .setContentText(fields.length > 1 ? fields[1] : "")
          .setDefaults(fields.length > 2 && fields[2].equals("silent")
              ? 0 : Notification.DEFAULT_SOUND)
          .build();
      // Each entry uses its index as id under tag "web", so earlier postings stay active and the
      // loop below lists them again after every entry.
      System.out.println("\nWeb notification \"" + given[id] + "\" -> returned "
          + service.onNotifyNotificationWithChannel("web", id, web, "Web alerts"));
      for (StatusBarNotification posted : manager.getActiveNotifications()) {
        Notification shown = posted.getNotification();
        System.out.println("  posted on " + shown.getChannelId() + ": title \""
            + shown.extras.getCharSequence(Notification.EXTRA_TITLE) + "\", text \""
            + shown.extras.getCharSequence(Notification.EXTRA_TEXT) + "\", shortcut "
            + shown.getShortcutId());
      }
      // Lists every dynamic shortcut present after this entry, not only one this entry may have
      // added.
      for (ShortcutInfoCompat shortcut : ShortcutManagerCompat.getDynamicShortcuts(service)) {
        System.out.println("  shortcut " + shortcut.getId() + ": \"" + shortcut.getShortLabel()
            + "\" opens " + shortcut.getIntent().getComponent().getClassName());
      }
    }
  }
}
