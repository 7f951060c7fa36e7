/*
 * Wraps a MaterialDialog with an indeterminate progress bar behind the ProgressDialogController
 * calls, each forwarding to that one dialog. create must run before any call but isReady, which
 * reports whether it has; the others use the dialog field directly.
 */
package com.sylerio.caminossobrarbe.widget;

import android.app.Activity;
import android.content.DialogInterface;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.android.dialog.ProgressDialogController;

/**
 * Indeterminate MaterialDialog progress for the dialog managers. Like the plain progress dialog it
 * is cancellable with the back key but not by touching outside.
 */
public class CustomMaterialProgressDialog extends ProgressDialogController {

    MaterialDialog dialog;

    public CustomMaterialProgressDialog() {
    }

    @Override
    public void dismiss() {
        dialog.dismiss();
    }

    @Override
    public void create(Activity activity) {
        // Empty content gives setMessage a content area to fill later.
        dialog = new MaterialDialog.Builder(activity)
                .content("")
                .progress(true, 0)
                .cancelable(true)
                .canceledOnTouchOutside(false)
                .build();
    }

    @Override
    public boolean isReady() {
        return dialog != null;
    }

    @Override
    public boolean isShowing() {
        return dialog.isShowing();
    }

    @Override
    public void setMessage(String message) {
        dialog.setContent(message);
    }

    @Override
    public void setOnCancelListener(DialogInterface.OnCancelListener listener) {
        dialog.setOnCancelListener(listener);
    }

    @Override
    public void show() {
        dialog.show();
    }
}
