/*
 * Shows the card for one user track and hosts a single map page in a ViewPager. The track is
 * looked up from the id passed in the intent, and then the route it belongs to. The inherited
 * routeId field carries that track id throughout, while getRouteId reports the id of the linked
 * route. The embedded static map calls refreshMapFragment once its extent is set. From the card
 * the user can open an expanded map or the parent route card, and the download base class gets a
 * .gpx file name and URL built from the track id.
 */
package com.sylerio.caminossobrarbe.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.adapter.BasePagerAdapter;
import com.sylerio.caminossobrarbe.adapter.SingleMapPagerAdapter;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.caminossobrarbe.fragment.TrackCardFragment;

public class TrackCardActivity extends BaseDownloadDataActivity {

	ViewPager viewPager;

	SingleMapPagerAdapter pagerAdapter;

	Route route;
	Track track;

	@Override
	protected String getFileName() {
		// A track with id 42 gives "42.gpx".
		return track.id + ".gpx";
	}

	@Override
	protected String getFileDescription() {
		// Produces the service base URL, "/", the GPX operation name, "/", the id and ".gpx", so
		// id 42 ends in "/42.gpx".
		return ((Application) getApplication()).service.baseUrl + "/"
				+ getString(R.string.service_api_get_track_gpx_operation) + "/" + track.id + ".gpx";
	}

	public void refreshMapFragment() {
		// The fragment may not have been created yet, so a null lookup simply skips the redraw.
		TrackCardFragment fragment = (TrackCardFragment) pagerAdapter.getFragment(getMapFragmentClass());
		if (fragment != null) {
			fragment.showTrackOnMap();
		}
	}

	public boolean hasRoute() {
		return route != null;
	}

	/**
	 * Open track in expanded map
	 * 
	 */
	public void openExpandedMap() {
		// Opening the map needs both a loaded track and an id. Otherwise the route error toast is
		// shown.
		if (track != null) {
			Intent intent = new Intent();
			intent.setClass(this, ExpandedMapTrackCardActivity.class);
			String title = track.name;
			if (title != null)
				intent.putExtra(BaseDataActivity.elementTitleParam, title);
			if (routeId != null) {
				// routeId holds the track id here, so the expanded map receives the same element
				// id this card was opened with.
				intent.putExtra(BaseDataActivity.elementIdParam, routeId);
				startActivity(intent);
				return;
			}
		}
		AppUtils.showToastResource(this, R.string.error_msg_route_card_activity);

	}

	@Override
	public Class<?> getMapFragmentClass() {
		return TrackCardFragment.class;
	}

	@Override
	public BasePagerAdapter getPagerAdapter() {
		return pagerAdapter;
	}

	public Route getRoute() {
		return route;
	}

	@Override
	public Long getRouteId() {
		return route != null ? route.id : null;
	}

	public Track getTrack() {
		return track;
	}

	public Long getTrackId() {
		return routeId;
	}

	public String getTrackTitle() {
		// Fallback order: the title from the intent, then a non-empty track name, then the route's
		// full local name. The result is null when there is no intent title and no track.
		String result = elementTitle;
		if (result == null && track != null) {
			if (track.name != null && !track.name.isEmpty())
				result = track.name;
			else if (route != null)
				result = route.getFullLocalName();
		}
		return result;
	}

	/**
	 * Opens the card of the route this track belongs to
	 * 
	 * @param view clicked view
	 */
	public void goToOriginalRouteCard(View view) {
		if (route != null) {
			Intent intent = new Intent();
			intent.setClass(this, RouteCardActivity.class);
			String title = route.getFullLocalName();
			if (title != null)
				intent.putExtra(BaseDataActivity.elementTitleParam, title);
			// A route without an id cannot be opened, so it falls through to the error toast.
			if (route.id != null) {
				intent.putExtra(BaseDataActivity.elementIdParam, route.id);
				startActivity(intent);
				return;
			}
		}
		AppUtils.showToastResource(this, R.string.error_msg_route_card_activity);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onCreate(Bundle icicle) {
		try {
			// Assigned before anything else, so it is already set if super.onCreate or any later
			// step fails.
			errorMessageRes = R.string.error_msg_expanded_map_activity_try_again;
			super.onCreate(icicle);

			if (elementTitle != null && !elementTitle.isEmpty()) {
				setTitle(elementTitle);
			}

			// A missing id, or one equal to defaultElementId, means nothing can be shown. The
			// return stops the rest of setup on a finishing activity.
			if (routeId == null || routeId.longValue() == defaultElementId) {
				AppUtils.showToast(this, getString(R.string.error_msg_expanded_map_activity));
				finish();
				return;
			}

			// Retrieve track and route synchronously
			track = application.dataContext.getTrackByTrackId(routeId);
			// Only the track is required. The route lookup result may be null, which hasRoute and
			// getRoute report.
			if (track == null) {
				AppUtils.showToast(this, getString(R.string.error_msg_track_map_activity));
				finish();
				return;
			}
			route = application.dataContext.getRouteByRouteId(track.routeId);

			// setup view
			setContentView(R.layout.activity_single_tab);

			// setup menu bar
			Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
			setSupportActionBar(toolbar);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			AppUtils.setBackNavigationIcon(toolbar);

			pagerAdapter = new SingleMapPagerAdapter(getSupportFragmentManager(), this);
			viewPager = (ViewPager) findViewById(R.id.pager);
			viewPager.setAdapter(pagerAdapter);
			// Keeps up to two pages on each side alive instead of recreating them.
			viewPager.setOffscreenPageLimit(2);

		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			showErrorAndFinish();
		}
	}

	@Override
	protected void onDestroy() {
		// clean
		viewPager = null;
		// The adapter's fragments are cleared before the reference is dropped.
		if (pagerAdapter != null)
			pagerAdapter.clearFragments();
		pagerAdapter = null;
		route = null;
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Restart activity if the new intent requests another element
		Intent originalIntent = getIntent();

		if (intent != null && originalIntent != intent) {
			// The current id is the default, so an intent without the id extra counts as the same
			// element. For example, with current id 10 and a new intent carrying 12, this card
			// finishes and a fresh one starts for 12.
			long newRouteId = intent.getLongExtra(BaseDataActivity.elementIdParam, routeId.longValue());
			long oldRouteId = routeId.longValue();

			if (oldRouteId != newRouteId) {
				this.finish();
				this.startActivity(intent);
			}
		}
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
