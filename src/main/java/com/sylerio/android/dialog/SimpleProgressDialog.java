/*
 * Wraps a plain, indeterminate ProgressDialog with an empty title that can be cancelled but not by
 * touching outside it; create must run before any other method, since each one uses the dialog it
 * builds.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;

public class SimpleProgressDialog extends ProgressDialogController
{

  // Native ProgressDialog.
  ProgressDialog dialog;
	boolean cancellable = true;

  @Override
  public void dismiss()
  {
    this.dialog.dismiss();
  }

  @Override
  public void create(Activity activity)
  {
    this.dialog = new ProgressDialog(activity);
    this.dialog.setTitle("");
    this.dialog.setCancelable(true);
    this.dialog.setIndeterminate(true);
    this.dialog.setCanceledOnTouchOutside(false);
  }

  @Override
  public boolean isReady()
  {
	// Reports the cancellable flag, which starts true and is never changed in this class.
	return this.cancellable;
  }

  @Override
  public boolean isShowing()
  {
  	return this.dialog.isShowing();
  }

  @Override
  public void setMessage(String text)
  {
  	this.dialog.setMessage(text);
  }

  @Override
  public void setOnCancelListener(DialogInterface.OnCancelListener listener)
  {
  	this.dialog.setOnCancelListener(listener);
  }

  @Override
  public void show()
  {
  	this.dialog.show();
  }

}
