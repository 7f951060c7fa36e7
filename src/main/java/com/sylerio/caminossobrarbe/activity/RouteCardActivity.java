package com.sylerio.caminossobrarbe.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;

import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.adapter.BasePagerAdapter;
import com.sylerio.caminossobrarbe.adapter.SingleMapPagerAdapter;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.POI;
import com.sylerio.caminossobrarbe.api.model.entities.Plot;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.fragment.RouteCardFragment;
import com.sylerio.caminossobrarbe.widget.CustomMaterialProgressDialog;
import com.rennera.ada.exceptions.AdaFrameworkException;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Route card screen: loads one route with its approved unexpired events, their plots and all POIs.
 * It shows them through a single map pager and can download the route track.
 */
public class RouteCardActivity extends BaseDownloadDataActivity {

	BaseDialogManager progressDialogHelper;
	int loadingDialogId;
	
	//region fields
	SingleMapPagerAdapter pagerAdapter;
	ViewPager pager;
	
	Route route;
	ArrayList<Event> events;
	ArrayList<Plot> plots;
	ArrayList<POI> pois;
    ArrayList<POI> partnerPois;
	//endregion
	
	//region getters
	public Route getRoute() { return route; }
	public ArrayList<Event> getEvents() { return events; }
	public ArrayList<Plot> getPlots() { return plots; }
	public ArrayList<POI> getPOIs() { return pois; }
	public ArrayList<POI> getPartnerPOIs() { return partnerPois; }
	//endregion

	MaterialDialog trackingWarningDialog;

	/**
	 * Reached when an intent targets an instance that already exists, for example through
	 * FLAG_ACTIVITY_CLEAR_TOP from RouteCardMapActivity. A different route id restarts the screen
	 * so onCreate loads that route. A missing id extra defaults to routeId and counts as the same
	 * route.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		Intent existingIntent = getIntent();

		if(intent != null && existingIntent != intent &&
		   routeId != intent.getLongExtra(BaseDataActivity.elementIdParam, routeId)) {
			finish();
			startActivity(intent);
		}
	}

	@Override
	public Class<?> getMapFragmentClass() { return RouteCardFragment.class; }

	@Override
	public BasePagerAdapter getPagerAdapter() { return pagerAdapter; }

	@Override
	public Long getRouteId() { return routeId; }

	public String getRouteTitle() { return elementTitle; }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	public void refreshMapFragment() {
		RouteCardFragment cardFragment = (RouteCardFragment)pagerAdapter.getFragment(RouteCardFragment.class);

		if(cardFragment != null)
			cardFragment.showRouteOnMap();
	}

	/**
	 * Forwards the route title and id to the target. A start of a route that isn't OPEN asks for
	 * confirmation first when any of its events isn't a treasure.
	 */
	public void openActivity(Class activityClass) {
		// Prepare the intent to open the requested activity
		Intent intent = new Intent();
		intent.setClass(this, activityClass);

		// Pass the route title/id as params
		if(elementTitle != null)
			intent.putExtra(BaseDataActivity.elementTitleParam, elementTitle);

		if(routeId != null)
			intent.putExtra(BaseDataActivity.elementIdParam, routeId);

		// If we're opening the activity that starts a new route: check if any event in the route
		// is not a treasure and if so, request user confirmation
		if(activityClass == StartRouteActivity.class) {
			// If the selected route is open, no need to check the events
			if(route != null && route.statusId != Route.RouteStatusEnum.OPEN.ordinal()) {

				// Get the tracking time interval from config
				int trackingTimeInterval = getResources().getInteger(R.integer.config_event_tracking_time_interval);

				// Validate whether there is an event in place that requires the user to opt in
				if(events != null) {
					// One non-treasure event is enough, hence the early break. An empty event list
					// never shows the dialog.
					boolean showAlert = false;

					for(Event event : events) {
						if(event.typeId.intValue() != Event.EventTypeEnum.TREASURE.ordinal()) {
							showAlert = true;
							break;
						}
					}

					// Show the confirmation alert dialog
					if(showAlert) {
						// Prepare the alert dialog
						MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
								.contentColorRes(R.color.primary_text)
								.negativeColorRes(R.color.primary_text)
								.neutralColorRes(R.color.primary_text)
								.positiveColorRes(R.color.primary_text)
								.title(R.string.activity_route_card_start_affected_route_title)
								.content(R.string.activity_route_card_start_affected_route_message)
								.positiveText(R.string.activity_route_card_continue_btn)
								.negativeText(R.string.activity_route_card_cancel_btn)
								.callback(new MaterialDialog.ButtonCallback() {
									@Override
									public void onPositive(final MaterialDialog dialog) {
										super.onPositive(dialog);

										// Starting happens only from this button. Cancel merely
										// closes the dialog.
										startActivity(intent);
										dialog.dismiss();
									}
								});

						AppUtils.applyDialogButtonColors(dialogBuilder);

						MaterialDialog dialog = dialogBuilder.build();

						dialog.setCanceledOnTouchOutside(false);
						dialog.show();

						// Skips the unconditional start below; otherwise the activity would open
						// without waiting for the answer.
						return;
					}
				}
			}
		}

		// No confirmation needed: open the requested activity w/o further dialogs
		startActivity(intent);
	}

	public void openEventList() {
		Intent intent = new Intent();
		intent.setClass(this, EventListActivity.class);

		// Pass the route id as param
		if(routeId != null) {
			intent.putExtra(BaseDataActivity.elementIdParam, routeId);
		}

		startActivity(intent);
	}

	public void openImageFullScreen(String imageSource, String imageTitle) {
		Intent intent = new Intent();
		intent.putExtra("title_extra", (imageTitle == null) ? getTitle().toString() : imageTitle);
		intent.putExtra("image_source_extra", imageSource);
		intent.setClass(this, ImageFullScreenActivity.class);
		startActivity(intent);
	}
	
	public void openImageGallery(String[] images) {
		if (images == null) {
			return;
		}
		
		Intent intent = new Intent();
		
		// Set the list of detail images as a param
		ArrayList<String> imagelist = new ArrayList<String>();
		imagelist.addAll(Arrays.asList(images));
		intent.putStringArrayListExtra("images_list_extra", imagelist);
		intent.putExtra("show_pagination_extra", false);
		intent.putExtra("show_view_mode_toggle_control_extra", false);
		intent.putExtra("initial_view_mode_extra", ImageGalleryActivity.ViewMode.GRID.ordinal());
		intent.setClass(this, ImageGalleryActivity.class);
		
		startActivity(intent);
	}

	/**
	 * Without a route code the track URL is used as is. With a code the name becomes prefix + "_"
	 * + code + extension. For example, code "PR5" and track "r12.gpx" give "<prefix>_PR5.gpx". The
	 * extension runs from the first dot.
	 */
	@Override
	protected String getFileName() {

		if(route.code == null || route.code.isEmpty()) {
			return route.trackUrl;
		}
		else {
			// We have a code for this route: generate a friendly file name
			String extension = route.trackUrl.substring(route.trackUrl.indexOf("."));

			return getString(R.string.download_file_name_prefix) + "_" +
			       ((route.code == null ? "" : route.code)) + extension;
		}
	}

	/**
	 * Not rebuilt while a previous instance is still showing, so repeated calls never stack
	 * dialogs.
	 */
	private void showTrackingWarning() {
		if(trackingWarningDialog == null || !trackingWarningDialog.isShowing()) {

			MaterialDialog.Builder dialogBuilder = new MaterialDialog.Builder(this)
					.contentColorRes(R.color.primary_text)
					.negativeColorRes(R.color.primary_text)
					.neutralColorRes(R.color.primary_text)
					.positiveColorRes(R.color.primary_text)
					.title(R.string.alert_dialog_warning_title)
					.customView(R.layout.dialog_tracking_warning, true)
					.positiveText(android.R.string.ok)
					.callback(new MaterialDialog.ButtonCallback() {
						@Override
						public void onPositive(final MaterialDialog dialog) {
							super.onPositive(dialog);

							View dialogView = dialog.getCustomView();

							// The opt-out checkbox is read only when OK is pressed. Outside
							// touches can't close the dialog and skip this.
							if (((CheckBox) dialogView.findViewById(R.id.do_not_show_again)).isChecked()) {
								application.disableTrackingWarning();
							}
						}
					});

			AppUtils.applyDialogButtonColors(dialogBuilder);

			trackingWarningDialog = dialogBuilder.build();

			trackingWarningDialog.setCanceledOnTouchOutside(false);
			trackingWarningDialog.show();
		}
	}

	@Override
	protected String getFileDescription() {
		return application.service.getDocumentsPath() + "/" + route.trackUrl;
	}
	
	//region life cycle events
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any OutOfMemoryError while building the screen ends in showErrorAndFinish().
		try {
			// Specify the error message for this activity
			errorMessageRes = R.string.error_msg_route_card_activity;
			
			// The error message resource is set first, so it is already in place while the base
			// onCreate runs.
			super.onCreate(savedInstanceState);
			
			setContentView(R.layout.activity_single_tab);
			
			// Initialize navigation toolbar
			Toolbar toolbar = findViewById(R.id.toolbar);
			
	        setSupportActionBar(toolbar);	        
	        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	        
	        // Set the back navigation icon
	        AppUtils.setBackNavigationIcon(toolbar);
	        
	        // Display the error message and terminate activity in case of an error 
	        
	        // Validate the route source id: it should be present (not null nor the default id)
	        if(routeId == null || routeId == BaseDataActivity.defaultElementId) {
	        	AppUtils.showToast(this, getString(R.string.error_msg_route_card_activity));
				finish();
				return;
	        }
	        
	        // Retrieve the route from the data context
	        try {	        	
	        	if(application != null && application.dataContext != null)
	        		route = application.dataContext.getRouteByRouteId(routeId.toString());
	        	
	        } catch (AdaFrameworkException afex) {
	        	afex.printStackTrace();
	        	AppUtils.showToast(this, getString(R.string.error_msg_route_card_activity));
				finish();
				return;
			}

	        // Covers both a failed lookup and a missing data context.
	        if(route == null) {
				// Since there's no point in continuing if we lack route information, show the error
	        	//  to the user and terminate the activity
				AppUtils.showToast(this, getString(R.string.error_msg_route_card_activity));
				finish();
				return;
			}

			// Retrieve the associated non-expired approved events, if any
	        events = new ArrayList<>();
	        
	        // Each secondary load has its own try, so a failure leaves just that list empty and
	        // the screen still opens. The lists are never null after this point.
	        try {
				events.addAll(application.dataContext.findNonExpiredRouteEventsByStatus(route, "APPROVED"));
	        } catch (AdaFrameworkException afex) {
				afex.printStackTrace();
			}
			
			// Retrieve all POIs & partner POIs
			pois = new ArrayList<POI>();
			
			try {
				pois.addAll(application.dataContext.getPOIs());
	        } catch (AdaFrameworkException afex) {
				afex.printStackTrace();
			}

			partnerPois = new ArrayList<POI>();

			try {
				partnerPois.addAll(application.dataContext.getPartnerPOIs());
			} catch (AdaFrameworkException afex) {
				afex.printStackTrace();
			}
			
			// Retrieve the associated plots, if any
			plots = new ArrayList<Plot>();
	        
	        try {
				// Plots belong to events, so they are queried only when there is at least one
				// event.
				if(events.size() > 0) {
					plots.addAll(application.dataContext.getEventPlots(events));
				}
	        } catch (AdaFrameworkException afex) {
				afex.printStackTrace();
			}
	        
	        // Check whether to display the tracking alert
			if(application.getShowTrackingWarning())
	        	showTrackingWarning();
			
			// Initialize the viewpager
			pagerAdapter = new SingleMapPagerAdapter(getSupportFragmentManager(), this);
	        
	        pager = (ViewPager)findViewById(R.id.pager);
	        pager.setAdapter(pagerAdapter);
	        // Keeps up to two pages on each side alive instead of recreating them on swipe.
	        pager.setOffscreenPageLimit(2);

		    // Init a loading dialog
		    progressDialogHelper = new BaseDialogManager(this);
		    progressDialogHelper.setDialogClass(CustomMaterialProgressDialog.class);

		    // Preload the route pictures; the card then loads its images
		    showLoading(true);
		    preloadTask = new PreloadPicturesTask(this, this);
		    preloadTask.execute(new String[0]);
		    
	    } catch(OutOfMemoryError oex) {
	    	oex.printStackTrace();
	    	showErrorAndFinish();
	    }	        
	}
	
	/**
	 * Lists are emptied and references dropped before super.onDestroy().
	 */
	@Override
	protected void onDestroy() {
		// Unbind interface controls
		pager = null;
		
		// Unbind fragment adapter
		if(pagerAdapter != null)
			pagerAdapter.clearFragments();
		pagerAdapter = null;
		
		// Unbind items
		route = null;
		
		if(events != null)
			events.clear();
		events = null;
		
		if(plots != null)
			plots.clear();
		plots = null;
		
		if(pois != null)
			pois.clear();
		pois = null;

		if(partnerPois != null)
			partnerPois.clear();
		partnerPois = null;

		progressDialogHelper = null;

		super.onDestroy();
	}
	//endregion
	
	//region menu
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
        case android.R.id.home:
        	finish();
            return true;
      }
      
      return super.onOptionsItemSelected(item);
    }
    //endregion

	public void showRouteComments(View view) {
		Intent intent = new Intent();
		intent.putExtra("identifier", route.id);
		intent.setClass(this, CommentsActivity.class);
		startActivity(intent);
	}

	//region loading dialog
	BaseActivity.RequestAsyncTask preloadTask;

	/**
	 * loadingDialogId holds the id of the last shown dialog, and hiding removes exactly that one.
	 * Cancelling the dialog cancels preloadTask without interrupting it.
	 */
	void showLoading(boolean show) {
		if(show) {
			loadingDialogId = progressDialogHelper.show(R.string.alert_dialog_msg_loading, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					if(preloadTask != null) {
						preloadTask.cancel(false);
					}
				}
			});
		}
		else {
			progressDialogHelper.remove(loadingDialogId);
		}
	}
	//endregion

	/**
	 * Preloads the route pictures off the main thread, then asks the card fragment to load its images.
	 */
	static class PreloadPicturesTask extends BaseActivity.RequestAsyncTask<String, Integer, String> {
		//region fields
		String errorMessage = null;

		final RouteCardActivity activity;
		//endregion

		@Override
		protected String doInBackground(String... params) {
			// Failures are logged and returned as a non-null result, so onPostExecute shows the error
			// toast; on success null is returned and onPostExecute goes to the image-loading branch.
			try {
				if(activity.route != null && activity.route.id != null)
					activity.application.dataContext.preloadRoutePictures(activity.route.id.toString());
			} catch (Exception ex) {
				ex.printStackTrace();
				errorMessage = ex.toString();
				return errorMessage;
			}

			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			// When cancelled the loading dialog was already dismissed by its cancel listener, so
			// nothing is touched.
			if(!isCancelled()) {

				if(result != null) {
					AppUtils.showToastResource(activity, R.string.error_preload_photos);
				} else {
					RouteCardFragment cardFragment = (RouteCardFragment)activity.pagerAdapter.getFragment(RouteCardFragment.class);

					if(cardFragment != null)
						cardFragment.loadImages();
				}

				activity.showLoading(false);
			}
		}

		//region constructors
		PreloadPicturesTask(RouteCardActivity cardActivity, BaseActivity applicationActivity) {
			super(applicationActivity);

			this.activity = cardActivity;
		}
		//endregion
	}
}
