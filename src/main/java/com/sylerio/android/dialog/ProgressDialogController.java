package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Progress dialog used by the dialog managers. Managers build it through its first public
 * constructor with no arguments and call create before any other method.
 */
public abstract class ProgressDialogController
{

  /**
   * Dismiss dialog.
   */
  public abstract void dismiss();

  /**
   * Create dialog from activity.
   *
   * @param activity Activity that owns the dialog.
   */
  public abstract void create(Activity activity);

  /**
   * Dialog initialized and is ready to be shown.
   *
   * @return true if the dialog is ready.
   */
  public abstract boolean isReady();

  /**
   * Dialog is shown.
   *
   * @return true if the dialog is showing.
   */
  public abstract boolean isShowing();

  /**
   * Set message to dialog.
   *
   * @param message Message to show.
   */
  public abstract void setMessage(String message);

  /**
   * Set listener for cancel action (user closes dialog).
   *
   * @param listener Listener.
   */
  public abstract void setOnCancelListener(DialogInterface.OnCancelListener listener);

  /**
   * Show dialog.
   */
  public abstract void show();

}
