/*
 * Holds back the Trusted Web Activity launch on Android 13 and later until the user answers a
 * notification-permission prompt, shown once per install. A preference records that the prompt was
 * shown, and saved state carries the waiting flag across recreation.
 */
package ai.calsato.owner;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.androidbrowserhelper.trusted.LauncherActivity;

public final class DeskPilotLauncher extends LauncherActivity {
  private static final int ALERT_PERMISSION = 7;
  private static final String ASKED = "android_alert_permission_requested";
  /**
   * Read by shouldLaunchImmediately during super.onCreate, so it must be set before that call.
   */
  private boolean waiting;

  @Override
  protected boolean shouldLaunchImmediately() {
    return !waiting;
  }

  @Override
  protected void onCreate(Bundle savedState) {
    // Ask for the notification permission once; the TWA launch waits for the system decision.
    waiting = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED
        && ((savedState != null && savedState.getBoolean("waiting"))
        || !getSharedPreferences("launcher", MODE_PRIVATE).getBoolean(ASKED, false));
    super.onCreate(savedState);
    if (waiting && !isFinishing()
        && (savedState == null || !savedState.getBoolean("waiting"))) {
      // The flag is stored before the request, so the prompt is not shown a second time even if
      // the user never answers.
      getSharedPreferences("launcher", MODE_PRIVATE).edit().putBoolean(ASKED, true).apply();
      requestPermissions(
          new String[] {Manifest.permission.POST_NOTIFICATIONS}, ALERT_PERMISSION);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putBoolean("waiting", waiting);
    super.onSaveInstanceState(outState);
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // The TWA launches whether the permission was granted or denied.
    if (requestCode == ALERT_PERMISSION && waiting) {
      waiting = false;
      launchTwa();
    }
  }
}
