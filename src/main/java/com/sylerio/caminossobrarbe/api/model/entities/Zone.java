/*
 * Describes a zone by numeric code, name and a routes string, mapped to JSON by Jackson and to
 * stored fields by TableField. The static helpers build a Zone from a code and an id by looking up
 * the display name in the zone_filter_values string array of the Android resources. User turns
 * ZoneEnum ordinals into zone codes and uses NO_VALUE to mark an unset zone.
 */
package com.sylerio.caminossobrarbe.api.model.entities;

import android.content.Context;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.sylerio.caminossobrarbe.R;
import com.rennera.ada.annotations.TableField;

/**
 * Entity of zones.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Zone extends EntityBase {

    public static final String ZONE_GROUP = "Zones";

    public static final String FIELD_NAME = "name";
    public static final String FIELD_CODE = "code";

    /**
     * Marker for "no zone", used as the default zone code in User.
     */
    public static final int NO_VALUE = -1;

    /**
     * User computes zone codes from these ordinals, so reordering or inserting constants changes
     * those codes.
     */
    public enum ZoneEnum {
        ZONA_CENTRO,
        ZONA_RIO_ARA,
        ZONA_RIO_CINCA,
        ZONA_VALLE_CHISTAU,
        ZONA_GUARA,
        ZONA_DE_LA_FUEVA,
        ZONA_VALLE_DE_BIELSA,
        ZONA_SIERRA_DE_ARBE,
        ZONA_GUARA_SOMONTANO,
        ZONA_RIBAGORZA,
        ZONA_SERRABLO,
        ZONA_JACETANIA,
        ZONA_PYRENEES2VALLES,
        ZONA_RIGLOS,
        ZONA_RIBAGORZA_2
    }

    // Used by Jackson mapping
    public static final String FIELD_ROUTES = "routes";

    @JsonIgnore
    @TableField(name = FIELD_NAME, datatype = 7)
    public String name;

    @JsonIgnore
    @TableField(name = FIELD_CODE, datatype = 2)
    public Integer code;

    // Used by Jackson mapping
    @JsonIgnore
    @TableField(name = FIELD_ROUTES, datatype = 7)
    public String routes;

    /**
     * Get the entity name.
     *
     * @return Entity name
     */
    @JsonIgnore
    public static String getLastModifiedEntityName() {
        return Zone.class.getSimpleName();
    }

    @JsonIgnore
    public static Zone getZoneFromCode(Context context, int code, Long id) {
        Zone result = null;
        if (id != null) {
            String zoneName = getZoneNameFromCode(context, code);
            if (zoneName != null) {
                result = new Zone();
                result.id = id;
                result.setCode(code);
                result.setName(zoneName);
            }
        }
        return result;
    }

    @JsonIgnore
    public static String getZoneNameFromCode(Context context, int code) {
        String result = null;
        String[] zoneNameList = context.getResources().
                getStringArray(R.array.zone_filter_values);
        // The array is read one slot ahead of the code: code 0 reads element 1. Valid codes are
        // therefore 0 up to length-2, e.g. 0 to 14 for a 16-element array.
        if (code >= 0 && code < zoneNameList.length-1) {
            result = zoneNameList[code+1];
        }
        return result;
    }

    @JsonGetter(FIELD_CODE)
    public Integer getCode() {
        return code;
    }

    @JsonIgnore
    public String getName() {
        return name;
    }

    @JsonIgnore
    public String getRoutes() {
        return routes;
    }

    @JsonSetter(FIELD_CODE)
    public void setCode(Integer code) {
        this.code = code;
    }

    @JsonSetter(FIELD_NAME)
    public void setName(String name) {
        this.name = name;
    }

    @JsonSetter(FIELD_ROUTES)
    public void setRoutes(String routes) {
        this.routes = routes;
    }

}
