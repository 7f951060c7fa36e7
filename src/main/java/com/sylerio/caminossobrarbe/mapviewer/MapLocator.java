/*
 * Connects the device location and compass to a map Facade. Location events from the parent
 * locator arrive through the anonymous LocatorListener. It decides whether to centre or zoom the
 * map on the first fix or on a better fix, draws the user with a normal or stale icon, and
 * switches the locate button image. Each stored fix also sets the magnetic declination, which
 * onSensorChanged adds to the sensor azimuth before rotating the map. Sensors stay registered only
 * while orientation is enabled and the locator is resumed, and release drops the button and
 * facade.
 */
package com.sylerio.caminossobrarbe.mapviewer;

import android.app.Activity;
import android.content.Context;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;

import com.sylerio.caminossobrarbe.ActivityLocator;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.BaseMapActivity;
import com.sylerio.caminossobrarbe.activity.StartRouteMapActivity;

public class MapLocator  extends ActivityLocator implements SensorEventListener {
	
	/**
	 * Read from configuration in the constructor; setSuspended does nothing while it is false.
	 */
	private boolean navigationMode = false;
	/**
	 * Starts true, so the first fix recentres the map until stopAutoLocating or
	 * setCenterOnFirstLocation(false) clears it.
	 */
	private boolean centerOnFirstLocation = true;
	/**
	 * When set, first-fix centring zooms in to this level only if the map is currently zoomed out
	 * further; null just recentres.
	 */
	private Integer firstLocationZoom = null;
	/**
	 * When non-null, every better fix moves the map at this zoom; null means better fixes only
	 * update the marker.
	 */
	private Integer trackingZoom = null;
	private Facade facade;
	private ImageView locationButton;
	private SensorManager sensorManager;
	private Sensor rotationSensor;
	private Sensor accelerometerSensor;
	private Sensor magnetometerSensor;
	private boolean orientationEnabled;
	/**
	 * Magnetic declination in degrees at the last stored fix, added to the azimuth so the map
	 * follows true north; zero until a fix is stored.
	 */
	float declination = 0;
	
	/**
	 * Previous azimuth in degrees; each new reading is compared with it to drop changes of 0.8
	 * degrees or less.
	 */
	double last_heading = 0;
	
	/**
	 * Sixteen elements (a 4x4 matrix), a size both getRotationMatrixFromVector and getOrientation
	 * accept; reused for every rotation-vector event.
	 */
	private float[] rotationMatrix=new float[16];
    /**
     * Latest readings of each fallback sensor; an event from one is combined with the last stored
     * reading of the other.
     */
    private final float[] accelerometerValues=new float[3];
    private final float[] magnetometerValues=new float[3];
    /**
     * Guards against double registration, since initSensors, resume and setOrientationEnabled can
     * all call registerSensors.
     */
    private boolean sensorsRegistered = false;
    
    public MapLocator(Activity activity, Facade facade, ImageView locationButton,
    		Boolean canReceiveLocationUpdates, int requestCode) {
    	this(activity, facade, locationButton, canReceiveLocationUpdates, requestCode, false);
    }
	
	public MapLocator(Activity activity, Facade facade, ImageView locationButton,
			Boolean canReceiveLocationUpdates, int requestCode, boolean orientationEnabled) {
		super(activity, canReceiveLocationUpdates, requestCode);
		this.orientationEnabled = orientationEnabled;
		// Whether the map is used as a navigation map
		navigationMode = activity.getResources().getBoolean(R.bool.config_viewer_navigation_mode_enabled);
		this.facade = facade;
		this.locationButton = locationButton;
		if (this.locationButton != null) {
			// The button starts with the no-location icon; onLocationStored switches it once a fix
			// is stored.
			this.locationButton.setImageResource(R.drawable.btn_nolocation);
			this.locationButton.setClickable(true);
			this.locationButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// In normal mode a tap asks the locator to locate again; in suspended mode it
					// only pushes the last known fix to the facade, and only while the location is
					// not lost.
					if (MapLocator.this.facade == null || !MapLocator.this.facade.isSuspended()){
						if (!locationLost) {
							Location location = lastLocation;
						}
						locate(true);
					} else {
						if (!MapLocator.this.locationLost){
							if (MapLocator.this.lastLocation != null && MapLocator.this.facade != null){
								MapLocator.this.facade.updateLocation(MapLocator.this.lastLocation);
							}
						}
					}
				}
			});
		}
		// Callbacks from ActivityLocator that turn location events into map moves, marker icons
		// and button icons.
		locatorListener = new LocatorListener() {
			// Set when onBeforeLocationSet has already placed the map on a fix, so the following
			// onLocationSet does not update it a second time.
			boolean locatedByCallback = false;
			
			@Override
			public void onLocationReceived(Location location, boolean isBetterLocation) {
				if (MapLocator.this.facade != null) {
					// A better fix follows the user: with a tracking zoom the map moves and zooms,
					// otherwise only the location is updated.
					if (isBetterLocation) {
						if (trackingZoom != null) {
              MapLocator.this.facade.moveMapToLocation(location, trackingZoom);
            } else {
              MapLocator.this.facade.updateLocation(location);
            }
					} else {
						// Otherwise this is first-fix centring. Once the first location has
						// changed and it is known whether the user was located, skip if already
						// located or if centring is off; before that, skip only if centring is
						// off.
						boolean centerOnFirstLocation = getCenterOnFirstLocation();
						Boolean wasUserLocated;
						if (getFirstLocationChanged() && (wasUserLocated = getWasUserLocated()) != null) {
							if (wasUserLocated || !getCenterOnFirstLocation()) {
								return;
							}
						} else if (!centerOnFirstLocation) {
							return;
						}
						// Zoom in only when the map is further out: with firstLocationZoom 15 and
						// current zoom 12 the map moves to 15, at zoom 16 it keeps its zoom and
						// just updates.
						if (firstLocationZoom != null && MapLocator.this.facade.getMapFacade().getMap().getZoomLvl() < firstLocationZoom) {
							MapLocator.this.facade.moveMapToLocation(location, firstLocationZoom);
						} else {
							MapLocator.this.facade.updateLocation(location);
						}
						// Subclass hook, reached only when the first-fix rules let the map be
						// centred.
						MapLocator.this.onLocationReceived(location);
					}
				}
			}
			@Override
			public void onBeforeLocationSet(Location location){
				Facade facade = MapLocator.this.facade;
				locatedByCallback = false;
				// Same centring rules as above, applied only while the facade has no user location
				// yet.
				if (location !=  null && facade != null && !facade.hasUserLocation()) {
					boolean centerOnFirstLocation = getCenterOnFirstLocation();
					Boolean wasUserLocated;
					if (getFirstLocationChanged() && (wasUserLocated = getWasUserLocated()) != null) {
						if (wasUserLocated || !getCenterOnFirstLocation()) {
							return;
						}
					} else if (!centerOnFirstLocation) {
						return;
					}
            if (firstLocationZoom != null && facade.getMapFacade().getMap().getZoomLvl() < firstLocationZoom) {
              facade.moveMapToLocation(location, firstLocationZoom);
            } else {
              facade.updateLocation(location);
            }
					MapLocator.this.onLocationReceived(location);
					locatedByCallback = true;
				}
			}
			@Override
			public void onLocationSet(Location location) {
				// Only a suspended facade is updated here, and not again if onBeforeLocationSet
				// already did it for this fix; the flag is reset either way.
				if (location !=  null && MapLocator.this.facade != null && MapLocator.this.facade.isSuspended()){
					if (!locatedByCallback) {
						MapLocator.this.facade.updateLocation(location);
					}
				}
				locatedByCallback = false;
			}
			@Override
			public boolean shouldNotifyLost(){
				// Loss is reported only once a user location is shown.
				return (MapLocator.this.facade != null && MapLocator.this.facade.hasUserLocation());
			}
			public void onMessage(String message) {
				
			}
			@Override
			public void onProviderUnavailable(String provider) {
				
			}
			@Override
			public void onDialogPositive(int dialogId) {
				
			}
			@Override
			public void onDialogNegative(int dialogId) {
				
			}
			@Override
			public void onLocationLost() {
				// On a lost fix the button shows no-location and the last known position is
				// redrawn with the stale icon; a suspended facade is also moved to it.
				if (MapLocator.this.locationButton != null) {
					MapLocator.this.locationButton.setImageResource(R.drawable.btn_nolocation);
				}
	        	Location location = getLocation();
	        	if (location != null) {
	        		BaseMapActivity mapActivity = getMapActivityReference();
		        	if (mapActivity != null) {
		           		MapLocator.this.facade.onLocationChanged(mapActivity, location, R.drawable.ic_user_stale);
		           	}
	        		if (MapLocator.this.facade.isSuspended()){
	        			MapLocator.this.facade.updateLocation(location);
	        		}
	        	}
			}
			@Override
			public void onNmeaPosition(double lat, double lon, double alt){
				
			}
			public void onStatusChanged(int status) {
				MapLocator.this.onLocatorStatusChanged(status);
			}	
			public void onTrackingLost(int GPSStatus) {
				MapLocator.this.onTrackingLost(GPSStatus);
			}
			@Override
			public void onLocationStored(Location location){
				if (location == null){
					return;
				}
				
				try {
					// Declination depends on latitude, longitude, altitude and time, so it is
					// recomputed on every stored fix for use in onSensorChanged.
					GeomagneticField gf = new GeomagneticField(
							(float) location.getLatitude(), (float) location.getLongitude(),
							(float) location.getAltitude(), System.currentTimeMillis());
					MapLocator.this.declination  = gf.getDeclination();
					if (MapLocator.this.locationButton != null) {
						// Suspended mode shows the navigation icon, otherwise the located icon.
						if (MapLocator.this.facade.isSuspended()) {
							MapLocator.this.locationButton.setImageResource(R.drawable.btn_navigationlocation);
						} else {
							MapLocator.this.locationButton.setImageResource(R.drawable.btn_mylocation);
						}
					}
					BaseMapActivity mapActivity = getMapActivityReference();
					if (mapActivity != null) {
		           		MapLocator.this.facade.onLocationChanged(mapActivity, location, R.drawable.ic_user_normal);
		           	}
				} catch (Exception e){
					e.printStackTrace();
				}
			}
		};
		initSensors(activity);
		// The getters below read seconds from resources and return milliseconds.
		setLocationNewerInterval(getNewerLocationInterval());
		setLocationOlderInterval(getOlderLocationInterval());
		setMaxLastKnownLocationAge(getConfiguredMaxLastKnownLocationAge());
		setMaxLocationAccuracy(getConfiguredMaxLocationAccuracy());
		// Subclasses that override getDefaultCenterOnFirstLocation change this setting too; here
		// it is false.
		setUseValidLocationsOnly(getDefaultCenterOnFirstLocation());
    }
	
	// Only available when navigation mode is enabled in the configuration
	public void setSuspended(boolean suspended) {
		if (!navigationMode) {
			return;
		}
		// Only a real change toggles the facade; the button then shows navigation when suspended,
		// otherwise located or no-location depending on locationLost.
		if (suspended != facade.isSuspended()) {
			facade.setSuspended(suspended);
			if (locationButton != null) {
				locationButton.setImageResource(suspended ? R.drawable.btn_navigationlocation
						: !locationLost ? R.drawable.btn_mylocation
						: R.drawable.btn_nolocation);
			}
		}
	}
	
	@Override
	public void release() {
		// After release the button has no listener and facade is null; sensor events check facade
		// before using it.
		super.release();
		if (locationButton != null) {
			locationButton.setOnClickListener(null);
		}
		locationButton = null;
		facade = null;
	}
	
	@Override
	public void resume() {
		super.resume();
		// Orientation sensors follow resume and pause only when orientation is enabled.
		if (orientationEnabled) {
			registerSensors();
		}
	}
	
	@Override
	public void pause() {
		super.pause();
		if (orientationEnabled) {
			unregisterSensors();
		}
	}

	protected Integer getNewerLocationInterval() {
		// The resource holds seconds: "5" gives 5000 ms; a non-numeric string throws
		// NumberFormatException.
		return 1000 * Integer.valueOf(activity.getString(R.string.config_locationNewerInterval));
	}
	
	protected Integer getOlderLocationInterval() {
		return 1000 * Integer.valueOf(activity.getString(R.string.config_locationOlderInterval));
	}
	
	protected Integer getConfiguredMaxLastKnownLocationAge() {
		return 1000 * Integer.valueOf(activity.getString(R.string.config_maxLastKnownLocationAgeForTracking));
	}
	
	protected Integer getConfiguredMaxLocationAccuracy() {
		// Used as configured, with no unit conversion.
		return Integer.valueOf(activity.getString(R.string.config_maxLocationAccuracy));
	}
	
	protected boolean getDefaultCenterOnFirstLocation() {
		return false;
	}

	public boolean getCenterOnFirstLocation() {
		return centerOnFirstLocation;
	}

	public void setCenterOnFirstLocation(boolean centerOnFirstLocation) {
		this.centerOnFirstLocation = centerOnFirstLocation;
	}

	public void setFirstLocationZoom(Integer firstLocationZoom) {
		this.firstLocationZoom = firstLocationZoom;
	}

	public void setTrackingZoom(Integer trackingZoom) {
		this.trackingZoom = trackingZoom;
	}

	/**
	 * True while a location fix may still recentre the map: on the first location or, with a
	 * tracking zoom, on every better fix.
	 */
	public boolean isAutoLocating() {
		return centerOnFirstLocation || trackingZoom != null;
	}

	public void stopAutoLocating() {
		// Clearing both makes isAutoLocating false, so no later fix recentres the map.
		centerOnFirstLocation = false;
		trackingZoom = null;
	}

	protected void onLocationReceived (Location location) {
		
	}
	
	protected void onLocatorStatusChanged(int status) {
		
	}
	
	protected void onTrackingLost(int GPSStatus) {
		Activity activity = this.activity;
		// On a StartRouteMapActivity this only sets its pending-resume flag; other activities are
		// left alone.
		if (activity instanceof StartRouteMapActivity) {
			((StartRouteMapActivity) activity).setPendingResume(true);
		}
	}
	
	public BaseMapActivity getMapActivityReference(){
		// Null when there is no activity or it is not a BaseMapActivity; callers then skip their
		// map work.
		return ((getActivity() != null && getActivity() instanceof BaseMapActivity) ? ((BaseMapActivity)getActivity()) : null);
	}
	
	public boolean getOrientationEnabled() {
		return this.orientationEnabled;
	}
	
	public void setOrientationEnabled(boolean orientationEnabled) {
		// Acts only on a change. Disabling unregisters the sensors and, when a map activity is
		// attached, resets the map rotation to 0.
		if (getOrientationEnabled() != orientationEnabled) {
			this.orientationEnabled = orientationEnabled;
			if (getOrientationEnabled()){
				registerSensors();
			}else{
				unregisterSensors();
				if (getMapActivityReference() != null) {
					facade.setMapOrientation(0);
				}
			}
		}
	}
	
	protected void initSensors(Context context) {
		if (context == null) {return;}
		sensorManager=(SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager == null) {return;}
		// The rotation-vector sensor is preferred; the accelerometer and magnetometer are looked
		// up only when it is absent.
		rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (rotationSensor==null){
			accelerometerSensor=sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			magnetometerSensor=sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
		}
		// A locator created with orientation enabled starts listening straight away.
		if (getOrientationEnabled()) {
			registerSensors();
		}
	}
	
	protected void registerSensors() {
		if (!sensorsRegistered) {
			if (rotationSensor != null) {
				registerSensor(rotationSensor);
			} else {
				// Either fallback sensor may be null; registerSensor skips nulls.
				registerSensorArray(new Sensor[] {accelerometerSensor, magnetometerSensor});
			}
			sensorsRegistered = true;
		}
	}
	
	protected void registerSensor(Sensor sensor) {
		if (sensorManager != null && sensor != null){
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL, SensorManager.SENSOR_DELAY_UI);
        }
	}
	
	protected void registerSensorArray(Sensor[] sensors) {
		if (sensors != null) {
			for (Sensor sensor : sensors) {
				registerSensor(sensor);
			}
		}
	}
	
	protected void unregisterSensors() {
		if (sensorManager != null) {
			// Removes this listener from all its sensors in one call.
			sensorManager.unregisterListener(this);
		}
		sensorsRegistered = false;
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		float[] or;
		// Each branch fills azimuth, pitch and roll in radians through getOrientation; other
		// sensor types give no reading.
		if (event.sensor.getType()==Sensor.TYPE_ROTATION_VECTOR){
	        SensorManager.getRotationMatrixFromVector (rotationMatrix, event.values);
	        or=new float[3];
	        SensorManager.getOrientation(rotationMatrix, or);
		} else if (event.sensor.getType()==Sensor.TYPE_ACCELEROMETER) {
	        // The new reading is paired with the latest stored reading of the other sensor, which
	        // stays all zeros until that sensor reports.
	        System.arraycopy(event.values, 0, accelerometerValues, 0, accelerometerValues.length);
	        float[] fieldRotationMatrix = new float[9];
	        SensorManager.getRotationMatrix(fieldRotationMatrix,null,accelerometerValues, magnetometerValues);   
	        or=new float[3];
	        SensorManager.getOrientation(fieldRotationMatrix,or);
        } else if (event.sensor.getType()==Sensor.TYPE_MAGNETIC_FIELD) {
        	System.arraycopy(event.values, 0, magnetometerValues, 0, magnetometerValues.length);
	        float[] fieldRotationMatrix = new float[9];
	        SensorManager.getRotationMatrix(fieldRotationMatrix,null,accelerometerValues, magnetometerValues);   
	        or=new float[3];
	        SensorManager.getOrientation(fieldRotationMatrix,or);
        } else {
        	or = null;
        }
        if (or!=null){
            // Only a change of more than 0.8 degrees from the previous reading rotates the map.
            if (Math.abs(Math.toDegrees(or[0]) - last_heading) > 0.8){
            	BaseMapActivity mapActivity = getMapActivityReference();
				if (mapActivity != null && mapActivity.getMap() != null) {
	            	// Azimuth plus declination: 0.5 rad is about 28.65 degrees, and with a
	            	// declination of 1.2 the map turns to about 29.85.
	            	float orientation = (float)Math.toDegrees(or[0]) + declination;
	            	if (mapActivity.getMap().getOrientation() != orientation) {
	            		if (facade != null) {
		    				facade.setMapOrientation(orientation);
		            	}
	            	}
	            }
            }
            // Stored on every reading, so the threshold compares consecutive readings, not the
            // last applied rotation.
            last_heading = Math.toDegrees(or[0]);
        }
	}
	
	protected interface MapLocatorListener extends LocatorListener{

	}
}
