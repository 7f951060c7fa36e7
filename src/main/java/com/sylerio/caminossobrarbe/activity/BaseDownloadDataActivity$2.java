package com.sylerio.caminossobrarbe.activity;

import com.sylerio.caminossobrarbe.AppUtils;

/**
 * Permission callback that shows the download-denied message when storage access is refused.
 */
class BaseDownloadDataActivity$2 implements AppUtils.GenericHandler {
  final BaseDownloadDataActivity activity;

  BaseDownloadDataActivity$2(BaseDownloadDataActivity activity) {
    this.activity = activity;
  }

  @Override
  public void onHandle(Object param) {
    activity.showDownloadPermissionDenied();
  }
}
