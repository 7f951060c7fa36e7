/*
 * Models a recorded track: geometry, route link, elevation and speed figures, per-point altitude,
 * distance and activity arrays, a date and a status. The arrays and the date travel through JSON
 * as arrays and an ISO string. The JSON setters convert them via ApiUtils into flat
 * TableField-annotated strings or a Date. The JSON getters prefer those flat values, converted
 * back, over the raw arrays or string. The route arrives as an object, but only its id is kept, in
 * routeId.
 */
package com.sylerio.caminossobrarbe.api.model.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.sylerio.caminossobrarbe.api.ApiUtils;
import com.rennera.ada.annotations.TableField;

import java.text.DateFormat;
import java.util.Date;
import java.util.TimeZone;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Track extends EntityBase {

    public static final String FIELD_USER = "createdBy";
    public static final String FIELD_DATE = "date";
    public static final String FIELD_TRACK_STATUS = "trackStatus";
    public static final String FIELD_ROUTE_ID = "routeId";
    public static final String ALTITUDES_FIELD = "altitudeList";
    public static final String ACCUMULATED_DISTANCES_FIELD = "accumulatedDistanceList";
    public static final String ACTIVITY_FIELD = "activityList";

    @TableField(datatype = 7, name = "name")
    public String name;
    @TableField(datatype = 7)
    public String geometry;

    public Route route;
    @JsonIgnore
    @TableField(datatype = 3, name = FIELD_ROUTE_ID)
    public Long routeId;

    /**
     * These figures default to zero rather than null, so a track read without them still reports
     * 0.
     */
    @TableField(datatype = 4)
    public Double positiveElevationGain = 0d;
    @TableField(datatype = 4)
    public Double negativeElevationGain = 0d;
    @TableField(datatype = 4)
    public Double maxAltitude = 0d;
    @TableField(datatype = 4)
    public Double averageAltitude = 0d;
    @TableField(datatype = 4)
    public Double averageSpeed = 0d;
    @TableField(datatype = 4)
    public Double speedRate = 0d;
    @JsonIgnore
    @TableField(datatype = 7, name = ALTITUDES_FIELD)
    public String altitudeList;
    @JsonIgnore
    @TableField(datatype = 7, name = ACCUMULATED_DISTANCES_FIELD)
    public String accumulatedDistanceList;
    @JsonIgnore
    @TableField(datatype = 7, name = ACTIVITY_FIELD)
    public String activityList;

    /**
     * Raw arrays as received. The getters below return them only while the matching flat string is
     * null.
     */
    public Double[] altitudes;
    public Integer[] accumulatedDistances;
    public Integer[] activityIds;

    @TableField(datatype = 5)
    public Float distance;
    @TableField(datatype = 3)
    public Long time;

    /**
     * Parsed from the JSON date string by setJSONDate. When present, it takes priority over date
     * in getJSONDate.
     */
    @JsonIgnore
    @TableField(datatype = 14, name = FIELD_DATE)
    public Date trackDate;
    public String date;

    @JsonProperty(FIELD_USER)
    @TableField(datatype = 7, name = FIELD_USER)
    public String user;

    /**
     * Stored as the enum ordinal, so FINALIZED is 0 and STARTED is 1. New tracks default to
     * FINALIZED.
     */
    @JsonIgnore
    @TableField(datatype = 2, name = FIELD_TRACK_STATUS)
    public int trackStatus = TRACK_STATUS.FINALIZED.ordinal();

    public Track() {
    }

    @JsonIgnore
    public static String getLastModifiedEntityName() {
        return Track.class.getSimpleName();
    }

    /**
     * Because the flat string wins, a non-null accumulatedDistanceList is parsed again on every
     * call, and a new array is returned instead of accumulatedDistances.
     */
    @JsonGetter("accumulatedDistances")
    public Integer[] getJSONAccumulatedDistances() {
        return accumulatedDistanceList != null ? ApiUtils.parseIntegers(accumulatedDistanceList) : accumulatedDistances;
    }

    @JsonGetter("activityIds")
    public Integer[] getJSONActivityIds() {
        return activityList != null ? ApiUtils.parseIntegers(activityList) : activityIds;
    }

    @JsonGetter("altitudes")
    public Double[] getJSONAltitudes() {
        return altitudeList != null ? ApiUtils.parseDoubles(altitudeList) : altitudes;
    }

    /**
     * Falls back to the raw date string only when trackDate is null. Otherwise the output is
     * reformatted from the parsed Date, so its text may differ from what was received.
     */
    @JsonGetter("date")
    public String getJSONDate() {
        String fDate = date;
        if (trackDate != null) {
            DateFormat format = ApiUtils.isoUtcFormat;
            // This sets the time zone on the object held in ApiUtils.isoUtcFormat itself, so it
            // stays GMT for any later use of that object.
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            fDate = format.format(trackDate);
        }
        return fDate;
    }

    @JsonSetter("accumulatedDistances")
    public void setJSONAccumulatedDistances(Integer[] distances) {
        accumulatedDistances = distances;
        if (accumulatedDistances != null) {
            accumulatedDistanceList = ApiUtils.joinIntegers(accumulatedDistances);
        }
    }

    @JsonSetter("activityIds")
    public void setJSONActivityIds(Integer[] activity) {
        activityIds = activity;
        if (activityIds != null) {
            activityList = ApiUtils.joinIntegers(activityIds);
        }
    }

    @JsonSetter("altitudes")
    public void setJSONAltitudes(Double[] alt) {
        altitudes = alt;
        if (altitudes != null) {
            altitudeList = ApiUtils.joinDoubles(altitudes);
        }
    }

    /**
     * A null string leaves trackDate as it was instead of clearing it.
     */
    @JsonSetter("date")
    public void setJSONDate(String srtDate) {
        date = srtDate;
        if (date != null) {
            trackDate = ApiUtils.parseIsoUtcDate(date);
        }
    }

    /**
     * Only the id is kept; the route field is not assigned here. A null route leaves routeId
     * unchanged.
     */
    @JsonSetter("route")
    public void setJSONRoute(Route jSONRoute) {
        if (jSONRoute != null) {
            routeId = jSONRoute.id;
        }
    }

    public enum TrackActivityEnum {
        MTB, MTB_ENDURO, MTB_BEGINNER, MTB_SPECIAL, BIKE, TRAIL_RUNNING, FAMILY_HIKING, HIKING,
        MYCOLOGY, GEO_ROUTES_ON_FOOT, GEO_ROUTES_MTB, MTB_EBIKE, MTB_RALLY, MTB_GRAVEL, NORDIC_WALKING,
        MONUMENTAL_TREES
    }

    /**
     * Order matters because trackStatus stores the ordinal: reordering these constants would
     * change the meaning of stored values.
     */
    public enum TRACK_STATUS {FINALIZED, STARTED}
}
