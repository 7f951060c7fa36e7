package com.sylerio.caminossobrarbe.activity;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.fragment.RouteCardFragment;

/**
 * Preloads the route pictures off the main thread, then asks the card fragment to load its images.
 */
class RouteCardActivity$4 extends BaseActivity.RequestAsyncTask<String, Integer, String> {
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
	RouteCardActivity$4(RouteCardActivity cardActivity, BaseActivity applicationActivity) {
		super(applicationActivity);

		this.activity = cardActivity;
	}
	//endregion
}
