/*
 * Completion callback that calls onLoadFinished or onLoadComplete on the given MainActivity, as
 * chosen by the finished flag fixed at construction.
 */
package com.sylerio.caminossobrarbe.activity;

import com.sylerio.caminossobrarbe.AppUtils;

class MainLoadHandler implements AppUtils.GenericHandler {
	final boolean finished;
	final MainActivity mainActivity;

	MainLoadHandler(final MainActivity mainActivity, final boolean finished) {
		this.mainActivity = mainActivity;
		this.finished = finished;
	}

	@Override
	public void onHandle(final Object userData) {
		if (finished) {
			this.mainActivity.onLoadFinished();
		} else {
			this.mainActivity.onLoadComplete();
		}
	}
}
