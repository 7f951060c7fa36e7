/*
 * Base activity that tracks its running request tasks, loads route alternatives one route at a
 * time, and keeps the login session across recreation. A RequestAsyncTask registers with its
 * activity in onPreExecute and removes itself when it finishes or is cancelled, holding the
 * activity only weakly; onDestroy cancels any task still registered. loadRoutes reads approved
 * hunting events from the DataContext and queues the active, not yet updated routes they list.
 * processRouteQueue then sends one RequestUtils request per route, starting the next from that
 * request's callback, and calls beforeHandler once the queue is empty.
 */
package com.sylerio.caminossobrarbe.activity;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.AppUtils.GenericHandler;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.RequestUtils;
import com.sylerio.caminossobrarbe.api.ApiUtils;
import com.sylerio.caminossobrarbe.api.model.context.DataContext;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.Operation;
import com.rennera.ada.exceptions.AdaFrameworkException;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends SynchroMapBaseActivity {
	
	/**
	 * The weak reference lets a destroyed activity be collected while the task runs; each callback
	 * skips the activity if it is gone.
	 */
	public static abstract class RequestAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
		
		protected WeakReference activityRef;
		
		private void detachFromActivity() {
			if (activityRef != null) {
				final BaseActivity activity = (BaseActivity) activityRef.get();
				if (activity != null) {
					activity.removeRunningTask(this);
				}
			}
		}
		
		@Override
		protected void onCancelled() {
            // The no-argument cancel callback is sent to the result version, so both cancel paths
            // detach the task the same way.
            onCancelled(null);
        }
		
		@Override
		protected void onCancelled(Result o) {
			detachFromActivity();
		}

		public RequestAsyncTask(BaseActivity activity) {
			activityRef = new WeakReference(activity);
		}
		
		@Override
		protected void onPostExecute(Result result) {
			super.onPostExecute(result);
			detachFromActivity();
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if (activityRef != null) {
				final BaseActivity activity = (BaseActivity) activityRef.get();
				if (activity != null) {
					activity.addRunningTask(this);
				}
			}
		}
		
	}
	
	/**
	 * The list is created on first use; onDestroy sets it back to null.
	 */
	protected void addRunningTask(RequestAsyncTask task) {
		if (runningTasks == null) {
			runningTasks = new ArrayList<RequestAsyncTask>();
		}
		runningTasks.add(task);
	}
	
	/**
	 * errorMessageRes defaults to the load-info error; subclasses can change it before calling
	 * this.
	 */
	public void showErrorAndFinish() {
		AppUtils.showToastResource(this, errorMessageRes);
		System.gc();
		finish();
	}
	
	protected void removeRunningTask(RequestAsyncTask task) {
		if (runningTasks != null) {
			runningTasks.remove(task);
		}
	}
	
	/**
	 * Handle to the latest request started by processRouteQueue; each new route replaces it.
	 */
	protected Operation currentOperation;
	/**
	 * When true, loadRoutes and processRouteQueue return at once, which also halts a route chain
	 * at its next step.
	 */
	protected boolean stopped = false;

	public ArrayList<RequestAsyncTask> runningTasks = null;

	protected int errorMessageRes = R.string.error_msg_load_info;
	
	protected Application application;

	/**
	 * Bundle keys shared by onSaveInstanceState and restoreSession; both must use the same names
	 * for a session to survive recreation.
	 */
	static String userLoggedKey = "bundle_user_logged";
	static String rememberCredentialsKey = "bundle_user_logged_remember_credentials";

	static String userIdKey = "bundle_user_logged_user_id";
	static String userPassKey = "bundle_user_logged_user_pass";
	static String userAuthKey = "bundle_user_logged_user_auth";
	
	/**
	 * Each route id is looked up once, so two events both listing route 5 queue it a single time,
	 * and an inactive or already updated id is still marked visited. With no matching events, or
	 * if the query throws, beforeHandler runs right away.
	 */
	protected void loadRoutes(
			final Context context,
			final boolean forcePartsLoad,
			final BaseDialogManager dialogManager,
			final DataContext dataContext,
			final Service service,
			final GenericHandler beforeHandler,
			final GenericHandler afterHandler,
			final GenericHandler properties) {

		if (stopped) {
			return;
		}

		List<Event> visibleEvents = new ArrayList<Event>();

		try {
			// Clearing first keeps rows from an earlier fill out of this query's results.
			dataContext.objectSetEvent.clear();
			dataContext.objectSetEvent.fill("(status = \"APPROVED\") AND (isHunting = 1)", null, "ID ASC");
			visibleEvents.addAll(dataContext.objectSetEvent);
		} catch (AdaFrameworkException e) {
			e.printStackTrace();
		}

		if (!visibleEvents.isEmpty()) {

			final List<Route> routeQueue = new ArrayList<Route>();
			Route currentRoute;
			List<Long> visitedRoutes = new ArrayList<Long>();

			String routesList;

			for (Event event : visibleEvents) {
				if ((routesList = event.routesList) != null) {
					for (Long routeId : ApiUtils.parseLongs(routesList)) {
						if (!visitedRoutes.contains(routeId)) {
							currentRoute = dataContext.getRouteByRouteId(routeId);
							if (currentRoute != null && (currentRoute.active) && !(currentRoute.updated)) {
								routeQueue.add(currentRoute);
							}
							visitedRoutes.add(routeId);
						}
					}
				}
			}

			processRouteQueue(context, forcePartsLoad, dialogManager, dataContext, service,
							beforeHandler, afterHandler, properties, routeQueue);

		} else if (beforeHandler != null) {
			beforeHandler.onHandle(null);
		}

	}

	/**
	 * Both of the first two handlers call back into this method with the same queue, so routes
	 * load strictly one after another, whichever of them RequestUtils invokes. The third forwards
	 * an entity to properties, which must be non-null whenever a route is loaded. An empty queue
	 * ends the chain by calling beforeHandler.
	 */
	protected void processRouteQueue(
			final Context context,
			final boolean forcePartsLoad,
			final BaseDialogManager dialogManager,
			final DataContext dataContext,
			final Service service,
			final GenericHandler beforeHandler,
			final GenericHandler afterHandler,
			final GenericHandler properties,
			final List<Route> routeQueue) {

		if (stopped) {
			return;
		}

		if (!routeQueue.isEmpty()) {

			final Route nextRoute = routeQueue.remove(0);

			currentOperation = RequestUtils.loadRouteAlternatives(
					context,
					forcePartsLoad,
					dialogManager,
					dataContext,
					service,
					new GenericHandler() {

						@Override
						public void onHandle(Object entity) {
							processRouteQueue(context, forcePartsLoad, dialogManager, dataContext, service, beforeHandler, afterHandler, properties, routeQueue);
						}

					},
					new GenericHandler() {

						@Override
						public void onHandle(Object entity) {
							processRouteQueue(context, forcePartsLoad, dialogManager, dataContext, service, beforeHandler, afterHandler, properties, routeQueue);
						}

					},
					new GenericHandler() {

						@Override
						public void onHandle(Object entity) {
							properties.onHandle(entity);
						}

					},
					nextRoute);
		} else if (beforeHandler != null) {
            beforeHandler.onHandle(null);
        }
	}

	/**
	 * The user is saved again only when the bundle marks a logged-in session, the application has
	 * no user logged in, and all three strings are present. A missing remember flag counts as
	 * false. application must already be set, as onCreate does.
	 */
	public void restoreSession(Bundle savedInstanceState) {

		if (savedInstanceState != null && savedInstanceState.containsKey(userLoggedKey) 
				&& savedInstanceState.getBoolean(userLoggedKey) && !application.isLoggedIn()) {

			boolean rememberCredentials = savedInstanceState.containsKey(rememberCredentialsKey) ?
					savedInstanceState.getBoolean(rememberCredentialsKey) : false;

			String userId = savedInstanceState.containsKey(userIdKey) ?
					savedInstanceState.getString(userIdKey) : null;

			String userPass = savedInstanceState.containsKey(userPassKey) ?
					savedInstanceState.getString(userPassKey) : null;

			String userAuth = savedInstanceState.containsKey(userAuthKey) ?
					savedInstanceState.getString(userAuthKey) : null;

			if (userId != null && userPass != null && userAuth != null) {

				application.saveUser(userId, userPass, userAuth, rememberCredentials);

			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
    	application = (Application) getApplication();
	}

	@Override
	protected void onDestroy() {

		// A cancelled task later runs onCancelled, which calls removeRunningTask; by then
		// runningTasks is null, so that call does nothing and cannot disturb this loop.
		if (runningTasks != null) {
			for (RequestAsyncTask task : runningTasks) {
				task.cancel(true);
			}
		}
		runningTasks = null;
		application = null;
		super.onDestroy();
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		restoreSession(savedInstanceState);
	}

	@Override
	protected void onResume() {
		Runtime.getRuntime().gc();
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// Only while logged in: the user id, password and auth token are written as strings into
		// the saved state for restoreSession to read back.
		if (outState != null && application.isLoggedIn()) {
			
			outState.putBoolean(userLoggedKey, true);
			
			outState.putBoolean(rememberCredentialsKey, application.service.getRememberCredentials());

			outState.putString(userIdKey, application.service.getUser());
			
			outState.putString(userPassKey, application.service.getPassword());
			
			outState.putString(userAuthKey, application.service.getAuthToken());

		}
	}

}
