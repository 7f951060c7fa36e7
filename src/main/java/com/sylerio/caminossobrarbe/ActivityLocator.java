/*
 * Tracks the device position for an activity through the Android LocationManager and reports it to
 * a LocatorListener. locate() first looks at each provider's last known fix; if none qualifies it
 * registers one FirstLocationListener per enabled provider. The first accepted fix goes through
 * onLocationFound, which removes those listeners, stores the fix and starts a
 * CustomLocationListener on the best fine-accuracy provider; that listener filters later fixes
 * and, when its provider goes away, chains a child listener on another enabled provider. In
 * parallel, raw NMEA sentences are checksum-checked, GGA fixes are converted to decimal degrees,
 * and recent fixes are averaged under a lock on nmeaAverage. pause(), resume() and release() add
 * and remove these registrations on the system service.
 */
package com.sylerio.caminossobrarbe;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.OnNmeaMessageListener;
import android.os.Build;
import android.os.Bundle;

import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public class ActivityLocator {
	/**
	 * Only one of these two NMEA listeners is created, chosen by API level in createNmeaListener,
	 * and start and stop pick the same one by the same test.
	 */
	protected OnNmeaMessageListener nmeaListener;
	protected GpsStatus.NmeaListener legacyNmeaListener;
	
	/**
	 * Becomes true only when addNmeaListener reports success, so a failed or missing registration
	 * is retried by the next startNmeaListening call.
	 */
	boolean nmeaStarted = false;
	/**
	 * Four-slot ring buffers of NMEA samples written at sampleIndex; -1 marks a slot not yet
	 * filled, which the averaging loop skips.
	 */
	double[] latitudes = { -1, -1, -1, -1 };
	double[] longitudes = { -1, -1, -1, -1 };
	double[] altitudes = { -1, -1, -1, -1 };
	int sampleIndex = 0;
	/**
	 * Holds the current average and is also the monitor that guards it and the sample arrays,
	 * shared by onNmeaSentence and getAverageNMEALocation.
	 */
	final NMEATOKEN nmeaAverage = new NMEATOKEN();

	public static double defaultScale = 3;
	/**
	 * The ordinals are used as dialog ids for showDialog and are mapped back with values()[id] in
	 * createDialog, so reordering the constants changes the ids.
	 */
	public enum DIALOG_IDS { UNABLE_LOCATE, LOCATION_OUT_OF_EXTENT, UNABLE_LOCATE_NOCONNECTION, GPS_DISABLED };
	
	protected Activity activity = null;

	/**
	 * Starts true and is cleared by the first notification that was not user-requested.
	 */
	protected boolean firstLocationChanged = true;
	/**
	 * The stored fix, set through updateLocation and cleared by release; locate() replays it while
	 * it is not marked lost.
	 */
	protected Location lastLocation = null;
	/**
	 * Set by markLocationLost only when a fix had been stored, and cleared by updateLocation;
	 * while true, locate() searches again instead of replaying lastLocation.
	 */
	protected boolean locationLost = false;
	/**
	 * A listener with empty callbacks that requestUpdates registers on the "network" provider each
	 * time; CustomLocationListener.handleLocation removes it whenever it handles a fix.
	 */
	protected LocationListener networkListener;
	protected float minUpdateDistance;
	protected long minUpdateTime;
	protected LocationManager locationManager;
	protected LocatorListener locatorListener;
	/**
	 * Parallel to providerNames by index. Non-null means a first-fix search is running, and
	 * resume() re-registers each listener with the provider at the same index.
	 */
	protected ArrayList firstListeners;
	protected CustomLocationListener customListener;

	protected Boolean wasUserLocated;
	/**
	 * Passed to startActivityForResult when a dialog opens the location settings, so the result
	 * comes back through onActivityResult.
	 */
	protected int activityRequestCode;

	/**
	 * All ages and intervals below are in milliseconds, compared against Location.getTime();
	 * maxLocationAccuracy is an accuracy radius in meters.
	 */
	protected long maxAge;
	protected long maxLastKnownLocationAge;
	protected int maxLocationAccuracy;
	protected long locationNewerInterval;
	protected long locationOlderInterval;

	protected boolean userRequested;
	/**
	 * Provider picked by getBestProvider for continuous updates; while non-null, resume()
	 * re-registers customListener and pause() and release() remove it.
	 */
	protected String providerName;
	protected ArrayList providerNames;
	/**
	 * When true, fixes must pass isWithinLimits (or isUsableLocation) before they are accepted.
	 */
	protected boolean useValidLocationsOnly;
	
	/**
	 * A latitude of -1 means no average has been computed yet, which getAverageNMEALocation
	 * checks.
	 */
	static final class NMEATOKEN
	{
		double longitude = -1, latitude = -1, altitude = -1;
	}
	
	public interface LocatorListener {
		public void onLocationReceived(Location reference, boolean notifyChange);
		public void onProviderUnavailable(String provider);
		public void onDialogPositive(int dialogId);
		public void onNmeaPosition(double longitude, double latitude, double altitude);
		public void onLocationLost();
		public void onLocationStored(Location location);
		public void onBeforeLocationSet(Location location);
		public void onLocationSet(Location location);
		public void onDialogNegative(int dialogId);
		public boolean shouldNotifyLost();
	}

	/**
	 * Does nothing when activity is null, as it is after release().
	 */
	public void showDialog(int id, Activity activity) {
		if (activity != null) {
			activity.showDialog(id);
		}
	}

	/**
	 * An NMEA sentence has the form "$body*hh": every byte after '$' and before '*' is XORed and
	 * compared with the hexadecimal number after '*'. For example "$A*41" has body byte 0x41 and
	 * checksum 0x41, so it is valid. The result is false for null, for a sentence without '*' or
	 * not starting with '$', and for a checksum that is not hexadecimal.
	 */
	private boolean isChecksumValid(String sentence)
	{
		boolean is_valid_sentence = false;
		
		if (sentence != null)
		{
			byte[] buf = sentence.getBytes();
			int asterisk_index = sentence.indexOf("*");
			
			if ((asterisk_index != -1) && ((sentence.isEmpty()) || (sentence.charAt(0) == '$')))
			{
				is_valid_sentence = true;
				
				// trim() drops the line ending that follows the checksum digits.
				String message_checksum = sentence.substring(asterisk_index + 1, sentence.length()).trim();
				
				try
				{
					int check_byte = Integer.parseInt(message_checksum, 16);
					byte message_byte = 0;

					// XOR of every character between '$' and '*'
					for (int i = 1; i < asterisk_index; i++)
					{
						message_byte ^= buf[i];
					}

					if (check_byte != message_byte)
					{
						is_valid_sentence = false;
					}
				}
				catch (NumberFormatException e)
				{
					e.printStackTrace();
					is_valid_sentence = false;
				}
			}
		}
		
		return is_valid_sentence;
	}
	
	/**
	 * One instance is registered per enabled provider while no fix is known. Its first accepted
	 * update calls onLocationFound, which removes every first listener, using the userRequested
	 * flag that the owner held when the search started.
	 */
	protected static class FirstLocationListener implements LocationListener {
		ActivityLocator owner;
		public FirstLocationListener(ActivityLocator owner) {
			this.owner = owner;
		}
		public void onLocationChanged(Location location) {
			if (this.owner != null) {
				if ((this.owner.getUseValidLocationsOnly() == false) || (this.owner.isUsableLocation(location))) {
					this.owner.onLocationFound(location, this.owner.userRequested);
				}
			}
		}
		public void onProviderDisabled(String provider) {};
		public void onProviderEnabled(String provider) {};
		public void onStatusChanged(String provider, int status, Bundle extras) {};
	}

	protected void removeListener(LocationManager lm, LocationListener listener) {
		if ((lm != null) && (listener != null)) {
			lm.removeUpdates(listener);
		}
	}

	/**
	 * Removes whichever listener type matches the API level and resets the flag even if nothing
	 * was registered.
	 */
	protected void stopNmeaListening()
	{
		if (nmeaStarted)
		{
			if (locationManager != null)
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
				{
					locationManager.removeNmeaListener(nmeaListener);
				}
				else
				{
					locationManager.removeNmeaListener(legacyNmeaListener);
				}
			}
		}
		
		nmeaStarted = false;
	}
	
	/**
	 * Receives continuous updates after the first fix. When its provider is lost it creates a
	 * child listener on another enabled provider, passing along the providers already tried so the
	 * chain never returns to one of them; stopChild unregisters the whole chain.
	 */
	protected static class CustomLocationListener implements LocationListener {
		protected ActivityLocator owner;
		protected String providerId = "";
		protected CustomLocationListener nextListener;
		protected List remainingProviders;
		public String getId() {
			return this.providerId;
		}
		public CustomLocationListener(ActivityLocator owner) {
			if (owner != null) {
				this.owner = owner;
			}
		}
		/**
		 * Runs when a provider becomes enabled or available. It drops any fallback chain, makes
		 * this provider the owner's current one and replays its last known fix without the age
		 * check, or marks the location lost when there is none.
		 */
		protected void useProvider(String providerName) {
			stopChild();
			if (this.owner != null) {
				this.owner.providerName = providerName;
				if (this.owner.locationManager != null) {
					Location lastLocation = this.owner.getLastKnownLocation(providerName);
					if (lastLocation != null) {
						handleLocation(lastLocation, false);
					}
					else this.owner.markLocationLost();
				}
				else this.owner.markLocationLost();
			}
		}
		/**
		 * Removes the owner's network listener on every call. A fix must pass isWithinLimits when
		 * valid locations are required, have an accuracy strictly below maxLocationAccuracy (with
		 * 2000, 1999 m passes and 2000 m fails, and a fix without accuracy passes), and beat
		 * lastLocation in isBetterLocation. Only then is it stored, with onBeforeLocationSet and
		 * onLocationSet around updateLocation.
		 */
		public void handleLocation(Location location, boolean considerAge) {
			this.owner.removeListener(this.owner.locationManager, this.owner.networkListener);
			
			if ((this.owner.getUseValidLocationsOnly()) && (!this.owner.isWithinLimits(location, considerAge))) {
				return;
			}
			
			try {
				int maxLocationAccuracy = this.owner.maxLocationAccuracy;
				if ((!location.hasAccuracy()) || (location.getAccuracy() < maxLocationAccuracy)) {
					if (this.owner.isBetterLocation(location, this.owner.lastLocation, considerAge)) {
						if (this.owner.locatorListener != null) {
							this.owner.locatorListener.onBeforeLocationSet(location);
						}
						this.owner.updateLocation(location);
						if (this.owner.locatorListener != null) {
							this.owner.locatorListener.onLocationSet(location);
						}
					}
				}
			}
			catch(Exception e) {
				e.printStackTrace();
			}
		};
		
		protected CustomLocationListener(ActivityLocator owner, List<String> remainingProviders) {
			this(owner);
			this.remainingProviders = remainingProviders;
		}
		
		/**
		 * Example: "gps" is disabled with no remaining list while "gps" and "network" are enabled,
		 * so a child on "network" is created with remaining ["gps"]. If the child later loses
		 * "network" and nothing else is enabled, the list becomes empty and
		 * onProviderUnavailable("network") is called.
		 */
		protected void handleProviderDisabled(String provider) {
			this.owner.providerName = null;
			this.owner.markLocationLost();
			
			// Fall back to another enabled provider that has not been tried yet
			List enabledProviders = this.owner.getEnabledProviders();
			// Removing entries changes the list returned by getEnabledProviders, which comes
			// straight from LocationManager.getProviders.
			enabledProviders.remove(provider);
			if (this.remainingProviders != null) {
				for (int i = 0, il = this.remainingProviders.size(); i < il; i++) {
					enabledProviders.remove((String)this.remainingProviders.get(i));
				}
			}

			if (enabledProviders.size() > 0) {
				List nextProviders = null;
				if (this.remainingProviders != null) {
					nextProviders = new ArrayList(this.remainingProviders);
				}
				else {
					nextProviders = new ArrayList();
				}
				// The failed provider joins the tried list that the child inherits.
				nextProviders.add(provider);
				// The old chain is unregistered before it is replaced, so no listener stays
				// registered with no reference to it.
				stopChild();
				this.nextListener = new CustomLocationListener(this.owner, nextProviders);
				this.owner.requestUpdates(
					(String)enabledProviders.get(0), this.nextListener
				);
			}
			else {
				if (this.owner.locatorListener != null) {
					this.owner.locatorListener.onProviderUnavailable(provider);
				}
			}
		};
		public void onLocationChanged(Location location) {
			this.handleLocation(location, true);
		}
		public void onProviderDisabled(String provider) {
			this.handleProviderDisabled(provider);
		}
		public void onProviderEnabled(String provider) {
			this.useProvider(provider);
		}
		/**
		 * Works depth-first: the child first stops its own child, then the child is unregistered
		 * and the link is cleared. Calling it with no child does nothing.
		 */
		protected void stopChild() {
			if (this.nextListener != null) {
				this.nextListener.stopChild();
				try {
					if (this.owner.locationManager != null) {
						this.owner.removeListener(this.owner.locationManager, this.nextListener);
					}
				}
				catch(Exception e) {
					e.printStackTrace();
				}
				this.nextListener = null;
			}
			
		}
		/**
		 * OUT_OF_SERVICE and TEMPORARILY_UNAVAILABLE are handled like a disabled provider, and
		 * AVAILABLE like an enabled one.
		 */
		public void onStatusChanged(String provider, int status, Bundle extras) {
			switch (status) {
				case android.location.LocationProvider.OUT_OF_SERVICE:
				case android.location.LocationProvider.TEMPORARILY_UNAVAILABLE:
					this.handleProviderDisabled(provider);
					break;
				case android.location.LocationProvider.AVAILABLE:
					this.useProvider(provider);
					break;
			}
		}
	}

	/**
	 * Both variants forward to onNmeaSentence, reordering their arguments to (timestamp,
	 * sentence).
	 */
	protected void createNmeaListener()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			nmeaListener = new OnNmeaMessageListener()
			{
				@Override
				public void onNmeaMessage(String message, long timestamp) {
					onNmeaSentence(timestamp, message);
				}
			};
		}
		else
		{
			legacyNmeaListener = new GpsStatus.NmeaListener()
			{
				@Override
				public void onNmeaReceived(long timestamp, String nmea) {
					onNmeaSentence(timestamp, nmea);
				}
			};
		}
	}

	/**
	 * Defaults: no minimum time or distance between updates, 2 min maxAge, 1 min newer and 5 min
	 * older intervals, 5 min last-known age and 2000 m accuracy. The LocationManager is not
	 * fetched here but lazily in locateInternal, so until then manager-based methods see null.
	 */
	public ActivityLocator(Activity activity, Boolean wasUserLocated, int activityRequestCode) {
		this.activity = activity;
		this.wasUserLocated = wasUserLocated;
		this.activityRequestCode = activityRequestCode;
		this.minUpdateTime = 0;
		this.minUpdateDistance = 0;
		this.maxAge = 120000;
		this.locationNewerInterval = 60000;
		this.locationOlderInterval = 300000;
		this.maxLastKnownLocationAge = 300000;
		this.maxLocationAccuracy = 2000;
		createNmeaListener();
		this.setUseValidLocationsOnly(false);
	}

	public long getMaxLastKnownLocationAge()
	{
		return this.maxLastKnownLocationAge;
	}
	public int getMaxLocationAccuracy()
	{
		return this.maxLocationAccuracy;
	}

	public Activity getActivity() {
		return this.activity;
	}
	
	/**
	 * Copies the average under the lock into a new Location with provider "nmea" and returns null
	 * until the first average exists. Time and accuracy are left unset.
	 */
	public Location getAverageNMEALocation()
	{
		Location location = null;
		
		synchronized (nmeaAverage)
		{
			if (nmeaAverage.latitude != -1)
			{
				location = new Location("nmea");
				location.setLatitude(nmeaAverage.latitude);
				location.setLongitude(nmeaAverage.longitude);
				location.setAltitude(nmeaAverage.altitude);
			}
		}
		
		return location;
	}
	
	public boolean getFirstLocationChanged() {
		return this.firstLocationChanged;
	}
	public Location getLocation() {
		return this.lastLocation;
	}
	public boolean getLocationLost() {
		return this.locationLost;
	}
	public long getLocationNewerInterval() {
		return this.locationNewerInterval;
	}
	public long getLocationOlderInterval() {
		return this.locationOlderInterval;
	}
	public LocatorListener getLocatorListener() {
		return this.locatorListener;
	}
	public long getMaxAge() {
		return this.maxAge;
	}
	public float getMinUpdateDistance() {
		return this.minUpdateDistance;
	}
	public long getMinUpdateTime() {
		return this.minUpdateTime;
	}
	
	public boolean getUseValidLocationsOnly() {
		return this.useValidLocationsOnly;
	}

	public Boolean getWasUserLocated() {
		return this.wasUserLocated;
	}
	
	/**
	 * Linear search of the enabled providers; returns false while there is no LocationManager.
	 */
	protected boolean isProviderEnabled(String providerName) {
		boolean returnValue = false;
		if (this.locationManager != null) {
			List enabledProviders = this.locationManager.getProviders(true);
			if (enabledProviders.size() > 0) {
				for (int i = 0, il = enabledProviders.size(); i < il; i++) {
					String currentProviderName = (String)enabledProviders.get(i);
					if (currentProviderName.compareTo(providerName) == 0) {
						returnValue = true;
						break;
					}
				}
			}
		}
		return returnValue;
	}
	
	public boolean isNmeaListening()
	{
		return nmeaStarted;
	}
	
	/**
	 * Always uses the stricter check with age and accuracy limits.
	 */
	protected boolean isUsableLocation(Location location) {
		return this.isWithinLimits(location, true);
	}
	
	public void setUseValidLocationsOnly(boolean state) {
		this.useValidLocationsOnly = state;
	}

	public void setMinUpdateTime(long minUpdateTime)
	{
		this.minUpdateTime = minUpdateTime;
	}
	
	/**
	 * Every call also registers the network listener, then registers the given listener with the
	 * same minimum time and distance. A SecurityException from missing permission is printed, and
	 * the request is skipped.
	 */
	protected void requestUpdates(String providerName, LocationListener locationListener) {
		try {
			if (this.networkListener == null) {
				this.networkListener = new LocationListener() {
					public void onLocationChanged(Location location) {};
					public void onProviderDisabled(String provider) {};
					public void onProviderEnabled(String provider) {};
					public void onStatusChanged(String provider, int status, Bundle extras) {};
				};
			}
			this.locationManager.requestLocationUpdates(
					"network",
					this.minUpdateTime,
					this.minUpdateDistance,
					this.networkListener
					);
			this.locationManager.requestLocationUpdates(
					providerName,
					this.minUpdateTime,
					this.minUpdateDistance,
					locationListener
					);
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Does nothing before locateInternal has obtained the LocationManager. A SecurityException is
	 * swallowed and leaves nmeaStarted false.
	 */
	protected void startNmeaListening()
	{
		try
		{
			if (!nmeaStarted)
			{
				if (locationManager != null)
				{
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
					{
						nmeaStarted = locationManager.addNmeaListener(nmeaListener);
					}
					else
					{
						nmeaStarted = locationManager.addNmeaListener(legacyNmeaListener);
					}
				}
			}
		}
		catch (SecurityException e) {}
	}
	
	/**
	 * Entry point for callers; the reset flag is false, so a stored fix that is not lost is
	 * replayed rather than searched for again.
	 */
	@SuppressWarnings({"unchecked"})
	public void locate(boolean userRequested) {
		locateInternal(userRequested, false);
	}

	/**
	 * Runs one of three paths. A stored fix that is not lost and no reset replays it without
	 * storing it again. A running first-fix search is cancelled with the UNABLE_LOCATE dialog on a
	 * user request, and otherwise left to continue. In all other cases a new search starts from
	 * last known fixes or per-provider listeners.
	 */
	public void locateInternal(boolean userRequested, boolean reset)
	{
		FirstLocationListener nextListener;
		if (this.lastLocation != null && !locationLost && !reset)
		{
			this.notifyListener(this.lastLocation, userRequested, false);
			
			startNmeaListening();
		}
		else {
			if (this.firstListeners != null) {
				this.userRequested = userRequested;
				if (userRequested) {
					for (FirstLocationListener listener : (ArrayList<FirstLocationListener>)this.firstListeners) {
						removeListener(this.locationManager, listener);
					}
					this.firstListeners.clear();
					this.firstListeners = null;
					this.providerNames.clear();
					this.providerNames = null;
					this.showDialog(DIALOG_IDS.UNABLE_LOCATE.ordinal(), this.activity);
					
				}
				
				startNmeaListening();
				
				return;
			}
			// The activity must still be set here; it is null after release().
			if (this.locationManager == null) {
				this.locationManager = (LocationManager)this.activity.getSystemService(Context.LOCATION_SERVICE);
			}
			
			startNmeaListening();
			
			// providers includes the passive provider, while enabledProviders, used for the checks
			// and registrations, excludes it.
			List providers = this.locationManager.getProviders(true);
			List enabledProviders = this.getEnabledProviders();
			// With no enabled provider, a dialog is shown only when the user asked; an automatic
			// call returns silently.
			if (enabledProviders.size() == 0) {
				if (userRequested) {
					this.showDialog(DIALOG_IDS.UNABLE_LOCATE.ordinal(), this.activity);
				}
				return;
			}
			if (enabledProviders.size() > 0)
			{
				// A user request with GPS off and no network connection ends with the
				// UNABLE_LOCATE_NOCONNECTION dialog instead of trying network-based location.
				if (!isProviderEnabled(LocationManager.GPS_PROVIDER) && userRequested) {
					if (!MapUtils.isNetworkAvailable(this.activity.getApplicationContext())) {
						if (this.firstListeners != null) {
							for (FirstLocationListener listener : (ArrayList<FirstLocationListener>)this.firstListeners) {
								removeListener(this.locationManager, listener);
							}
							this.firstListeners.clear();
							this.firstListeners = null;
							this.providerNames.clear();
							this.providerNames = null;
						}
						showDialog(DIALOG_IDS.UNABLE_LOCATE_NOCONNECTION.ordinal(), this.activity);
						return;
					}
				}
			}
			
			Location bestLocation = null;
			for (Iterator i = providers.iterator(); i.hasNext();) {
				// For a user request without reset any last known fix is taken; otherwise
				// getFreshLocation applies the age and accuracy limits.
				Location location =
				getFreshLocation((String)i.next(), userRequested && !reset);
				if ((!this.getUseValidLocationsOnly()) || (this.isUsableLocation(location))) {
					if (this.isPreferredLocation(location, bestLocation)) {
						bestLocation = location;
					}
				}
			}
			if (bestLocation != null) {
				this.onLocationFound(bestLocation, userRequested && !reset);
			}
			else {
				// No usable last known location: listen on every enabled provider until one reports
				this.userRequested = userRequested;
				// No candidate fix: one listener is registered per enabled provider, and provider
				// names and listeners share the same index.
				this.firstListeners = new ArrayList();
				this.providerNames = new ArrayList();
				for (String providerName : (List<String>)enabledProviders) {
					this.providerNames.add(providerName);
					nextListener = new FirstLocationListener(this);
					this.firstListeners.add(nextListener);
					this.requestUpdates(
						providerName, nextListener
					);
				}
			}
		}
	}
	
	// When considerAge is set, any last known location of the provider is accepted
	protected Location getFreshLocation(String potentialProvider, boolean considerAge) {
		// Example with defaults: a 200 s old fix with 50 m accuracy is returned; a 400 s old fix,
		// or one with accuracy of 2000 m or more, gives null; a fix without accuracy passes the
		// accuracy test.
		if (potentialProvider == null) return null;
		
		Location location = this.getLastKnownLocation(potentialProvider);
		if (location == null) return null;
		else if (considerAge) return location;
		long passedTime = System.currentTimeMillis() - location.getTime();
		if ((passedTime < this.maxLastKnownLocationAge)
				&& ((!location.hasAccuracy()) || !(location.getAccuracy() >= this.maxLocationAccuracy))) {
			return location;
		}
		return null;
	}
	/**
	 * Returns null when the permission is missing. The LocationManager must already exist.
	 */
	public Location getLastKnownLocation(String providerName) {
		Location retorno = null;
		try {
			retorno = this.locationManager.getLastKnownLocation(providerName);
		}
		catch (SecurityException e) {
			e.printStackTrace();
		}
		return retorno;
	}


	/**
	 * Returns an empty list while there is no LocationManager. "passive" is removed so it is
	 * neither registered on nor counted as an enabled provider.
	 */
	protected List getEnabledProviders() {
		List providers = new ArrayList();
		if (this.locationManager != null) {
			providers = this.locationManager.getProviders(true);
			providers.remove("passive");
		}
		return providers;
	}
	/**
	 * With a context it checks for GPS hardware through PackageManager. Without one it checks
	 * whether the LocationManager knows a GPS provider, and returns false when neither check
	 * applies.
	 */
	public boolean hasGpsProvider(Context context)
	{
		if (context != null)
		{
			return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
		}
		else
		{
			if (locationManager != null)
			{
				List<String> allProviders = locationManager.getAllProviders();
				
				if (allProviders == null)
				{
					return false;
				}
				else if (allProviders.contains(LocationManager.GPS_PROVIDER))
				{
					return true;
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Takes all providers minus the enabled ones and reports whether GPS is in that remainder, so
	 * a device with no GPS provider gets false. Returns true while no LocationManager exists.
	 */
	public boolean isGpsDisabled()
	{
		if (locationManager != null)
		{
            List<String> providers = locationManager.getProviders(false);
            providers.removeAll(locationManager.getProviders(true));
            return providers.contains(LocationManager.GPS_PROVIDER);
		}
		
		return true;
	}
	
	/**
	 * Ends any first-fix search, stores and reports the fix, then picks the best enabled provider
	 * that meets fine accuracy. A custom listener is created and registered only once; if
	 * getBestProvider returns null no continuous updates start. Exceptions are printed and stop
	 * the remaining steps.
	 */
	protected void onLocationFound(Location reference, boolean notifyChange) {
		try {
			if (this.firstListeners != null) {
				for (FirstLocationListener listener : (ArrayList<FirstLocationListener>)this.firstListeners) {
					removeListener(this.locationManager, listener);
				}
				this.firstListeners.clear();
				this.firstListeners = null;
				this.providerNames.clear();
				this.providerNames = null;
			}
			this.notifyListener(reference, notifyChange, true);
			Criteria criterios = new Criteria();
			criterios.setAccuracy(Criteria.ACCURACY_FINE);
			this.providerName = this.locationManager.getBestProvider(criterios, true);
			if ((this.customListener == null) && (this.providerName != null)) {
				this.customListener = new CustomLocationListener(this);
				this.requestCustomUpdates();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * storeLocation is true for new fixes and false when locate() replays lastLocation. The
	 * userRequested flag becomes the notifyChange argument of onLocationReceived.
	 */
	protected void notifyListener(Location reference, boolean userRequested, boolean storeLocation) {
		if (reference != null) {
			if (storeLocation) {
				this.updateLocation(reference);
			}
			LocatorListener listener = this.locatorListener;
			if (userRequested) {
				if (listener != null) {
					listener.onLocationReceived(reference, true);
				}
			}
			else {
				if (listener != null) {
					listener.onLocationReceived(reference, false);
				}
				if (this.firstLocationChanged) {
					this.firstLocationChanged = false;
				}
			}
		}
		// A user request that produced no fix marks the location lost unless the listener declines
		// through shouldNotifyLost.
		if ((userRequested) && (reference == null)) {
			LocatorListener locatorListener = this.locatorListener;
			if ((locatorListener == null) || (locatorListener.shouldNotifyLost())) {
				this.markLocationLost();
			}
		}
	}
	protected void requestCustomUpdates() {
		this.requestUpdates(
			this.providerName,
			this.customListener
		);
	}

	protected boolean isPreferredLocation(Location location, Location hopefullBestLocation) {
		return this.isBetterLocation(location, hopefullBestLocation, true);
	}
	/**
	 * With the default intervals (60 s newer, 300 s older), a candidate 90 s newer wins whatever
	 * its accuracy, and one 400 s older loses when considerAge is set. Otherwise a smaller
	 * accuracy radius or any newer time wins; for example a fix 10 s older with 20 m against 50 m
	 * gives a delta of -30 and wins.
	 */
	protected boolean isBetterLocation(Location location, Location hopefullBestLocation, boolean considerAge) {
		if (location == null) return false;
		if (hopefullBestLocation == null) return true;
		long timeDelta = location.getTime() - hopefullBestLocation.getTime();
		boolean isSignificantlyNewer = timeDelta > this.locationNewerInterval;
		boolean isSignificantlyOlder = timeDelta < -this.locationOlderInterval;
		boolean isNewer = timeDelta > 0;


		if (isSignificantlyNewer) {
		    return true;
		} else if (isSignificantlyOlder && (considerAge)) {
		    return false;
		}
		// The cast truncates toward zero, so an accuracy difference of -0.5 m counts as 0 and does
		// not win. A fix without accuracy reports 0 here.
		int accuracyDelta = (int) (location.getAccuracy() - hopefullBestLocation.getAccuracy());
		return accuracyDelta < 0 || isNewer;
	}
	
	/**
	 * Without considerAge, only the age is checked, against a fixed 2 h, and accuracy is ignored.
	 * With it, the age must be under maxLastKnownLocationAge and the fix must report an accuracy
	 * within maxLocationAccuracy, so a fix without accuracy fails. For example, a fix 3 min old at
	 * 30 m passes with the defaults.
	 */
	protected boolean isWithinLimits(Location location, boolean considerAge) {
		boolean result = false;
		int locationAccuracy = this.maxLocationAccuracy;
		long maxLocationAge = 7200000;
				
		if (location != null) {
			long currentTimeInMilliseconds = new Date().getTime();
			long passedTime = currentTimeInMilliseconds - location.getTime();
			// A timestamp later than the wall clock gives a negative age, which passes the age
			// check.
			if (considerAge) maxLocationAge = this.maxLastKnownLocationAge;
			if (passedTime < maxLocationAge) {
				if ((!considerAge) || ((location.hasAccuracy()) && (location.getAccuracy() <= locationAccuracy))) {
					result = true;
				}
			}
		}
		return result;
	}
	
	/**
	 * Notifies onLocationStored before clearing locationLost.
	 */
	protected void updateLocation(Location localLocation) {
		this.lastLocation = localLocation;
		if (this.locatorListener != null) {
			this.locatorListener.onLocationStored(localLocation);
		}
		this.locationLost = false;
	}
	public void setLocationNewerInterval(long locationNewerInterval)
	{
		this.locationNewerInterval = locationNewerInterval;
	}
	public void setLocationOlderInterval(long locationOlderInterval)
	{
		this.locationOlderInterval = locationOlderInterval;
	}
	public void setLocatorListener(LocatorListener value)
	{
		this.locatorListener = value;
	}

	public void setMaxLastKnownLocationAge(long maxLastKnownLocationAge)
	{
		this.maxLastKnownLocationAge = maxLastKnownLocationAge;
	}

	public void setMaxLocationAccuracy(int maxLocationAccuracy)
	{
		this.maxLocationAccuracy = maxLocationAccuracy;
	}
	
	/**
	 * Ignores the request and result codes; any result, such as coming back from the location
	 * settings, runs a user-requested locate.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		this.locate(true);
	}
	/**
	 * Re-registers what pause() removed: the first-fix listeners by index and the custom listener
	 * while providerName is set. Each registration also adds the network listener back.
	 */
	public void resume() {
		if (this.firstListeners != null) {
			for (int i = 0, il = this.firstListeners.size(); i < il; i++) {
				this.requestUpdates(
					(String)this.providerNames.get(i),
					(FirstLocationListener)this.firstListeners.get(i)
				);
			}
		}
		if (this.providerName != null) {
			this.requestCustomUpdates();
		}
		
		startNmeaListening();
	}
	/**
	 * Only unregisters. The lists and providerName are kept so resume() can register the same
	 * listeners again, while the fallback chain is stopped and dropped.
	 */
	public void pause() {
		if (this.firstListeners != null) {
			for (FirstLocationListener listener : (ArrayList<FirstLocationListener>)this.firstListeners) {
				this.removeListener(this.locationManager, listener);
			}
		}
		if (this.networkListener != null) {
			this.removeListener(this.locationManager, this.networkListener);
		}
		if (this.providerName != null) {
			if (this.customListener != null) {
				this.removeListener(this.locationManager, this.customListener);
				this.customListener.stopChild();
			}
		}
		
		stopNmeaListening();
	}
	/**
	 * id must be a DIALOG_IDS ordinal, because values()[id] indexes the array;
	 * LOCATION_OUT_OF_EXTENT falls to the default branch and yields null. The title is chosen
	 * between GPS-disabled and unable-to-locate, and the message among the three cases.
	 */
	public MaterialDialog createDialog(int id) {
		MaterialDialog.Builder builder = new MaterialDialog.Builder(this.activity);
		AppUtils.applyDialogButtonColors(builder);
		builder.cancelable(true);

		switch (DIALOG_IDS.values()[id]) {
			case UNABLE_LOCATE_NOCONNECTION:
			case UNABLE_LOCATE:
			case GPS_DISABLED:
			{
				builder.title(
					(id == DIALOG_IDS.GPS_DISABLED.ordinal()) ? R.string.alert_dialog_title_gps_disabled :
					R.string.alert_dialog_title_unable_locate
				);
				builder.content((id == DIALOG_IDS.UNABLE_LOCATE_NOCONNECTION.ordinal()) ? R.string.alert_dialog_msg_unable_locate_no_connection :
					(id == DIALOG_IDS.GPS_DISABLED.ordinal()) ? R.string.alert_dialog_msg_gps_disabled : R.string.alert_dialog_msg_unable_locate);
				
				builder.negativeText(R.string.alert_dialog_button_no);
				
				builder.positiveText(R.string.alert_dialog_button_yes);
				
				builder.callback(new MaterialDialog.ButtonCallback()
				{
					@Override
					public void onNegative(MaterialDialog dialog)
					{
						super.onNegative(dialog);
						
						LocatorListener oSender = locatorListener;
						if (oSender != null) {
							oSender.onDialogPositive(id);
						}
						
						dialog.dismiss();
					}
					
					@Override
					public void onPositive(MaterialDialog dialog)
					{
						super.onPositive(dialog);
						
						dialog.dismiss();
						
						LocatorListener oSender = locatorListener;
						if (oSender != null) {
							oSender.onDialogNegative(id);
						}
						// Opens the system location settings with activityRequestCode, so
						// returning from them leads to onActivityResult and a new locate.
						activity.startActivityForResult(
							new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
							activityRequestCode
						);
					}
				});
				
				builder.cancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						dialog.dismiss();
					}
				});
				return builder.build();
			}
			default:
				return null;
		}
	}

	/**
	 * Unregisters every listener, stops NMEA, drops both NMEA listener objects and clears all
	 * references, including the activity and the LocationManager.
	 */
	public void release()
	{
		if (this.locationManager != null)
		{
			if (this.firstListeners != null)
			{
				for (FirstLocationListener listener : (ArrayList<FirstLocationListener>)this.firstListeners)
				{
					this.removeListener(this.locationManager, listener);
				}
				this.firstListeners.clear();
				this.firstListeners = null;
				if (this.providerNames != null)
				{
					this.providerNames.clear();
				}
				this.providerNames = null;
			}
			
			if (this.providerName != null)
			{
				if (this.customListener != null)
				{
					this.removeListener(this.locationManager, this.customListener);
					this.customListener.stopChild();
				}
			}
			
			this.removeListener(this.locationManager, this.networkListener);
			
			stopNmeaListening();
			legacyNmeaListener = null;
			nmeaListener = null;
		}
		this.locatorListener = null;
		this.networkListener = null;
		this.activity = null;
		this.locationManager = null;
		this.customListener = null;
		this.providerName = null;
		this.lastLocation = null;
		this.wasUserLocated = null;
	}

	/**
	 * Always notifies onLocationLost, but sets the flag only if a fix had been stored; with no
	 * fix, locate() searches anyway.
	 */
	protected void markLocationLost() {
		if (this.locatorListener != null) {
			this.locatorListener.onLocationLost();
		}
		if (this.lastLocation != null) {
			this.locationLost = true;
		}
	}
	
	/**
	 * Sentences are ignored after release() (activity null) or when the checksum fails. GGA fields
	 * used: 2 latitude, 3 N/S, 4 longitude, 5 E/W, 6 fix quality, 7 satellites, 9 altitude, 11
	 * geoid separation. A field that is missing, empty or unparsable leaves its value at -1.
	 */
	protected void onNmeaSentence(long timestamp, String nmea)
	{
		if ((activity != null) && (isChecksumValid(nmea)))
		{
			String[] tokens = nmea.split(",");
			
			// Any first field containing "GGA" is accepted, whatever talker prefix comes before
			// it.
			if ((tokens.length > 0) && (tokens[0].contains("GGA")))
			{
				// A fix quality of "0" means no fix
				if ((tokens.length <= 6) || (tokens[6].isEmpty()) || (tokens[6].compareTo("0") != 0))
				{
					double longitude = -1;
					
					if ((tokens.length > 4) && (!tokens[4].isEmpty()))
					{
						try {
							longitude = Double.parseDouble(tokens[4]);
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					
					double latitude = -1;
					
					if ((tokens.length > 2) && (!tokens[2].isEmpty()))
					{
						try
						{
							latitude = Double.parseDouble(tokens[2]);
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					
					double altitude = -1;

					if ((tokens.length > 9) && (!tokens[9].isEmpty()))
					{
						try
						{
							altitude = Double.parseDouble(tokens[9]);
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					
					boolean is_north = true;
					
					if ((tokens.length > 3) && (!tokens[3].isEmpty()))
					{
						if (tokens[3].compareToIgnoreCase("n") != 0)
						{
							is_north = false;
						}
					}
					
					boolean is_east = true;
					
					if ((tokens.length > 5) && (!tokens[5].isEmpty()))
					{
						if (tokens[5].compareToIgnoreCase("e") != 0)
						{
							is_east = false;
						}
					}
					
					int satellite_count = -1;
					
					if ((tokens.length > 7) && (!tokens[7].isEmpty()))
					{
						try
						{
							satellite_count = Integer.parseInt(tokens[7]);
						}
						catch (NumberFormatException e)
						{
							e.printStackTrace();
							// An unparsable satellite count becomes 0, which keeps the fix out of
							// the average.
							satellite_count = 0;
						}
					}
					
					double geoid_separation = -1;
					
					if ((tokens.length > 11) && (!tokens[11].isEmpty()))
					{
						try
						{
							geoid_separation = Double.parseDouble(tokens[11]);
						}
						catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
					
					if ((longitude != -1) && (latitude != -1))
					{
						// Convert NMEA degrees and minutes (dddmm.mmmm) to decimal degrees
						double minuteDecimalLongitude = (longitude % 100) / 60;
						// Example: 4807.038 gives 7.038 / 60 = 0.1173 minutes as a fraction and 48
						// whole degrees, so 48.1173. A direction letter other than N or E makes
						// the value negative.
						double wholeCardinalLongitude = (longitude - (longitude % 100)) / 100;
						longitude = wholeCardinalLongitude + minuteDecimalLongitude;
						if (!is_east)
						{
							longitude *= -1;
						}
						double minuteDecimalLatitude = (latitude % 100) / 60;
						double wholeCardinalLatitude = (latitude - (latitude % 100)) / 100;
						latitude = wholeCardinalLatitude + minuteDecimalLatitude;
						if (!is_north)
						{
							latitude *= -1;
						}
						// Each converted fix is reported even when altitude or satellite data are
						// missing.
						if (locatorListener != null)
						{
							locatorListener.onNmeaPosition(longitude, latitude, altitude);
						}
					}
					
					
					// A fix enters the average only when all fields parsed and at least 3
					// satellites were used.
					if ((longitude != -1) && (latitude != -1) && (altitude != -1) && (geoid_separation != -1) && (satellite_count >= 3))
					{
						// Rolling average over the last four valid fixes
						synchronized (nmeaAverage)
						{
							latitudes[sampleIndex] = longitude;
							longitudes[sampleIndex] = latitude;
							// The stored height is the altitude plus the geoid separation.
							altitudes[sampleIndex] = altitude + geoid_separation;
							
							sampleIndex++;
							
							// Wraps after the fourth slot, so the fifth sample overwrites the
							// first.
							if (sampleIndex == 4)
							{
								sampleIndex = 0;
							}
							
							double sample_sum_longitude = 0;
							double sample_sum_latitude = 0;
							double sample_sum_altitude = 0;
							int valid_sample_count = 0;
							
							// Slots still at -1 are skipped. After two samples, for example, the
							// average covers two values; after four it always covers the latest
							// four.
							for (int i = 0; i < 4; i++)
							{
								if (longitudes[i] == -1)
								{
									continue;
								}
								
								sample_sum_longitude += latitudes[i];
								sample_sum_latitude += longitudes[i];
								sample_sum_altitude += altitudes[i];
								
								valid_sample_count++;
							}
							
							nmeaAverage.longitude = sample_sum_longitude / valid_sample_count;
							nmeaAverage.latitude = sample_sum_latitude / valid_sample_count;
							nmeaAverage.altitude = sample_sum_altitude / valid_sample_count;
						}
					}
				}
			}
		}
	}
}
