package com.sylerio.caminossobrarbe.activity;

import com.sylerio.caminossobrarbe.AppUtils;

/**
 * Permission callback that starts the Downloads save once storage access is granted.
 */
class BaseDownloadDataActivity$1 implements AppUtils.GenericHandler {
  final BaseDownloadDataActivity activity;

  BaseDownloadDataActivity$1(BaseDownloadDataActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onHandle(Object param) {
    activity.onDownloadPermissionGranted();
  }
}
