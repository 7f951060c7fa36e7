package com.sylerio.caminossobrarbe.activity;

import com.sylerio.caminossobrarbe.adapter.BasePagerAdapter;
import com.sylerio.caminossobrarbe.fragment.BaseMapFragment;

/**
 * Refreshes the map fragment only once both the map and its data are ready. Whichever of
 * setMapReady or setDataReady runs second sees both flags set and triggers the refresh.
 */
public class SynchroMapBaseActivity extends BaseLocationActivity {
	
	//*************** tokens ******************************
	
	boolean locationEnabled = false;
	
	final MapConfigurationToken mapConfiguration = new MapConfigurationToken();
	
	//*************** BaseLocationActivity *****************

	@Override
	protected void onLocationDenied() {
		// locationEnabled follows the location permission result, and isLocationEnabled reports it.
		locationEnabled = false;
		if (getPagerAdapter() != null) {
			// pause map activity in map fragment
			final BasePagerAdapter adapter = getPagerAdapter();
			final BaseMapFragment fragment = (BaseMapFragment) adapter.getFragment(getMapFragmentClass());
			if (fragment != null) {
				fragment.pauseMapActivity();
			}
		}
	}

	@Override
	protected void onLocationGranted() {
		locationEnabled = true;
		if (getPagerAdapter() != null) {
			// resume map activity in map fragment
			final BasePagerAdapter adapter = getPagerAdapter();
			final BaseMapFragment fragment = (BaseMapFragment) adapter.getFragment(getMapFragmentClass());
			if (fragment != null) {
				fragment.resumeMapActivity();
			}
		}
	}
	
	//*************** Api ************************************
	
	public boolean isLocationEnabled(){
		return locationEnabled;
	}
	
	public void onInitialExtentApplied(){
		// The map has its first extent: ask for location, so a grant starts its locator.
		requestLocationPermission();
	}
	
	public void setMapReady(){
		// Both flags are set and checked under the token's lock. Two concurrent calls therefore
		// cannot both miss the other's flag, so the later one always sees both set.
		synchronized (mapConfiguration) {
			mapConfiguration.mapReady = true;
			//check if data changed while map was not ready
			if (mapConfiguration.dataReady && getPagerAdapter() != null && getMapFragmentClass() != null) {			
				final BasePagerAdapter adapter = getPagerAdapter();
				final BaseMapFragment fragment = (BaseMapFragment) adapter.getFragment(getMapFragmentClass());
				if (fragment != null ) {
					fragment.refreshMapActivity();
				}
			}
		}
	}
	
	public void setDataReady(){
		synchronized (mapConfiguration) {
			mapConfiguration.dataReady = true;
			//if map is ready reload map data
			if ( mapConfiguration.mapReady && getPagerAdapter() != null && getMapFragmentClass() != null ) {			
				final BasePagerAdapter adapter =  getPagerAdapter();
				final BaseMapFragment fragment = (BaseMapFragment) adapter.getFragment(getMapFragmentClass());
				if (fragment != null ) {
					fragment.refreshMapActivity();
				}
			}
		}
	}
	
	//************** Interface to implement if needed ****************
	
	/**
	 * Override in subclass to retrieve MapFragment implementation class
	 */
	public Class<?> getMapFragmentClass() {
		// While this returns null, setMapReady and setDataReady only record flags and never
		// refresh.
		return null;
	}
	
	public BasePagerAdapter getPagerAdapter() {
		return null;
	}

	static class MapConfigurationToken {		
		boolean mapReady = false;		
		boolean dataReady = false;
	}
}
