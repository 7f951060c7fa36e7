package com.sylerio.android.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

/**
 * Simple dialog manager that eases dialog use. Basic use:
 * <p/>
 * <code>
 * private BaseDialogManager dialogManager = new BaseDialogManager(this);
 * </code>
 * <p/>
 * This class provides a single stack for progress dialogs.
 */
public class BaseDialogManager
{

  // Progress dialog controller.
  ProgressDialogController dialog;
  // Base activity which manages the dialog.
  Activity activity;
  // Used dialog implementation.
  Class dialogClass = SimpleProgressDialog.class;
  // Stack of created (active or not) progress dialogs by it's associated ids.
  ArrayList ids;
  // Stack of task listeners.
  ArrayList listeners;
  // Stack of dialog message resources.
  ArrayList resIds;

  // Amount of opened progress dialogs (incremented in 'show', decremented in 'remove').
  int openCount = 0;
  // Last task Id.
  int lastId = 0;

  // Notifies every stacked listener on cancel and resets the stack.
  DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
  {
    @Override
    public void onCancel(DialogInterface dialog)
    {
      if (listeners != null)
      {
        for (int i = 0; i < listeners.size(); i++)
        {
          DialogInterface.OnCancelListener cancelListener =
            (DialogInterface.OnCancelListener) listeners.get(i);
          if (cancelListener != null)
          {
            cancelListener.onCancel(dialog);
          }
        }
      }
      // reset open count, id and listener
      openCount = 0;
      ids.clear();
      listeners.clear();
      resIds.clear();
    }
  };

  /**
   * Uses the first public constructor with no arguments. A failure is logged and gives null.
   */
  private ProgressDialogController createDialog()
  {
    try
    {
      Constructor<?> ctor = dialogClass.getConstructor();
      return (ProgressDialogController) ctor.newInstance();
    } catch (Exception e)
    {
      Log.e(this.getClass().getSimpleName(), e.getMessage(), e);
    }
    return null;
  }

  private void initLists()
  {
    ids = new ArrayList();
    listeners = new ArrayList();
    resIds = new ArrayList();
  }

  /**
   * Dismiss specific task dialog.
   *
   * @param taskId
   */
  public void remove(Integer taskId)
  {
    // With nothing open, the call is ignored.
    if (openCount <= 0)
    {
      return;
    }
    // A null taskId removes the oldest entry, at index 0. An unknown id is ignored.
    int indexToRemove = 0;
    if (taskId != null)
    {
      indexToRemove = ids.indexOf(taskId);
    }
    if (indexToRemove < 0)
    {
      return;
    }
    openCount--;
    // Computed before removal because the list shrinks afterwards.
    boolean lastRemoved = indexToRemove == ids.size() - 1;
    ids.remove(indexToRemove);
    listeners.remove(indexToRemove);
    resIds.remove(indexToRemove);
    if (dialog != null && (openCount == 0 || dialog.isShowing()))
    {
      if (openCount == 0)
      {
        // Last id removed, we dismiss it.
        if (activity != null)
        {
          // Dismissal is posted to the UI thread when an activity is known.
          activity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              dialog.dismiss();
            }
          });
        } else
        {
          dialog.dismiss();
        }
      } else
      {
        // Only removing the top entry changes the text, to the new top's message. Removing a lower
        // entry keeps the current text.
        if (lastRemoved)
        { // if the last removed, we show the message top - 1
          final String message = getActivity().getString(
            (Integer) resIds.get(indexToRemove - 1));
          activity.runOnUiThread(new Runnable()
          {
            @Override
            public void run()
            {
              dialog.setMessage(message);
            }
          });
        }
      }
    }

  }

  /**
   * Change implementation class for the dialog.
   * It must extend {@link ProgressDialogController}.
   *
   * @param dialogClass
   */
  public void setDialogClass(Class dialogClass)
  {
    // Takes effect only before the first show, because the dialog is created once and then reused.
    this.dialogClass = dialogClass;
  }

  /**
   * Show a progress dialog with a specific message and listener.
   *
   * @param resId    Dialog message resource id.
   * @param listener Task listener for interruptions.
   * @return The task Id.
   */
  public int show(int resId, DialogInterface.OnCancelListener listener)
  {
    // A negative resId or a missing activity returns -1 and records no task.
    if (resId < 0 || getActivity() == null)
    {
      return -1;
    }

    // If the dialog was not created yet, creates it.
    if (dialog == null)
    {
      dialog = createDialog();
      dialog.create(getActivity());
      // Set after create because create builds the native dialog.
      dialog.setOnCancelListener(cancelListener);
    }

    // if there are no listeners or we have a new message, request set dialog message
    final String message =
      (resIds.size() == 0
        || ((Integer) resIds.get(resIds.size() - 1)).intValue() != resId) ?
        getActivity().getString(resId) : null;

    // If the dialog is not shown already show it. If it's shown already
    // just update it's message
    if (!dialog.isReady() || openCount != 0)
    {
      if (message != null)
      {
        if (activity == null)
        {
          try
          {
            dialog.setMessage(message);
          } catch (Exception e)
          {
            e.printStackTrace();
          }
        } else
        {
          // Posted to the UI thread so the dialog is touched from that thread.
          Runnable r = new Runnable()
          {
            @Override
            public void run()
            {
              if (message != null)
              {
                dialog.setMessage(message);
              }
            }
          };
          activity.runOnUiThread(r);
        }
      }
    } else
    {
      // Set dialog message and show it
      if (activity == null)
      {
        try
        {
          if (message != null)
          {
            dialog.setMessage(message);
          }
          dialog.show();
        } catch (Exception e)
        {
          e.printStackTrace();
        }
      } else
      {
        // The message and the show both run together on the UI thread.
        Runnable r = new Runnable()
        {
          @Override
          public void run()
          {
            if (message != null)
            {
              dialog.setMessage(message);
            }
            dialog.show();
          }
        };
        activity.runOnUiThread(r);
      }
    }

    // Bookkeeping happens at once, even though the UI work may run later.
    openCount++;

    lastId += 1;

    ids.add(lastId);
    listeners.add(listener);
    resIds.add(resId);
    return lastId;
  }

  /**
   * Use the default Android 'ProgressDialog'. Simplest use.
   *
   * @param activity
   */
  public BaseDialogManager(Activity activity)
  {
    this.activity = activity;
    initLists();
  }

  public BaseDialogManager(DialogHost activity)
  {
    this.activity = activity instanceof Activity ? (Activity) activity : null;
    initLists();
  }

  /**
   * @return the host activity, or null if none was given.
   */
  public Activity getActivity()
  {
    return activity;
  }

  // Host that can be passed to the constructors instead of an Activity.
  public interface DialogHost
  {
  }
}
