/*
 * Builds an Android ProgressDialog that can take a theme, a custom content layout, a full-window
 * size and a message drawn into a custom TextView. create builds the dialog from the stored
 * settings, and every other method that touches the dialog needs create to have run first. The
 * theme and cancellable flag are read only in create, while the content layout, full-window flag
 * and custom view id are read when the dialog is shown. A show listener installed in create puts
 * the stored message into the custom view, applies the full-window size, then passes the event on
 * to any caller's listener.
 */
package com.sylerio.android.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.TextView;

public class AndroidProgressDialog extends ConfigurableProgressDialog
{

  ProgressDialog dialog;

  Integer contentLayoutId = null;
  Integer themeId = null;
  boolean ready = true;
  boolean cancellable = true;
  int customMessageViewId = -1;
  String message = null;
  boolean fullWindow = false;
  DialogInterface.OnShowListener onShowListener = null;

  TextView customMessageView = null;

  public boolean  getCancellable()
  {
    return cancellable;
  }

  /**
   * Finds the view in the built dialog on first use and caches it; a null result is not cached, so
   * a later call tries again once onCreate has set the content layout.
   */
  public TextView  getCustomMessageView()
  {
    if (this.customMessageView == null && this.customMessageViewId != -1)
    {
      this.customMessageView = ((TextView)dialog.findViewById(this.customMessageViewId));
    }
    return this.customMessageView;
  }


  @Override
  public void dismiss()
  {
    dialog.dismiss();
  }


  @Override
  public void create(Activity activity)
  {
    if (themeId != null)
    {
      // A negative theme id is passed to ProgressDialog as 0.
      int nativeThemeId = (themeId.intValue() >= 0) ? themeId.intValue() : 0;
      dialog = new ProgressDialog(activity, nativeThemeId) {
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
          super.onCreate(savedInstanceState);
          // Only positive layout ids replace the content view; this runs in onCreate on first
          // show, before the show listener looks up the custom message view.
          if ((contentLayoutId != null) && (contentLayoutId.intValue() > 0)) {
            setContentView(contentLayoutId.intValue());
          }
        }
        @Override
        public void show()
        {
          super.show();
        }
      };

    } else
    {
      dialog = new ProgressDialog(activity) {
        @Override
        protected void onCreate(Bundle savedInstanceState)
        {
          super.onCreate(savedInstanceState);
          if ((contentLayoutId != null) && (contentLayoutId.intValue() > 0)) {
            setContentView(contentLayoutId.intValue());
          }
        }
        @Override
        public void show()
        {
          super.show();
        }
      };
    }

    // Runs on every show; -1 for both sizes is MATCH_PARENT, so the dialog fills the window.
    dialog.setOnShowListener(new DialogInterface.OnShowListener()
    {
      @Override
      public void onShow(DialogInterface dialogInterface)
      {
        if ((customMessageViewId != -1) && (message != null))
        {
          TextView messageView = getCustomMessageView();
          if (messageView != null) {
            messageView.setText(message);
          }
        }
        if (fullWindow) {
          dialog.getWindow().setLayout(-1, -1);
        }
        if (onShowListener != null) {
          onShowListener.onShow(dialogInterface);
        }
      }
    });
    dialog.setTitle("");
    // The cancellable flag is read once here, so setCancellable after create does not reach this
    // dialog.
    dialog.setCancelable(getCancellable());
    dialog.setIndeterminate(true);
    dialog.setCanceledOnTouchOutside(false);
  }


  @Override
  public boolean isReady()
  {
    return ready;
  }


  @Override
  public boolean isShowing()
  {
    return dialog.isShowing();
  }


  @Override
  public void setMessage(String message)
  {
    this.message = message;
    if ((this.customMessageViewId != -1) && (message != null))
    {
      TextView messageView = getCustomMessageView();
      if (messageView != null) {
        messageView.setText(this.message);
      }
    }
    // The text is set both in the custom view, if found, and as the standard message; the stored
    // copy lets the show listener apply it again.
    this.dialog.setMessage(message);
  }


  @Override
  public void setOnCancelListener(DialogInterface.OnCancelListener listener)
  {
    dialog.setOnCancelListener(listener);
  }


  @Override
  public void show()
  {
    dialog.show();
  }


  @Override
  public void setCancellable(boolean cancellable)
  {
    this.cancellable = cancellable;
  }


  @Override
  public void setCustomMessageViewId(int customMessageViewId)
  {
    this.customMessageViewId = customMessageViewId;
  }


  @Override
  public void setOnShowListener(DialogInterface.OnShowListener listener)
  {
    onShowListener = listener;
  }


  @Override
  public void setContentLayoutId(Integer contentLayoutId)
  {
    this.contentLayoutId = contentLayoutId;
  }


  @Override
  public void setFullWindow(boolean fullWindow)
  {
    this.fullWindow = fullWindow;
  }


  @Override
  public void setThemeId(Integer themeId)
  {
    this.themeId = themeId;
  }

}
