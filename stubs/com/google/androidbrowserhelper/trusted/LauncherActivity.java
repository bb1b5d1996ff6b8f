/*
 * Stand-in for the android-browser-helper class of this name, which no registry here serves: it
 * opens the activity's DEFAULT_URL meta-data as a Trusted Web Activity through androidx.browser.
 */
package com.google.androidbrowserhelper.trusted;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.TrustedWebUtils;
import androidx.browser.trusted.TrustedWebActivityIntentBuilder;

public class LauncherActivity extends Activity {
  static final String DEFAULT_URL = "android.support.customtabs.trusted.DEFAULT_URL";

  @Override
  protected void onCreate(Bundle savedState) {
    super.onCreate(savedState);
    if (shouldLaunchImmediately()) {
      launchTwa();
    }
  }

  protected boolean shouldLaunchImmediately() {
    return true;
  }

  protected void launchTwa() {
    Uri uri;
    try {
      uri = Uri.parse(getPackageManager().getActivityInfo(getComponentName(),
          PackageManager.GET_META_DATA).metaData.getString(DEFAULT_URL));
    } catch (PackageManager.NameNotFoundException e) {
      throw new IllegalStateException(e);
    }
    CustomTabsIntent tab = new TrustedWebActivityIntentBuilder(uri).buildCustomTabsIntent();
    tab.intent.putExtra(TrustedWebUtils.EXTRA_LAUNCH_AS_TRUSTED_WEB_ACTIVITY, true);
    // The library launches through its TwaLauncher, with fallbacks when no browser supports
    // Trusted Web Activities. This stub always fires this one intent.
    tab.launchUrl(this, uri);
    finish();
  }
}
