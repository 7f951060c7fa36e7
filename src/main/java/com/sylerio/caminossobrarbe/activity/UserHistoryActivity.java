package com.sylerio.caminossobrarbe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.adapter.UserHistoryPagerAdapter;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.RouteComment;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.GetUserEvents;
import com.sylerio.caminossobrarbe.api.server.operation.GetUserRouteComments;
import com.sylerio.caminossobrarbe.api.server.operation.GetUserTracks;
import com.sylerio.caminossobrarbe.api.server.operation.Operation;
import com.sylerio.caminossobrarbe.widget.CustomMaterialProgressDialog;
import com.sylerio.caminossobrarbe.widget.SlidingTabLayout;

/**
 * Shows the logged-in user's history tabs. Server loads chain tracks, then events, then route
 * comments. Each step moves on even on error and rebuilds the tabs so stored data stays visible.
 */
public class UserHistoryActivity extends BaseAppCompatActivity {

	Application app;
	Operation currentOperation;
	BaseDialogManager dialog;
	ViewPager viewPager;
	SlidingTabLayout tabLayout;
	UserHistoryPagerAdapter pagerAdapter;

	String userId;

	boolean routeCommentsEnabled = false;

	/**
	 * Retrieve user comments from server asynchronously
	 */
	private void loadRouteComments() {
		// With comments disabled, no request is made and the tabs are built straight away.
		if (routeCommentsEnabled) {
			Service.RequestHandler routeCommentHandler = new Service.RequestHandler() {

				@Override
				public void onStart() {
					setupTabs();
				}

				@Override
				public void onError(Object data, int statusCode, String errorResponse, Throwable e) {
					// A failed comments request still rebuilds the tabs from what is already
					// stored.
					setupTabs(); // show active tabs
				}

				@Override
				public void onSuccess(Object data) {
					if (data != null) {
						// Load parsed response
						GetUserRouteComments.Response response = (GetUserRouteComments.Response) data;

						// save data, only when the server reports a change
						if (response.isModifiedSince)
							app.dataContext.saveUserRouteComments(response.routeComments, userId, response.lastModified);

					}
					// A null response still rebuilds the tabs.
					setupTabs();// show active tabs

				}
			};

			// Build request
			Long routeCommentsLastUpdate = app.dataContext
					.getLastModified(RouteComment.getLastModifiedEntityName(), userId);
			// The request carries the last modified time stored for this user, so the server can
			// report whether anything changed since.
			GetUserRouteComments.Request routeCommentsRequest = new GetUserRouteComments.Request(routeCommentsLastUpdate);

			// Start server request
			currentOperation = app.service.getUserRouteComments(dialog, routeCommentHandler,
					R.string.alert_dialog_msg_loading_comments, routeCommentsRequest, userId);

		} else {
			// Show active tabs
			setupTabs();
		}
	}

	/**
	 * Loads user events
	 */
	final void loadEvents() {
		Service.RequestHandler requestHandler = new Service.RequestHandler() {

			@Override
			public void onStart() {
				setupTabs();
			}

			@Override
			public void onError(Object data, int statusCode, String errorResponse, Throwable e) {
				// A failed events request moves on to comments so the chain still completes.
				loadRouteComments();// skip this step
			}

			@Override
			public void onSuccess(Object data) {
				// Events are saved only when the server reports a change; otherwise stored events
				// are kept.
				if (data != null) {
					// Load parsed response
					GetUserEvents.Response response = (GetUserEvents.Response) data;

					// Handle nothing changed
					if (response.isModifiedSince) {
						// save data
						app.dataContext.saveUserEvents(response.events, userId, response.lastModified);
					}
				}

				loadRouteComments(); // move to route comments

			}
		};

		// Build request
		Long lastUpdate = app.dataContext.getLastModified(Event.getLastModifiedEntityName(), userId);
		GetUserEvents.Request request = new GetUserEvents.Request(lastUpdate);

		// Start server request
		currentOperation = app.service.getUserEvents(dialog, requestHandler, R.string.alert_dialog_msg_loading_events,
				request, userId);
	}

	/**
	 * Sets up the visible tabs
	 */
	final void setupTabs() {

		// Each call builds a fresh adapter and reattaches it, so tabs reflect the latest saved
		// data. It runs on start, success and error of each request.
		pagerAdapter = new UserHistoryPagerAdapter(getSupportFragmentManager(), this);

		viewPager = (ViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		viewPager.setOffscreenPageLimit(2);

		tabLayout = (SlidingTabLayout) findViewById(R.id.tabs);

		// Use custom tab views with text and icon
		tabLayout.setTabViewIds(R.layout.custom_tab, R.id.custom_tab_text, R.id.custom_tab_icon);

		// Show indicator stretched
		tabLayout.setDistributeEvenly(true);

		tabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer() {

			@Override
			public int getIndicatorColor(int position) {
				// Every tab position uses the same indicator color.
				return getResources().getColor(R.color.primary_tab_selected);
			}

		});
		tabLayout.setViewPager(viewPager);

	}

	public void openTrackCard(Track t) {
		if (t == null) {
			AppUtils.showToastResource(this, R.string.error_msg_track_map_activity);
			return;
		}

		Intent intent = new Intent();
		intent.setClass(this, TrackCardActivity.class);
		// Without an id the card is still started, and its own id check decides what happens.
		if (t.id != null)
			intent.putExtra(BaseDataActivity.elementIdParam, t.id);
		this.startActivity(intent);

	}

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		// Setup view
		setContentView(R.layout.activity_user_history);

		// Save references
		app = (Application) getApplication();

		// Setup title bar
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		AppUtils.setBackNavigationIcon(toolbar);

		// Initialize progress dialog
		dialog = new BaseDialogManager(this);
		dialog.setDialogClass(CustomMaterialProgressDialog.class);

		// initialize activity configuration
		routeCommentsEnabled = getResources().getBoolean(R.bool.config_activity_route_comments_enabled);

		// Check if user is logged in
		if (app.isLoggedIn()) {

			// Current user
			userId = app.service.getUser();

			setupTabs();// Show active tabs

			// Server loads chain: tracks, then events, then route comments
			GetUserTracks.Request tracksRequest = new GetUserTracks.Request(app.dataContext.getLastModified(Track.getLastModifiedEntityName(), userId));
			currentOperation = app.service.getUserTracks(dialog, new UserTracksRequestHandler(this),
					R.string.alert_dialog_msg_loading_tracks, tracksRequest, userId);

		} else {
			// Not logged in means there is no user id to load, so the activity closes.
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// The load still running is dropped, so its handlers no longer rebuild tabs or show
		// dialogs on this closed screen.
		if (currentOperation != null) {
			currentOperation.unattach();
			currentOperation.cancel();
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

}
