package com.sylerio.android.dialog;

import android.content.DialogInterface;

/**
 * Adds settings that StackedDialogManager applies before create. AndroidProgressDialog reads the
 * theme, content layout and cancellable flag only in create, so setting them later has no effect.
 */
public abstract class ConfigurableProgressDialog extends ProgressDialogController
{

  /**
   * Mark dialog as cancellable or not.
   *
   * @param cancellable
   */
  public abstract void setCancellable(boolean cancellable);

  /**
   * Set custom message view Id.
   *
   * @param customMessageViewId
   */
  public abstract void setCustomMessageViewId(int customMessageViewId);

  /**
   * Set listener for when show dialog action.
   *
   * @param listener
   */
  public abstract void setOnShowListener(DialogInterface.OnShowListener listener);

  /**
   * Set dialog content layout Id.
   *
   * @param contentLayoutId
   */
  public abstract void setContentLayoutId(Integer contentLayoutId);


  /**
   * Set full window layout (100% size).
   *
   * @param fullWindow
   */
  public abstract void setFullWindow(boolean fullWindow);

  /**
   * Set dialog theme resource Id.
   *
   * @param themeId
   */
  public abstract void setThemeId(Integer themeId);

}
