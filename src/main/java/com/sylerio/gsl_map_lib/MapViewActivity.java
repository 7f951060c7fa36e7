/*
 * Base activity that hosts a Map and starts its one-time initialization once the container has
 * been laid out with a size and the Google map is ready. Either of those can happen first, so the
 * layout listener and onMapReady both call initMap, which stores the size and proceeds only when
 * the map is ready and loadToken is unset. InitMapTask then runs prepareMap off the UI thread to
 * load configuration and build the Facade. When the task completes it brings overlays to front and
 * resizes the map. Lifecycle callbacks are forwarded to the Map, and onDestroy tears everything
 * down.
 */
package com.sylerio.gsl_map_lib;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public abstract class MapViewActivity extends FragmentActivity {

	protected Facade				facade;
	protected ViewGroup 			mapContainer;
	protected boolean				destroyed	= false;
	protected final InitializeToken initializeToken = new InitializeToken();
	/**
	 * Holds the last container size seen by initMap; onMapReady reuses it when layout finished
	 * before the map was ready.
	 */
	protected Integer mapWidth;
	protected Integer mapHeight;
	/**
	 * Views registered through addOverlay, raised with bringToFront once the map has loaded.
	 */
	private ArrayList overlayViews = new ArrayList();
	public static class InitializeToken{
		boolean initialized=false;
		InitializeToken(){
			
		}
	}
	static class MapLoadToken{
		boolean loaded=false;
	}

	protected boolean created = false;
	final MapLoadToken loadToken = new MapLoadToken();

	private Map map;
	
	protected abstract int getLayoutId();
	protected abstract int getContainerId();

	protected abstract int getMapViewId();
	protected abstract int getMapSupportId();
	protected abstract int getMapFragmentId();

	public void loadMapConfiguration() {
	}

	protected void onMapLoaded() {
		bringOverlaysToFront();
	}

	protected void bringOverlaysToFront() {
		if (overlayViews != null) {
			Iterator i = overlayViews.iterator();
			while (i.hasNext()) {
				((View) i.next()).bringToFront();
			}
		}
	}

	public void notifyMapSizeUpdated() {
	}

	/**
	 * For example, the layout listener calls initMap(1080, 1500) before the map is ready, so only
	 * the size is stored. When onMapReady fires it calls initMap(1080, 1500) again, and this time
	 * the task starts. Later calls find loadToken.loaded set and do nothing.
	 */
	public void initMap( int width, int height ) {
	
		synchronized (loadToken) {
			if(!loadToken.loaded){
				mapHeight=height;
				mapWidth=width;
				if(this.map!=null){
					if(this.map.isMapReady() ){
						if(!this.initializeToken.initialized){
							// acquire load token
							loadToken.loaded=true;
							// acquire initialize token
							synchronized(initializeToken){
								initializeToken.initialized=true;
							}
							new InitMapTask(this, width, height).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
						}
					}
				}
			}
		}
	}

	static class InitMapTask extends AsyncTask< Void, Void, Void > {
		/**
		 * Holds the activity weakly, so a pending task does not keep a finished activity
		 * reachable.
		 */
		WeakReference< MapViewActivity > activityRef;
		int width;
		int height;

		InitMapTask( MapViewActivity activity, int width, int height ) {
			activityRef = new WeakReference< MapViewActivity >( activity );
			this.width = width;
			this.height = height;
		}

		@Override
		protected Void doInBackground( Void... params ) {
			try{
				// Runs on a background thread. Any exception, including a null activity after it
				// has been collected, is printed and otherwise ignored.
				activityRef.get().prepareMap( width, height );
			}
			catch(Exception ex){
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute( Void result ) {
			super.onPostExecute( result );
			if(!isCancelled()){
				try{
					MapViewActivity a=activityRef.get();
					a.onMapLoaded();
					Map m = activityRef.get().getMap();
					if ( m != null ) {
						// resize map when needed
						if(m.getWidth()!=width || m.getHeight()!=height){
							m.resize( width, height );
						}
						else{
							a.notifyMapSizeUpdated();	
						}
						
						m.setMapLoading(false);
					}
				}
				catch(Exception ex){
					ex.printStackTrace();
				}
			}
		}
	}

	public boolean isMapInitialized() {
		return initializeToken.initialized;
	}

	private void prepareMap( final int width, final int height ) {
		// The flag is set again under the token lock, so isMapInitialized reports true once the
		// task is running.
		synchronized(this.initializeToken){
			this.initializeToken.initialized=true;		
		}
		loadMapConfiguration();
		// Layout params of a view must be changed on the UI thread, so the height update is posted
		// there while the rest continues in the background.
		runOnUiThread(new Runnable() {
			public void run() {
				// resize container
				mapContainer.getLayoutParams().height = height;
			}
		});
		finishMapInit(this.map);
	}

	protected void finishMapInit( Map m ) {
		createFacade(m);
		m.setMapLoading(false);
	}
	
	protected void createFacade( Map m ) {
		facade = new Facade( m );
		
	}
	

	public Map getMap() {
		return map;
	}

	@Override
	public void onContentChanged() {
		super.onContentChanged();
		synchronized (initializeToken) {
			if ( !destroyed ) {
				// check if map was already created
				if ( map == null || initializeToken.initialized == false ) {
					mapContainer = (ViewGroup) findViewById( getContainerId() );
					if ( mapContainer != null ) {
						// execute initialization task on layout change
						mapContainer.getViewTreeObserver().addOnGlobalLayoutListener( new ViewTreeObserver.OnGlobalLayoutListener() {
							public void onGlobalLayout() {
								initMap( mapContainer.getWidth(), mapContainer.getHeight() );
								// The listener removes itself after the first layout pass, so this
								// path calls initMap only once.
								mapContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
							}
						});
					}
				}
			}
		}
	}

	
	
	protected boolean shouldDisableAllGestures(){
		return false;
	}
	
	protected void onPreCreate() {
	}

	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		// Runs before super.onCreate, for work that has to come before the activity's own
		// creation.
		onPreCreate();
		super.onCreate( savedInstanceState );
		// setContentView triggers onContentChanged, which registers the layout listener before
		// setupMap creates the Map.
		setContentView( getLayoutId() );
		onMapActivityCreated( savedInstanceState );
		setupMap( savedInstanceState );
		created = false;
	}

	protected void setupMap(Bundle savedInstanceState){
		OnMapReadyCallback onMapReadyCallback=new OnMapReadyCallback() {
			
			@Override
			public void onMapReady(GoogleMap googleMap) {
				configureMap(googleMap);
				if (mapHeight != null && mapWidth != null) {
					initMap(mapWidth, mapHeight);
				}
			}
		};
		// The Map is built from the resource ids the subclass supplies and from the ready callback
		// above.
		map=new Map(this, getMapSupportId(), getMapViewId(), getMapFragmentId(), getContainerId(), onMapReadyCallback, savedInstanceState);
	}
	
	protected boolean isDefaultMarkerClickEnabled(){
		return false;
	}

	protected void configureMap(GoogleMap googleMap){
		// Either all gestures are turned off, or only rotate and tilt are, leaving the rest at
		// their defaults.
		if (shouldDisableAllGestures()){
			googleMap.getUiSettings().setAllGesturesEnabled(false);
		}
		else {
			googleMap.getUiSettings().setRotateGesturesEnabled(false);
			googleMap.getUiSettings().setTiltGesturesEnabled(false);
		}
		this.getMap().setDefaultMarkerClickEnabled(this.isDefaultMarkerClickEnabled());
	}
	
	protected void onMapActivityCreated( Bundle savedInstanceState ) {
	
	}

	@Override
	protected void onDestroy() {
		// The Facade is destroyed before the Map it was built on.
		if ( facade != null ) {
			facade.destroy();
		}
		facade = null;
		if ( map != null ) {
			map.onDestroy();
			Runtime.getRuntime().gc();
		}
		// Set before the fields are cleared, so a later onContentChanged will not register a new
		// listener.
		destroyed = true;
		map = null;
		mapContainer = null;
		if ( overlayViews != null ) {
			overlayViews.clear();
		}
		overlayViews = null;
		mapHeight = null;
		mapWidth = null;
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
		if (map != null) {
			map.onLowMemory();
		} 
	}

	@Override
	protected void onPause() {
		// Lifecycle calls go to the Map before super and are skipped once onDestroy has set it to
		// null.
		if (map != null) {
			map.onPause();
		} 
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (map != null) {
			map.onResume();
		} 
		super.onResume();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		if (map != null) {
			map.onSaveInstanceState(outState);
		} 
		super.onSaveInstanceState(outState);
	}
	
	@Override
	protected void onStart() {
		if (map != null) {
			map.onStart();
		} 
		super.onStart();
	}
	@Override
	protected void onStop() {
		if (map != null) {
			map.onStop();
		} 
		super.onStop();
	}
	
	protected void addOverlay( View view ) {
		overlayViews.add( view );
	}

	protected Facade getMapFacade() {
		return facade;
	}

	protected ViewGroup getMapContainer() {
		return mapContainer;
	}

}
