/*
 * Robolectric tests of DeskPilotLauncher's start-up. With POST_NOTIFICATIONS granted it opens the
 * web app at once. Otherwise it asks once, keeps that state through recreation, launches after the
 * answer even when denied, and does not ask on later starts. assertLaunched is shared with the
 * service test, which uses it to check a shortcut's target.
 */
package ai.calsato.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.browser.customtabs.TrustedWebUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class DeskPilotLauncherTest {
  private static final String[] PERMISSION = {Manifest.permission.POST_NOTIFICATIONS};

  /** Asserts that the activity launched the web app's address as a TWA and finished. */
  static void assertLaunched(Activity activity) {
    // getNextStartedActivity removes the intent it returns and gives null when nothing was
    // started, so a missing launch fails here.
    Intent launched = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, launched.getAction());
    assertEquals("https://app.example.com/", launched.getDataString());
    assertTrue(launched.getBooleanExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, false));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void launchesTheWebAppWhenPermissionIsGranted() {
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSION);
    assertLaunched(Robolectric.setupActivity(DeskPilotLauncher.class));
  }

  @Test
  public void asksOnceAndLaunchesAfterTheAnswerAcrossRecreation() {
    ActivityController<DeskPilotLauncher> controller =
        Robolectric.buildActivity(DeskPilotLauncher.class).setup();
    // Without a granted permission, setup leaves the prompt pending and the activity open.
    assertEquals(PERMISSION[0],
        shadowOf(controller.get()).getLastRequestedPermission().requestedPermissions[0]);
    assertFalse(controller.get().isFinishing());

    DeskPilotLauncher recreated = controller.recreate().get();
    // The recreated instance must not ask again.
    assertNull(shadowOf(recreated).getLastRequestedPermission());
    assertFalse(recreated.isFinishing());
    // A denial still leads to the launch.
    recreated.onRequestPermissionsResult(
        7, PERMISSION, new int[] {PackageManager.PERMISSION_DENIED});
    assertLaunched(recreated);

    // A fresh start after the answer neither asks nor waits.
    DeskPilotLauncher nextStart = Robolectric.setupActivity(DeskPilotLauncher.class);
    assertNull(shadowOf(nextStart).getLastRequestedPermission());
    assertLaunched(nextStart);
  }
}
