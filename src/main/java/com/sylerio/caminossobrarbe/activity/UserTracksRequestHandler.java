package com.sylerio.caminossobrarbe.activity;

import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.GetUserTracks;

/**
 * Handles the user tracks request, then loads user events
 */
class UserTracksRequestHandler implements Service.RequestHandler {

	/**
	 * Reads the activity's package-private app and userId fields directly.
	 */
	final UserHistoryActivity activity;

	@Override
	public void onStart() {
		activity.setupTabs();
	}

	@Override
	public void onError(Object data, int statusCode, String errorResponse, Throwable e) {
		// A failed tracks request still moves on to events.
		activity.loadEvents(); // skip this step
	}

	UserTracksRequestHandler(UserHistoryActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onSuccess(Object data) {

		// Tracks are saved only when modified since the last update; otherwise stored tracks are
		// kept.
		if (data != null) {
			// Load parsed response
			GetUserTracks.Response response = (GetUserTracks.Response) data;

			// Handle nothing changed
			if (response.isModifiedSince) {

				// Save data
				activity.app.dataContext.saveUserTracks(response.tracks, activity.userId, response.lastModified);

			}
		}

		activity.loadEvents(); // move to events

	}
}
