/*
 * Dialog button callback that makes an action depend on connectivity. Positive runs successHandler
 * when a network is active; otherwise it shows the no-connection dialog and then runs
 * failureHandler. Negative runs failureHandler. successHandler is called without a null check, so
 * it must be supplied, while failureHandler may be null.
 */
package com.sylerio.caminossobrarbe;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;

class NetworkButtonCallback extends MaterialDialog.ButtonCallback {
	final AppUtils.GenericHandler successHandler;
	final Context context;
	final AppUtils.GenericHandler failureHandler;

	NetworkButtonCallback(AppUtils.GenericHandler genericHandler, Context context, AppUtils.GenericHandler genericHandler2) {
		this.successHandler = genericHandler;
		this.context = context;
		this.failureHandler = genericHandler2;
	}

	@Override
	public void onNegative(MaterialDialog dialog) {
		super.onNegative(dialog);
		if (this.failureHandler != null) {
			this.failureHandler.onHandle(null);
		}

	}

	@Override
	public void onPositive(MaterialDialog materialDialog) {
		super.onPositive(materialDialog);
		// Connectivity is checked with the dialog's context, but the no-connection dialog is shown
		// with the stored context.
		if (AppUtils.isNetworkAvailable(materialDialog.getContext())) {
			this.successHandler.onHandle(null);
			return;
		}
		AppUtils.showNoConnectionAlert(this.context);
		if (this.failureHandler != null) {
			this.failureHandler.onHandle(null);
		}
	}
}
