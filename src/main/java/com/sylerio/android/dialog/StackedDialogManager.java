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
  ConfigurableProgressDialog stackedDialog;
  // Stack of created (active or not) progress dialogs by it's associated ids.
  ArrayList stackedIds;
  // Stack of task listeners.
  ArrayList stackedListeners;
  // Stack of dialog message resources.
  ArrayList stackedResIds;
  // Activity which manages the dialog.
  Activity stackedActivity;
  /**
   * Built through its first public constructor with no arguments.
   */
  Class stackedDialogClass = AndroidProgressDialog.class;
  /**
   * stackedOpenCount counts the stacked entries. stackedLastId only grows, so task ids start at 1 and are
   * never reused.
   */
  int stackedOpenCount = 0;
  int stackedLastId = 0;

  /**
   * Calls every stacked listener in show order, then empties the stacks so the next show displays
   * the dialog again.
   */
  DialogInterface.OnCancelListener stackedCancelListener = new DialogInterface.OnCancelListener()
  {

    @Override
    public void onCancel(DialogInterface dialog)
    {
      if (stackedListeners != null)
      {
        for (int i = 0; i < stackedListeners.size(); i++)
        {
          DialogInterface.OnCancelListener cancelListener =
            (DialogInterface.OnCancelListener) stackedListeners.get(i);
          if (cancelListener != null)
          {
            cancelListener.onCancel(dialog);
          }
        }
      }
      // reset open count, id and listener
      stackedOpenCount = 0;
      stackedIds.clear();
      stackedListeners.clear();
      stackedResIds.clear();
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
    this.stackedActivity = activity;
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
    this.stackedActivity = activity;
    initLists();
  }

  private void initLists()
  {
    stackedIds = new ArrayList();
    stackedListeners = new ArrayList();
    stackedResIds = new ArrayList();
  }

  /**
   * Any reflection failure is logged and gives null.
   */
  private ConfigurableProgressDialog createStackedDialog()
  {
    try
    {
      Constructor<?> ctor = stackedDialogClass.getConstructor();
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
    if (stackedOpenCount <= 0)
    {
      return;
    }
    // A null taskId removes the oldest entry, at index 0. An unknown id is ignored.
    int indexToRemove = 0;
    if (taskId != null)
    {
      indexToRemove = stackedIds.indexOf(taskId);
    }
    if (indexToRemove < 0)
    {
      return;
    }
    stackedOpenCount--;
    // Computed before removal because the list shrinks afterwards.
    boolean lastRemoved = indexToRemove == stackedIds.size() - 1;
    stackedIds.remove(indexToRemove);
    stackedListeners.remove(indexToRemove);
    stackedResIds.remove(indexToRemove);
    if (stackedDialog != null && (stackedOpenCount == 0 || stackedDialog.isShowing()))
    {
      // Dialog changes are posted to the UI thread when an activity is known, so they run after a
      // posted show.
      Runnable r = null;
      if (stackedOpenCount == 0)
      {
        // Last id removed, we dismiss it.
        r = new Runnable()
        {
          @Override
          public void run()
          {
            stackedDialog.setMessage("");
            stackedDialog.dismiss();
          }
        };
      } else
      {
        // Only removing the top entry changes the text, to the new top's message. Removing a lower
        // entry keeps the current text.
        if (lastRemoved)
        { // if the last removed, we show the message top - 1
          final String topMessage = getActivity().getString(
            (Integer) stackedResIds.get(indexToRemove - 1));
          r = new Runnable()
          {
            @Override
            public void run()
            {
              stackedDialog.setMessage(topMessage);
            }
          };
        }
      }
      if (r != null)
      {
        if (stackedActivity != null)
        {
          stackedActivity.runOnUiThread(r);
        } else
        {
          r.run();
        }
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
    if (stackedDialog == null)
    {
      // Settings are copied before create because some of them are only read there.
      stackedDialog = createStackedDialog();
      if (contentLayoutId != null)
      {
        stackedDialog.setContentLayoutId(contentLayoutId);
      }
      if (themeId != null)
      {
        stackedDialog.setThemeId(themeId);
      }
      if (fullWindow != null)
      {
        stackedDialog.setFullWindow(fullWindow);
      }
      if (customMessageViewId != null)
      {
        stackedDialog.setCustomMessageViewId(customMessageViewId);
      }
      if (cancellable != null)
      {
        stackedDialog.setCancellable(cancellable);
      }
      if (onShowListener != null)
      {
        stackedDialog.setOnShowListener(onShowListener);
      }
      stackedDialog.create(getActivity());
      // Set after create because create builds the native dialog that holds the listener.
      stackedDialog.setOnCancelListener(stackedCancelListener);
    }

    // if there are no listeners or we have a new message, request set dialog message
    final String message =
      (stackedResIds.size() == 0
        || ((Integer) stackedResIds.get(stackedResIds.size() - 1)).intValue() != resId) ?
        getActivity().getString(resId) : null;

    // If the dialog is not shown already show it. If it's shown already
    // just update it's message
    if (!stackedDialog.isReady() || stackedOpenCount != 0)
    {
      if (message != null)
      {
        if (stackedActivity == null)
        {
          try
          {
            stackedDialog.setMessage(message);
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
              if (stackedDialog != null)
              {
                stackedDialog.setMessage(message);
              }
            }
          };
          stackedActivity.runOnUiThread(r);
        }
      }
    } else
    {
      // Set dialog message and show it
      if (stackedActivity == null)
      {
        try
        {
          if (message != null)
          {
            stackedDialog.setMessage(message);
          }
          stackedDialog.show();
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
            if (stackedDialog != null)
            {
              if (message != null)
              {
                stackedDialog.setMessage(message);
              }
              stackedDialog.show();
            }
          }
        };
        stackedActivity.runOnUiThread(r);
      }
    }

    // Bookkeeping happens at once, even though the UI work may run later.
    stackedOpenCount++;

    stackedLastId += 1;

    stackedIds.add(stackedLastId);
    stackedListeners.add(listener);
    stackedResIds.add(resId);
    return stackedLastId;
  }

  public StackedDialogManager(DialogHost activity)
  {
    super(activity);
    this.stackedActivity = super.getActivity();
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
    return stackedActivity;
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
