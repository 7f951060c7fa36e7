/*
 * Records a walked route from location fixes and raises proximity alerts while it runs as a bound
 * Android service. startTracking resets the totals, wraps the warning geometries and creates an
 * ActivityLocator tuned from string resources, then registers locatorListener. Each fix accepted
 * in onLocationStored adds a point to trackedRoute, adds to the distance and elevation totals and
 * records an altitude. It then recomputes the state against point and area warnings, posting
 * notifications on transitions and informing the TrackingListener and update handler. NMEA
 * altitude samples are collected on their own, and getTrackedAltitudesArray later uses them to
 * adjust the recorded altitudes.
 */
package com.sylerio.caminossobrarbe.service;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.location.Location;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.sylerio.caminossobrarbe.ActivityLocator;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.StartRouteActivity;
import com.sylerio.gsl_map_lib.Geometry;
import com.sylerio.gsl_map_lib.geometry.Curve;
import com.sylerio.gsl_map_lib.geometry.LineString;
import com.sylerio.gsl_map_lib.geometry.Point;
import com.sylerio.gsl_map_lib.geometry.Polygon;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.ArrayList;
import java.util.List;

public class TrackingService extends Service
{

    /**
     * Returned from onBind so that bound clients can reach this instance through
     * TrackingBinder.getService.
     */
    private final IBinder binder = new TrackingBinder();

    String notificationChannelId;
    /**
     * Points are appended in EPSG:4326 with longitude as X and latitude as Y;
     * trackedCumulativeDistances and trackedAltitudes get exactly one entry per point, so all
     * three stay parallel by index.
     */
    LineString trackedRoute;
    List trackedCumulativeDistances;
    List trackedAltitudes;

    List pointWarnings; //geometrias que detectan proximidad
    List areaWarnings; //geometrías dentro de las cuales se detecta proximidad
    /**
     * Result of the last computeTrackingStatus over pointWarnings; null after releaseResources,
     * which makes getTrackingStatus return -1.
     */
    STATE trackingState;

    ActivityLocator locator;
    TrackingListener listener;

    /**
     * Last accepted fix, used for the repeated-fix check and by evaluateWarningPoint; while null
     * every warning evaluates to OUT.
     */
    Location lastLocation;
    AppUtils.GenericHandler updateHandler;

    List nmeaAltitudes;//altitudes registradas mediante evento Nmea
    List nmeaLocations; //localizaciones en el momento del evento Nmea

    /**
     * Running sum of segment distances in meters.
     */
    double trackedDistance;
    double positiveElevationGain;
    double negativeElevationGain;


    double trackedMaxAltitude;
    double trackedAverageAltitude;
    /**
     * Reference altitude for the elevation totals; it moves only when a change exceeds the noise
     * threshold, not on every fix.
     */
    double lastAltitude;

    /**
     * Filled from string resources in onCreate, so they stay null until the service has been
     * created; evaluateWarningPoint unboxes the two alert distances.
     */
    static Double nearMinDistance;
    static Double pointAlertDistance; // distancia para alertar de proximidad a un punto
    static Double areaAlertDistance; // distancia para alertar de proximidad a una linea o un area

    /**
     * Last area-warning result; null until the first computeTrackingStatus, so the first result
     * always counts as a change.
     */
    STATE alertState = null;

    public enum STATE
    {
        OUT, // está fuera del WarningPoint
        NEAR, // está cerca del WarningPoint
        IN // está dentro del WarningPoint
    }


    /**
     * Points give NEAR within pointAlertDistance and never IN. For polygons and curves with
     * areaInvolved, any hit (inside, or within areaAlertDistance of the edge or path) gives NEAR;
     * without it, inside or on the path gives IN and within areaAlertDistance gives NEAR. Other
     * geometry types give OUT.
     */
    private STATE evaluateWarningPoint(WarningPoint warning, boolean areaInvolved){
        // One-element array that Location.distanceBetween fills with the distance in meters.
        float[] distance = new float[1];
        if(lastLocation == null) {
            return STATE.OUT;
        }
        else if (warning.geometry instanceof Point) {
            LatLng warningPosition = ((Point) warning.geometry).getLatLng();
            Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), warningPosition.latitude, warningPosition.longitude, distance);
            // With pointAlertDistance 50, a distance of 49.9 returns NEAR, while 50.1 falls
            // through to OUT.
            if (distance[0] <= pointAlertDistance) {
                return STATE.NEAR;
            }
        } else { //lineas y areas
            LatLng mylocation = new LatLng(lastLocation.getLatitude(),lastLocation.getLongitude());
            List geocoords = warning.geometry.getPoints();
            // Used for areaWarnings; IN is never returned on this branch, so being inside also
            // reports NEAR.
            if(areaInvolved){
                //se esta evaluando un punto dentro de un area
                if (warning.geometry instanceof Polygon){
                    if (PolyUtil.containsLocation(mylocation, geocoords, false)) {
                        return STATE.NEAR;
                    }
                    else if (PolyUtil.isLocationOnEdge(mylocation, geocoords, false, areaAlertDistance)){
                        return STATE.NEAR;
                    }
                }
                else if(warning.geometry instanceof Curve){
                    if (PolyUtil.isLocationOnPath(mylocation, geocoords, false, areaAlertDistance)) {
                        return STATE.NEAR;
                    }
                }
            }
            else { // se evalua si está dentro o cerca de la linea o el area
                if (warning.geometry instanceof Polygon) {
                    if (PolyUtil.containsLocation(mylocation, geocoords, false)) {
                        return STATE.IN;
                    } else if (PolyUtil.isLocationOnEdge(mylocation, geocoords, false, areaAlertDistance)) {
                        return STATE.NEAR;
                    }
                } else if(warning.geometry instanceof Curve){
                    // Without a tolerance argument PolyUtil uses its small default tolerance, so
                    // IN here means practically on the line.
                    if (PolyUtil.isLocationOnPath(mylocation, geocoords, false)) {
                        return STATE.IN;
                    } else if (PolyUtil.isLocationOnPath(mylocation, geocoords, false, areaAlertDistance)) {
                        return STATE.NEAR;
                    }
                }
            }
        }
        return STATE.OUT;
    }

    //hemos registrado puntos en el traking con altura 0 (x falta de funcion getAltitude())
    //aunque usemos el evento Nmea para obtener la altitud correcta, esta puede estar registrada en
    //una posición debido al ruido y/o a las propias diferencias de precisión entre el gps/glonass y EGM96.
    //A fin de mantener la coherencia con la posición correcta, y para poder ampliar vistas sobre el MapView y el Graph
    //efectuaremos una corrección de todas las altitudes.
    // Devuelve la altitud Nmea registrada más próxima al punto del track, o 0 si no hay ninguna a menos de 1 km
    private double getAltitudeCorrection(int trackPointIndex){
        double correction = 0.0;
        int nmeaIndex;

        if(nmeaAltitudes==null || nmeaAltitudes.isEmpty()) //no hay altitud NMEA que pueda usarse
            return 0.0;

        // trackPointIndex must be valid for trackedRoute; getTrackedAltitudesArray passes indices
        // of trackedAltitudes, which is parallel to the route.
        Point trackPoint = (Point)trackedRoute.getComponent(trackPointIndex);
        float [] distance = new float[1];


        //buscamos la altura correcta más próxima al TrackPoint
        nmeaIndex = -1;
        float minDist = -1;

        for (Object ptr : nmeaLocations) { // localizaciones Nmea en el momento de registrar la altitud nmea
            Location nmeaLocation = (Location)ptr;
            // Y is latitude and X is longitude, matching how points are built in onLocationStored.
            Location.distanceBetween(trackPoint.getY(), trackPoint.getX(), nmeaLocation.getLatitude(), nmeaLocation.getLongitude(), distance);
            if (minDist > -1 && distance[0] > minDist) {
                break; //el punto más próximo es el anterior
            }
            minDist = distance[0];
            nmeaIndex++;
        }

        // descartamos la localización nmea si la más próxima está lejos (+1.0 km)
        if(nmeaIndex != -1 && minDist < 1000){
            correction = ((Double) nmeaAltitudes.get(nmeaIndex)).doubleValue();
        }
        return correction;
    }


    /**
     * Every alert uses notification id 2, so a new alert replaces the previous one and stays
     * separate from the foreground notification with id 1.
     */
    private void showAlertNotification(String title, String text, int color){
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, notificationChannelId)
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setColor(color)
                .setContentTitle(title)
                .setContentText(text)
                .setAutoCancel(true);
        //create the intent that will be fired when notification is pressed (from notification manager)
        Intent intent = new Intent(this,StartRouteActivity.class);
        // Built like a launcher intent; NEW_TASK is needed because the activity is started from a
        // service context.
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent;
        // FLAG_IMMUTABLE exists from API 23, and newer platforms require a mutability flag on
        // pending intents.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        notificationBuilder.setContentIntent(pendingIntent);
        Notification notification = notificationBuilder.build();
        // Adds the default sound and vibration to the built notification.
        notification.defaults |= Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (notificationManager != null)
            notificationManager.notify(2, notification);
    }


    /**
     * Only onNmeaPosition and onLocationStored do work; shouldNotifyLost returns true and the
     * other callbacks are empty.
     */
    private ActivityLocator.LocatorListener locatorListener = new ActivityLocator.LocatorListener() {

        @Override
        public void onBeforeLocationSet(Location location) {

        }

        @Override
        public void onLocationSet(Location location) {

        }

        @Override
        public boolean shouldNotifyLost() {
            return true;
        }

        @Override
        public void onLocationLost() {

        }

        @Override
        public void onLocationReceived(Location location, boolean better) {

        }

        @Override
        public void onNmeaPosition(double longitude, double latitude, double altitude){
            // Altitudes of -1 or below are ignored.
            if(altitude > -1){
                // Both lists are created and appended together, so index i in one matches index i
                // in the other.
                if(nmeaAltitudes==null){
                    nmeaAltitudes = new ArrayList();
                    nmeaLocations = new ArrayList();
                }
                Double lastNmeaAltitude = null;
                Location lastNmeaLocation;
                float [] distance = new float[1];
                if(!nmeaAltitudes.isEmpty()) {
                    lastNmeaAltitude = (Double) nmeaAltitudes.get(nmeaAltitudes.size() - 1);
                    lastNmeaLocation = (Location) nmeaLocations.get(nmeaLocations.size() - 1);
                    Location.distanceBetween(latitude, longitude, lastNmeaLocation.getLatitude(), lastNmeaLocation.getLongitude(), distance);
                }
                else{
                    // With no history the distance is 0, but the null lastNmeaAltitude still
                    // forces the sample to be stored.
                    distance[0] = 0.0f;
                }
                // solo se registra si cambia la altitud o la localizacion se aleja 1 km o más
                if(lastNmeaAltitude == null || lastNmeaAltitude.doubleValue() != altitude || distance[0] >= 1000.0){
                    nmeaAltitudes.add(Double.valueOf(altitude));
                    // The provider string only labels this Location.
                    Location l = new Location("nma");
                    l.setLongitude(longitude);
                    l.setLatitude(latitude);
                    nmeaLocations.add(l);
                }
            }
        }

        @Override
        public void onDialogPositive(int dialogId) {

        }

        @Override
        public void onDialogNegative(int dialogId) {

        }

        @Override
        public void onProviderUnavailable(String provider) {

        }


        // Turns one stored fix into a route point with distance, altitude and elevation totals,
        // then refreshes the warning state and notifies the listener and handler.
        @Override
        public void onLocationStored(Location realLocation) {

            if(trackedRoute == null){ // all references were freed while processing locator
                return;
            }

            // The fix is used only if an averaged NMEA location exists, the locator is not
            // listening to NMEA, or the fix has a nonzero altitude; otherwise it is dropped
            // entirely.
            Location averageLocation = null;
            try {
                // Any exception from the locator is swallowed and leaves averageLocation null.
                averageLocation = locator.getAverageNMEALocation();
            } catch (Exception e) {}

            // haya o no eventos NMEA el evento previo a la ubicación debería proporcionar la altura

            if((averageLocation != null ||
                    !locator.isNmeaListening() || // no hay eventos NMEA así que es genuino
                    realLocation.getAltitude() != 0.0d) ){ //la ubicación es verdadera no se ha guardado por inestabilidad

                // Exact equality on latitude, longitude and altitude skips only an identical
                // repeat; any tiny change is recorded as a new point.
                if(lastLocation != null){
                    //compruebe si el usuario se ha movido desde la última vez
                    if(realLocation.getLatitude() == lastLocation.getLatitude() &&
                            realLocation.getLongitude() == lastLocation.getLongitude() &&
                            realLocation.getAltitude() == lastLocation.getAltitude()){
                        return; //el usuario o no se ha movido o no ha habido mejoras en el trackeo
                    }
                }

                // Set before computeTrackingStatus so that the warnings are evaluated at the new
                // position.
                lastLocation = realLocation;
                Double altitude = 0.0;
                if(lastLocation.hasAltitude()){
                    altitude = lastLocation.getAltitude();
                }
                else if(trackedRoute.getNumComponents() > 0){ //el dispositivo es incapaz de proporcionar altitud, usa la del último punto registrado.
                    // The fallback is the last stored value, which is the reference altitude
                    // rather than a raw reading.
                    altitude = (Double)trackedAltitudes.get(trackedAltitudes.size()-1);
                }

                Point trackPoint = new Point(lastLocation.getLongitude(),lastLocation.getLatitude(),"EPSG:4326");
                trackedRoute.addComponent(trackPoint);
                trackedRoute.getBounds(); //updates bounds
                int numTrackPointRegistered = trackedRoute.getNumComponents();
                Double distance;

                // Applied after the fallback, so an averaged NMEA altitude wins over the device
                // altitude, but only within getMaxLocationAccuracy meters of the new point.
                if(averageLocation != null){
                    float [] nmeaDistance = new float[1];
                    Location.distanceBetween(averageLocation.getLatitude(), averageLocation.getLongitude(), trackPoint.getY(), trackPoint.getX(), nmeaDistance);
                    if(nmeaDistance[0] <= locator.getMaxLocationAccuracy()){
                        altitude = averageLocation.getAltitude();
                    }
                }

                // With lastAltitude 800 and a new altitude 803, a threshold below 3 adds 3 to the
                // positive gain and moves the reference to 803. A threshold of 3 or more leaves
                // both unchanged, so a slow climb is counted in one step once it exceeds the
                // threshold.
                if(numTrackPointRegistered>=2){
                    Point previousPoint = (Point)trackedRoute.getComponent(numTrackPointRegistered-2);
                    distance = AppUtils.distanceBetween(previousPoint,trackPoint);

                    trackedDistance += distance; // it's in meters
                    // Stored rounded to whole meters, while trackedDistance keeps full precision.
                    trackedCumulativeDistances.add(AppUtils.roundDoubleToDecimals(trackedDistance,0));

                    // A zero altitude is treated as missing and changes neither the totals nor the
                    // reference.
                    if (altitude != 0.0d) {
                        double elevation_delta = Math.abs(lastAltitude - altitude);
                        if (elevation_delta > ActivityLocator.defaultScale) { //eliminamos el ruido
                            if (lastAltitude < altitude) { // subida
                                positiveElevationGain += elevation_delta;
                            } else { // bajada
                                negativeElevationGain += elevation_delta;
                            }
                            lastAltitude = altitude;
                        }
                    }
                }
                else{
                    // The first point starts at distance 0, and its altitude, even 0, seeds the
                    // reference.
                    trackedCumulativeDistances.add(Double.valueOf(0.0));
                    lastAltitude = altitude;
                }

                // Uses the reference altitude, so spikes within the threshold never raise the
                // maximum.
                trackedMaxAltitude = Math.max(trackedMaxAltitude, lastAltitude);

                // Stores the reference altitude, so the profile is stepwise: changes within the
                // threshold repeat the previous value.
                trackedAltitudes.add(lastAltitude);

                // computeTrackingStatus compares against the old trackingState before this
                // assignment replaces it, which is what lets it detect transitions.
                trackingState = computeTrackingStatus();

                // The status is sent as an ordinal: OUT 0, NEAR 1, IN 2.
                if(listener != null && listener.isListening()){
                    listener.onStatusChanged(trackingState.ordinal());
                    listener.onDistanceChanged(trackedDistance);
                }

                // Called with null after every accepted point.
                if(updateHandler != null){
                    updateHandler.onHandle(null);
                }
            }

        }

    };

    /**
     * Compares incoming geometries with the stored ones by size, then by equals in order, so
     * reordering counts as a change; null versus any list also counts as a change.
     */
    public boolean warningPointsChanged(List points, List areas){
        boolean diff = false;
        if((points == null && pointWarnings != null)
                || (points != null && pointWarnings == null)
                || (points != null && points.size() != pointWarnings.size())
                || (areas == null && areaWarnings != null)
                || (areas != null && areaWarnings == null)
                || (areas != null && areas.size() != areaWarnings.size())){
            diff = true;
        }
        else  if(pointWarnings != null) {
            for (int i=0; i<pointWarnings.size(); i++) {
                if (!((WarningPoint) pointWarnings.get(i)).geometry.equals( points.get(i)) ){
                        diff = true;
                        break;
                }
            }
        }
        // Reached only when the sizes and null states already match, so areas is non-null and the
        // same length here.
        if(!diff){
            if( areaWarnings != null){
                for (int i=0; i<areaWarnings.size(); i++) {
                    if(!((WarningPoint)areaWarnings.get(i)).geometry.equals( areas.get(i))){
                        diff = true;
                        break;
                    }
                }
            }
        }
        return diff;
    }

    /**
     * An IN point warning ends the scan, and NEAR is kept if any warning is near. The first area
     * hit ends the area scan. The area alert fires only on a change to a non-OUT result. Point
     * notifications fire on a change to IN or on OUT to NEAR, so IN to NEAR or NEAR to OUT stays
     * silent. Example: from NEAR to IN posts the red danger notification.
     */
    public STATE computeTrackingStatus(){
        STATE pointState;
        STATE alarmableState;
        STATE tState = STATE.OUT;
        if(pointWarnings!=null) {
            for (Object o : pointWarnings) {
                WarningPoint warning = (WarningPoint) o;
                pointState = evaluateWarningPoint(warning,false);
                if (pointState == STATE.IN) {
                    tState = STATE.IN;
                    break;
                } else if (pointState == STATE.NEAR) {
                    tState = STATE.NEAR;
                }
            }
        }

        alarmableState = STATE.OUT;

        if(areaWarnings!=null) {
            for(Object o : areaWarnings){
                WarningPoint warning = (WarningPoint)o;
                pointState = evaluateWarningPoint(warning,true);
                if (pointState == STATE.IN || pointState == STATE.NEAR) {
                    alarmableState = pointState;
                    break;
                }
            }
        }

        if(alertState != alarmableState){
            alertState = alarmableState;
            if(alertState != STATE.OUT){
                ((Application)getApplicationContext()).showTrackingAlert();
                showAlertNotification(getString(R.string.notification_alert_title),getString(R.string.notification_alert_msg),Color.rgb(255,140,0));
            }
        }

        if(trackingState != tState){
            if (tState == STATE.IN) {
                showAlertNotification(getString(R.string.notification_danger_title),getString(R.string.notification_danger_in_msg), Color.RED);
            }
            else if(trackingState == STATE.OUT && tState == STATE.NEAR){
                showAlertNotification(getString(R.string.notification_danger_title),getString(R.string.notification_danger_near_msg), Color.rgb(255,140,0));
            }
        }

        return tState;

    }

    /**
     * Warning geometries are wrapped with state OUT, and a new locator replaces any previous one,
     * with its listener registered last.
     */
    public void startTracking(Activity mActivity, int requestCode, List warningPoints, List warningAreas, Long minDistancePointPopup, TrackingListener listener){

        // Clears the totals and NMEA samples, so data from a previous run does not carry over.
        resetTrackingData();

        trackedRoute = new LineString("EPSG:4326");
        pointWarnings = new ArrayList();
        if(warningPoints!=null){
            for(Object o : warningPoints){
                Geometry geometry = (Geometry)o;
                pointWarnings.add(new WarningPoint(geometry,STATE.OUT));
            }
        }
        areaWarnings = new ArrayList();
        if(warningAreas!=null){
            for(Object o : warningAreas){
                Geometry geometry = (Geometry)o;
                areaWarnings.add(new WarningPoint(geometry,STATE.OUT));
            }
        }
        trackingState = STATE.OUT;

        this.locator = new ActivityLocator(mActivity, false, requestCode);
        this.listener = listener;

        /**
         * Minimum time interval between location updates, in milliseconds.
         */
        final long minTime = Long.valueOf(getString(R.string.config_locationTrackMinimumTimeInterval))*1000;
        // Resource values are multiplied by 1000 before being passed to the locator;
        // Integer.valueOf and Long.valueOf throw NumberFormatException on a non-numeric resource.
        locator.setMinUpdateTime(minTime);
        final int newerInterval = Integer.valueOf(getString(R.string.config_locationNewerInterval)) * 1000;
        locator.setLocationNewerInterval(newerInterval);
        final int olderInterval = Integer.valueOf(getString(R.string.config_locationOlderInterval)) * 1000;
        locator.setLocationOlderInterval(olderInterval);
        final int lastKnownLocationAgeForTrackingInSeconds = Integer.valueOf(getString(R.string.config_maxLastKnownLocationAgeForTracking)) * 1000;
        locator.setMaxLastKnownLocationAge(lastKnownLocationAgeForTrackingInSeconds);
        locator.setUseValidLocationsOnly(true);

        // Meters; onLocationStored also uses this limit to decide whether an averaged NMEA
        // altitude applies.
        final int maxAccuracyInMeters = Integer.valueOf(getString(R.string.config_maxLocationAccuracy_precise));
        locator.setMaxLocationAccuracy(maxAccuracyInMeters);

        locator.setLocatorListener(locatorListener);

    }


    /**
     * With trackedRoute null, later locator callbacks return early; the altitude and distance
     * lists are kept, so the summaries stay readable.
     */
    public void releaseResources(){
        trackedRoute = null;
        locator = null;
        if(pointWarnings!=null){
            pointWarnings.clear();
        }
        pointWarnings = null;
        if(areaWarnings!=null){
            areaWarnings.clear();
        }
        areaWarnings = null;
        trackingState = null;
        listener = null;
        if(nmeaAltitudes != null)
            nmeaAltitudes.clear();
        nmeaAltitudes =null;
        if(nmeaLocations != null)
            nmeaLocations.clear();
        nmeaLocations=null;
    }

    /**
     * Returns null for a null list; every element must be a Double, or toArray throws
     * ArrayStoreException.
     */
    public Double[] toDoubleArray(List list)
    {
        Double[] doubleArray = null;
        if(list!=null) {
            doubleArray = new Double[list.size()];
            list.toArray(doubleArray);
        }
        return doubleArray;
    }

    /**
     * Values are floored, not rounded: 12.7 gives 12 and -0.5 gives -1; elements must be Double.
     */
    public Integer[] toIntegerArray(List list)
    {
        Integer[] integerArray = null;
        if(list!=null) {
            integerArray = new Integer[list.size()];
            for(int i=0;i<list.size();i++){
                Double d = (Double)list.get(i);
                integerArray[i] = (int)Math.floor(d);
            }
        }
        return integerArray;
    }

    public void clearUpdateHandler(){
        updateHandler = null;
    }

    /**
     * The same list instances are reused, so references already handed out through the getters see
     * the clear; lastAltitude, alertState and trackingState are left unchanged.
     */
    public void resetTrackingData(){

        trackedDistance = 0.0;
        trackedRoute = null;
        positiveElevationGain = 0.0;
        negativeElevationGain = 0.0;
        trackedMaxAltitude = 0;
        trackedAverageAltitude = 0;
        if(trackedCumulativeDistances == null) {
            trackedCumulativeDistances = new ArrayList();
        }
        else{
            trackedCumulativeDistances.clear();
        }
        if(trackedAltitudes == null){
            trackedAltitudes = new ArrayList();
        }
        else{
            trackedAltitudes.clear();
        }
        if(nmeaAltitudes == null){
            nmeaAltitudes = new ArrayList();
        }
        else{
            nmeaAltitudes.clear();
        }
        if(nmeaLocations == null){
            nmeaLocations = new ArrayList();
        }
        else{
            nmeaLocations.clear();
        }
        lastLocation = null;
    }

    public void setUpdateHandler(AppUtils.GenericHandler updateHandler) {
        this.updateHandler = updateHandler;
    }

    public void pauseTracking(){
        if(locator != null) {
            locator.resume();
        }
    }

    public void stopTracking()
    {
        stopLocator();
    }

    /**
     * Tells the locator to stop locating; stopTracking delegates here.
     */
    public void stopLocator(){
        if(locator != null) {
            locator.locate(false);
        }
    }

    /**
     * Pauses the locator and cancels every notification this app has posted.
     */
    public void stopTrackingAndNotifications()
    {
        if(locator != null) {
            locator.pause();
        }
        NotificationManager notifier = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notifier.cancelAll();
    }

    /**
     * Returns the negation of isGpsDisabled, and false when no locator exists.
     */
    public boolean isLocatorStopped(){
        if(locator!=null){
            return !locator.isGpsDisabled();
        }
        return false;
    }

    /**
     * Both lists must be non-null because they are iterated directly; the state is recomputed at
     * once, which can post notifications.
     */
    public void setWarningPoints(List warningPoints, List warningAreas){
        if(pointWarnings!=null){
            pointWarnings.clear();
        }
        else{
            pointWarnings = new ArrayList();
        }
        for(Object o : warningPoints){
            Geometry geometry = (Geometry)o;
            pointWarnings.add(new WarningPoint(geometry,STATE.OUT));
        }
        if(areaWarnings != null){
            areaWarnings.clear();
        }
        else{
            areaWarnings = new ArrayList();
        }
        for(Object o : warningAreas){
            Geometry geometry = (Geometry)o;
            areaWarnings.add(new WarningPoint(geometry,STATE.OUT));
        }
        trackingState = computeTrackingStatus();
    }

    /**
     * -1 means there is no tracking state.
     */
    public int getTrackingStatus(){
        return trackingState != null?trackingState.ordinal():-1;
    }

    public boolean getAlertTrackingStatusActive(){
        return alertState != null && alertState != STATE.OUT;
    }

    public List<Double> getTrackedAltitudes()
    {
        return trackedAltitudes;
    }

    /**
     * Corrections are written back into trackedAltitudes, so each call subtracts them again from
     * the values already adjusted.
     */
    public Double[] getTrackedAltitudesArray(){
        trackedAverageAltitude = 0.0;
        int s = trackedAltitudes.size();
        double cor = 0.0;
        for(int i=0;i<s;i++){
            cor = getAltitudeCorrection(i);
            double v = (Double)trackedAltitudes.get(i) - cor;
            trackedAltitudes.set(i,v);
            trackedAverageAltitude+=v;
        }
        // Only the correction of the last point (0 for an empty list) is applied to the maximum.
        trackedMaxAltitude-=cor;
        // For adjusted altitudes 800 and 810 the average is 805; an empty list gives 0.
        trackedAverageAltitude = trackedAltitudes.size()>0?(trackedAverageAltitude/trackedAltitudes.size()):0;
        return this.toDoubleArray(trackedAltitudes);
    }

    public double getTrackedAverageAltitude()
    {
        return trackedAverageAltitude;
    }
    public List<Double> getTrackedCumulativeDistance()
    {
        return trackedCumulativeDistances;
    }
    public Integer[] getTrackedCumulativeDistanceArray()
    {
        return this.toIntegerArray(trackedCumulativeDistances);
    }
    public double getTrackedDistance()
    {
        return trackedDistance;
    }
    public double getTrackedMaxAltitude()
    {
        return trackedMaxAltitude;
    }
    public double getTrackedNegativeElevationGain()
    {
        return negativeElevationGain;
    }
    public double getTrackedPositiveElevationGain()
    {
        return positiveElevationGain;
    }
    public LineString getTrackedRoute()
    {
        return trackedRoute;
    }

    /**
     * Double.parseDouble throws if a resource is not numeric; the notification channel id comes
     * from Application.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        nearMinDistance = Double.parseDouble(getString(R.string.config_event_near_min_distance));
        pointAlertDistance = Double.parseDouble(getString(R.string.config_event_point_alert_near_min_distance));
        areaAlertDistance = Double.parseDouble(getString(R.string.config_event_alert_near_min_distance));
        notificationChannelId = ((Application)getApplication()).getNotificationChannelId();
    }

    /**
     * Binding is refused (null) when the intent is null, has no activity class extra, or names an
     * unknown class. Otherwise each bind builds the notification again and moves the service to
     * the foreground with id 1, declaring the location type from API 29.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if(intent == null)
            return null;
        String activityClassName = intent.getStringExtra("activity_class");
        if(TextUtils.isEmpty(activityClassName)) {
            return null;
        }
        String notificationTitle = intent.getStringExtra("notification_title");
        String notificationText = intent.getStringExtra("notification_message");
        PendingIntent pendingIntent;
        Intent notificationIntent;
        try {
            notificationIntent = new Intent(this, Class.forName(activityClassName));
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }

        // SINGLE_TOP reuses the activity if it is already on top instead of creating another.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);
        }
        else {
            pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        }

        NotificationCompat.Builder  notificationBuilder = new NotificationCompat.Builder(this,notificationChannelId)
                .setSmallIcon(R.drawable.ic_stat_track)
                .setContentTitle(notificationTitle)
                .setContentText(notificationText)
                .setContentIntent(pendingIntent);

        Notification notification = notificationBuilder.build();

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            startForeground(1,notification,ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        }
        else{
            startForeground(1,notification);
        }

        return binder;
    }

    /**
     * Logs and defers to Service, whose default returns false, so onRebind is not requested.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("TrackingService", "onUnbind()");
        return super.onUnbind(intent);
    }

    /**
     * Pauses the locator and cancels notifications first, then clears and nulls every collection;
     * the getters return null afterwards.
     */
    @Override
    public void onDestroy() {
        stopTrackingAndNotifications();
        // This re-creates the NMEA lists, which the steps below clear and null again.
        resetTrackingData();
        trackedCumulativeDistances = null;
        trackedAltitudes = null;

        //clear mem resources
        if(pointWarnings!=null){
            pointWarnings.clear();
        }
        pointWarnings = null;
        if(areaWarnings!=null){
            areaWarnings.clear();
        }
        areaWarnings = null;
        if(nmeaAltitudes != null)
            nmeaAltitudes.clear();
        nmeaAltitudes =null;
        if(nmeaLocations != null)
            nmeaLocations.clear();
        nmeaLocations=null;
        updateHandler = null;

        super.onDestroy();

    }

    /**
     * Callbacks are delivered only while isListening returns true; status carries the STATE
     * ordinal.
     */
    public interface TrackingListener {
        boolean isListening();
        void onDistanceChanged(double distance);
        void onStatusChanged(int status);
    }

    /**
     * Hands bound clients the enclosing service instance.
     */
    public class TrackingBinder extends Binder
    {
        public TrackingService getService()
        {
            return TrackingService.this;
        }
    }

    /**
     * Pairs a warning geometry with a state; the geometry is what evaluateWarningPoint tests and
     * warningPointsChanged compares by equals.
     */
    public static class WarningPoint{
        Geometry geometry; //puede ser punto, linea o area
        STATE state;

        public WarningPoint(Geometry geometry, STATE state){
            this.geometry = geometry;
            this.state = state;
        }
    }

}
