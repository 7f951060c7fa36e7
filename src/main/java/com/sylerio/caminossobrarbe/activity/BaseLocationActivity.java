/*
 * Base for screens that need location access: subclasses implement the granted and denied
 * callbacks and may override the permission list, dialog texts and extra handlers.
 * requestLocationPermissionDialog passes all of these to AppUtils.requestPermissionsWithRationale
 * under request code 99 and returns the MaterialDialog it gets back. onRequestPermissionsResult
 * maps a system result for code 99 to the same two callbacks.
 */
package com.sylerio.caminossobrarbe.activity;

import android.Manifest;
import android.content.pm.PackageManager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;

public abstract class BaseLocationActivity extends BaseAppCompatActivity {

  protected abstract void onLocationGranted();

  protected abstract void onLocationDenied();

  protected int getPermissionRequestResId() {
    return R.string.location_permission_request;
  }

  protected int getPermissionMessageResId() {
    return R.string.location_permission_message;
  }

  /**
   * Fine location only by default; hasLocationPermission and the request both use this list, so an
   * override changes both.
   */
  protected String[] getLocationPermissions() {
    return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
  }

  /**
   * Null by default for both this and getDeniedHandler, so no extra dismiss or denied handler is
   * passed to AppUtils unless a subclass overrides them.
   */
  protected AppUtils.GenericHandler getDismissHandler() {
    return null;
  }

  protected AppUtils.GenericHandler getDeniedHandler() {
    return null;
  }

  protected boolean hasLocationPermission() {

    return AppUtils.hasAllPermissions(this, this.getLocationPermissions());

  }

  protected MaterialDialog requestLocationPermission() {
    return this.requestLocationPermissionDialog(false);
  }

  /**
   * force is passed through unchanged to AppUtils; requestLocationPermission always passes false.
   */
  protected MaterialDialog requestLocationPermissionDialog(boolean force) {

    return AppUtils.requestPermissionsWithRationale(this, this.getLocationPermissions(), 99,
        this.getString(this.getPermissionRequestResId()), this.getString(this.getPermissionMessageResId()),
        new AppUtils.GenericHandler() {
          @Override
          public void onHandle(Object param) {
            BaseLocationActivity.this.onLocationGranted();
          }
        },
        new AppUtils.GenericHandler() {
          @Override
          public void onHandle(Object param) {
            BaseLocationActivity.this.onLocationDenied();
          }
        },
        this.getDismissHandler(), force, this.getDeniedHandler());
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 99:
        // Only the first result decides, and an empty grantResults array, as delivered for an
        // interrupted request, counts as denied.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          this.onLocationGranted();
        } else {
          this.onLocationDenied();
        }

        break;
    }

  }
}
