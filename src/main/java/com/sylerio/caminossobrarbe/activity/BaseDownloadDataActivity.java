/*
 * Lets a data screen export a file, either through the system create-document picker or, once
 * write-storage permission is granted, into the downloads folder via AppUtils. startExport opens
 * the picker with a GPX mime type and getFileName() as the suggested name; an OK result carrying a
 * URI goes through saveFileToUri to saveToDestination, which hands the URI and
 * getFileDescription() to AppUtils.downloadFileToUri. A granted WRITE_EXTERNAL_STORAGE result
 * instead reaches onDownloadPermissionGranted, which calls saveText with getFileName() and so
 * AppUtils.downloadFileToDownloads. The two nested handler classes let AppUtils callbacks trigger
 * the same granted and denied paths.
 */
package com.sylerio.caminossobrarbe.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.widget.Toast;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;

public abstract class BaseDownloadDataActivity extends BaseDataActivity {
  /**
   * The name serves both as the picker's EXTRA_TITLE and as the text passed to saveText on a
   * permission grant; the description is forwarded to each AppUtils download call.
   */
  abstract String getFileName();
  abstract String getFileDescription();

  protected void showDownloadPermissionDenied() {
    AppUtils.showToastWithDuration(this, getString(R.string.error_msg_download_permission_denied), Toast.LENGTH_LONG);
  }

  protected void onDownloadPermissionGranted() {
    this.saveText(this.getFileName());
  }

  protected void showDestinationNotSetError() {
    AppUtils.showToastWithDuration(this, getString(R.string.error_msg_route_card_fragment_download_file_set_destination), Toast.LENGTH_LONG);
  }

  public void startExport() {
    this.startCreateDocumentIntent();
  }

  protected void saveFileToUri(Uri uri) {
    this.saveToDestination(null, uri);
  }

  protected void saveText(String text) {
    this.saveToDestination(text, null);
  }

  /**
   * Text wins when both are given; if both are null nothing is saved and no error is shown.
   */
  protected void saveToDestination(String text, Uri uri) {
    final String description = this.getFileDescription();

    if (text != null) {
      AppUtils.downloadFileToDownloads(this, text, description);
    } else if (uri != null) {
      AppUtils.downloadFileToUri(this, uri, description);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  // Request code 94 is shared by the document picker and the storage permission request
  private void startCreateDocumentIntent() {
    int sdk = Build.VERSION.SDK_INT;
    Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
    intent.addCategory(Intent.CATEGORY_OPENABLE);
    intent.setType("application/gpx+xml");
    intent.putExtra(Intent.EXTRA_TITLE, this.getFileName());
    if (sdk >= Build.VERSION_CODES.O) {
      // EXTRA_INITIAL_URI exists only from API 26 (O), so older versions open the picker at its
      // own default location.
      intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(Environment.DIRECTORY_DOWNLOADS));
    }
    startActivityForResult(intent, 94);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 94: {

        // Empty permissions or grantResults arrays, which Android delivers when a request is
        // interrupted, fall through to the denied toast. Only the first permission is checked, and
        // its name is compared case-insensitively.
        if (permissions.length > 0 && grantResults.length > 0) {
          String permission = permissions[0];
          if (permission.equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            this.onDownloadPermissionGranted();
            // This break leaves the whole switch, skipping the denied toast below.
            break;
          }
        }

        this.showDownloadPermissionDenied();
      }
      break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // A cancelled picker, or any result other than RESULT_OK, goes to super and shows no toast;
    // only an OK result without a URI reports a missing destination.
    if (requestCode == 94 && resultCode == Activity.RESULT_OK) {
      if (data != null) {
        Uri uri = data.getData();
        if (uri != null) {
          this.saveFileToUri(uri);
          return;
        }
      }
      this.showDestinationNotSetError();
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  /**
   * Adapter so AppUtils permission helpers can call back into the grant path; it keeps a strong
   * reference to the activity for as long as the handler itself is held.
   */
  static class DownloadPermissionGrantedHandler implements AppUtils.GenericHandler {
    final BaseDownloadDataActivity activity;

    DownloadPermissionGrantedHandler(BaseDownloadDataActivity activity) {
      this.activity = activity;
    }

    @Override
    public void onHandle(Object param) {
      activity.onDownloadPermissionGranted();
    }
  }

  /**
   * Routes a denial reported through AppUtils to the same toast as a denied system result.
   */
  static class DownloadPermissionDeniedHandler implements AppUtils.GenericHandler {
    final BaseDownloadDataActivity activity;

    DownloadPermissionDeniedHandler(BaseDownloadDataActivity activity) {
      this.activity = activity;
    }

    @Override
    public void onHandle(Object param) {
      activity.showDownloadPermissionDenied();
    }
  }
}
