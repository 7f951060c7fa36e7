package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * Simple dialog manager that eases dialog usage. Basic use:
 * <p/>
 * <code>
 * private StackedDialogManager stackedDialogManager = new StackedDialogManager(this);
 * </code>
 * <p/>
 * This class provides a stack of progress dialogs whose dialog can be configured
 * (content layout, theme, custom message view, cancellable, full window).
 */
public class StackedDialogManager extends BaseDialogManager
{

  // Progress dialog controller.
  ConfigurableProgressDialog dialog2;
  // Stack of created (active or not) progress dialogs by it's associated ids.
  ArrayList ids2;
  // Stack of task listeners.
  ArrayList listeners2;
  // Stack of dialog message resources.
  ArrayList resIds2;
  // Activity which manages the dialog.
  Activity activity2;
  /**
   * Built through its first public constructor with no arguments.
   */
  Class dialogClass2 = AndroidProgressDialog.class;
  /**
   * openCount2 counts the stacked entries. lastId2 only grows, so task ids start at 1 and are
   * never reused.
   */
  int openCount2 = 0;
  int lastId2 = 0;

  /**
   * Calls every stacked listener in show order, then empties the stacks so the next show displays
   * the dialog again.
   */
  DialogInterface.OnCancelListener cancelListener2 = new DialogInterface.OnCancelListener()
  {

    @Override
    public void onCancel(DialogInterface dialog)
    {
      if (listeners2 != null)
      {
        for (int i = 0; i < listeners2.size(); i++)
        {
          DialogInterface.OnCancelListener cancelListener =
            (DialogInterface.OnCancelListener) listeners2.get(i);
          if (cancelListener != null)
          {
            cancelListener.onCancel(dialog);
          }
        }
      }
      // reset open count, id and listener
      openCount2 = 0;
      ids2.clear();
      listeners2.clear();
      resIds2.clear();
    }
  };
  /**
   * A null setting is not passed on, so the dialog implementation keeps its own default.
   */
  Integer contentLayoutId = null;
  Integer themeId = null;
  Integer customMessageViewId = null;
  Boolean cancellable = null;
  Boolean fullWindow = null;

  DialogInterface.OnShowListener onShowListener;

  /**
   * Set cancellable, default is TRUE.
   *
   * @param cancellable
   */
  public void setCancellable(boolean cancellable)
  {
    this.cancellable = cancellable;
  }

  /**
   * Set custom message view Id.
   *
   * @param customMessageViewId
   */
  public void setCustomMessageViewId(int customMessageViewId)
  {
    this.customMessageViewId = customMessageViewId;
  }

  /**
   * Sets the progress dialog's content view resource.
   * Ex: <code>R.layout.dialog_custom<code/>
   *
   * @param contentLayoutId
   */
  public void setContentLayoutId(Integer contentLayoutId)
  {
    this.contentLayoutId = contentLayoutId;
  }

  public void setThemeId(Integer themeId)
  {
    this.themeId = themeId;
  }


  public StackedDialogManager(Activity activity, int contentLayoutId)
  {
    super(activity);
    this.activity2 = activity;
    initLists();
    this.contentLayoutId = contentLayoutId;
  }

  public StackedDialogManager(Activity activity, int contentLayoutId, int themeId)
  {
    this(activity, contentLayoutId);
    this.themeId = themeId;
  }

  /**
   * Use the default progress dialog. Simplest use.
   *
   * @param activity
   */
  public StackedDialogManager(Activity activity)
  {
    super(activity);
    this.activity2 = activity;
    initLists();
  }

  private void initLists()
  {
    ids2 = new ArrayList();
    listeners2 = new ArrayList();
    resIds2 = new ArrayList();
  }

  /**
   * Any reflection failure is logged and gives null.
   */
  private ConfigurableProgressDialog createDialog2()
  {
    try
    {
      Constructor<?> ctor = dialogClass2.getConstructor();
      return (ConfigurableProgressDialog) ctor.newInstance();
    } catch (Exception e)
    {
      Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
    }
    return null;
  }

  /**
   * Dismiss specific task dialog.
   *
   * @param taskId
   */
  @Override
  public void remove(Integer taskId)
  {
    // With nothing open, the call is ignored.
    if (openCount2 <= 0)
    {
      return;
    }
    // A null taskId removes the oldest entry, at index 0. An unknown id is ignored.
    int indexToRemove = 0;
    if (taskId != null)
    {
      indexToRemove = ids2.indexOf(taskId);
    }
    if (indexToRemove < 0)
    {
      return;
    }
    openCount2--;
    // Computed before removal because the list shrinks afterwards.
    boolean lastRemoved = indexToRemove == ids2.size() - 1;
    ids2.remove(indexToRemove);
    listeners2.remove(indexToRemove);
    resIds2.remove(indexToRemove);
    if (dialog2 != null && (openCount2 == 0 || dialog2.isShowing()))
    {
      // Dialog changes are posted to the UI thread when an activity is known, so they run after a
      // posted show.
      Runnable r = null;
      if (openCount2 == 0)
      {
        // Last id removed, we dismiss it.
        r = new Runnable()
        {
          @Override
          public void run()
          {
            dialog2.setMessage("");
            dialog2.dismiss();
          }
        };
      } else
      {
        // Only removing the top entry changes the text, to the new top's message. Removing a lower
        // entry keeps the current text.
        if (lastRemoved)
        { // if the last removed, we show the message top - 1
          final String topMessage = getActivity().getString(
            (Integer) resIds2.get(indexToRemove - 1));
          r = new Runnable()
          {
            @Override
            public void run()
            {
              dialog2.setMessage(topMessage);
            }
          };
        }
      }
      if (r != null && activity2 != null)
      {
        activity2.runOnUiThread(r);
      } else if (r != null)
      {
        r.run();
      }
    }

  }


  /**
   * Show a progress dialog with a specific message and listener.
   *
   * @param resId    Dialog message resource id.
   * @param listener Task listener for interruptions.
   * @return The task Id.
   */
  @Override
  public int show(int resId, DialogInterface.OnCancelListener listener)
  {
    // A negative resId or a missing activity returns -1 and records no task.
    if (resId < 0 || getActivity() == null)
    {
      return -1;
    }

    // If the dialog was not created yet, creates it.
    if (dialog2 == null)
    {
      // Settings are copied before create because some of them are only read there.
      dialog2 = createDialog2();
      if (contentLayoutId != null)
      {
        dialog2.setContentLayoutId(contentLayoutId);
      }
      if (themeId != null)
      {
        dialog2.setThemeId(themeId);
      }
      if (fullWindow != null)
      {
        dialog2.setFullWindow(fullWindow);
      }
      if (customMessageViewId != null)
      {
        dialog2.setCustomMessageViewId(customMessageViewId);
      }
      if (cancellable != null)
      {
        dialog2.setCancellable(cancellable);
      }
      if (onShowListener != null)
      {
        dialog2.setOnShowListener(onShowListener);
      }
      dialog2.create(getActivity());
      // Set after create because create builds the native dialog that holds the listener.
      dialog2.setOnCancelListener(cancelListener2);
    }

    // if there are no listeners or we have a new message, request set dialog message
    final String message =
      (resIds2.size() == 0
        || ((Integer) resIds2.get(resIds2.size() - 1)).intValue() != resId) ?
        getActivity().getString(resId) : null;

    // If the dialog is not shown already show it. If it's shown already
    // just update it's message
    if (!dialog2.isReady() || openCount2 != 0)
    {
      if (message != null)
      {
        if (activity2 == null)
        {
          try
          {
            dialog2.setMessage(message);
          } catch (Exception e)
          {
            e.printStackTrace();
          }
        } else
        {
          // Posted to the UI thread. The dialog is checked again when the Runnable runs.
          Runnable r = new Runnable()
          {
            @Override
            public void run()
            {
              if (dialog2 != null)
              {
                dialog2.setMessage(message);
              }
            }
          };
          activity2.runOnUiThread(r);
        }
      }
    } else
    {
      // Set dialog message and show it
      if (activity2 == null)
      {
        try
        {
          if (message != null)
          {
            dialog2.setMessage(message);
          }
          dialog2.show();
        } catch (Exception e)
        {
          e.printStackTrace();
        }
      } else
      {
        Runnable r = new Runnable()
        {
          @Override
          public void run()
          {
            if (dialog2 != null)
            {
              if (message != null)
              {
                dialog2.setMessage(message);
              }
              dialog2.show();
            }
          }
        };
        activity2.runOnUiThread(r);
      }
    }

    // Bookkeeping happens at once, even though the UI work may run later.
    openCount2++;

    lastId2 += 1;

    ids2.add(lastId2);
    listeners2.add(listener);
    resIds2.add(resId);
    return lastId2;
  }

  public StackedDialogManager(DialogHost activity)
  {
    super(activity);
    this.activity2 = super.getActivity();
    initLists();
  }

  public StackedDialogManager(DialogHost activity, int LayoutId)
  {
    this(activity);
    this.contentLayoutId = LayoutId;
  }

  public StackedDialogManager(DialogHost activity, int LayoutId, int themeId)
  {
    this(activity, LayoutId);
    this.themeId = themeId;
  }

  @Override
  public Activity getActivity()
  {
    return activity2;
  }

  /**
   * Call only after a layout id was set. Unboxing a null contentLayoutId throws
   * NullPointerException.
   */
  public int getDialogResourceId()
  {
    return this.contentLayoutId;
  }
}
