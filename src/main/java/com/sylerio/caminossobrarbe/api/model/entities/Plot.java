/*
 * Models a land plot with an optional hunting preserve and translated hunting conditions. JSON
 * carries both as nested objects, and the setters copy them into flat, TableField-annotated fields
 * that JSON ignores. The getters rebuild nested objects from those flat fields when the nested one
 * is absent. getLocalHuntingConditions reads the flat field matching the default locale's
 * language.
 */
package com.sylerio.caminossobrarbe.api.model.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.rennera.ada.annotations.TableField;

import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Plot extends EntityBase implements Comparable<Plot> {

    public static final String ACTIVE_FIELD = "active";

    @TableField(datatype = 7, name = "name")
    public String name;
    @TableField(datatype = 7)
    public String geometry;

    /**
     * Defaults to true, so a plot read from JSON without an active property stays active.
     */
    @TableField(datatype = 1, name = ACTIVE_FIELD)
    public Boolean active = true;

    @JsonIgnore
    @TableField(datatype = 3, name = "huntingPreserveId")
    public Long huntingPreserveId;
    @JsonIgnore
    @TableField(datatype = 7, name = "huntingPreserveName")
    public String huntingPreserveName;
    public HuntingPreserveData huntingPreserve;

    public Translation huntingConditions;
    @JsonIgnore
    @TableField(datatype = 7)
    public String huntingConditionsEs;
    @JsonIgnore
    @TableField(datatype = 7)
    public String huntingConditionsEn;
    @JsonIgnore
    @TableField(datatype = 7)
    public String huntingConditionsFr;

    public Plot() {
    }


    /**
     * Orders by name with String.compareTo, which is case-sensitive. A null name on either side
     * throws NullPointerException.
     */
    @Override
    public int compareTo(Plot plot) {
        return name.compareTo(plot.name);
    }

    @JsonIgnore
    public static String getLastModifiedEntityName() {
        return Plot.class.getSimpleName();
    }


    /**
     * Built from the flat fields on the first call and then stored in huntingConditions. After
     * that, later changes to huntingConditionsEn, huntingConditionsEs or huntingConditionsFr no
     * longer show in this object's JSON output.
     */
    @JsonGetter("huntingConditions")
    public Translation getJSONHuntingConditions() {
        if (huntingConditions == null) {
            huntingConditions = new Translation();
            huntingConditions.en = huntingConditionsEn;
            huntingConditions.es = huntingConditionsEs;
            huntingConditions.fr = huntingConditionsFr;
        }
        return huntingConditions;
    }

    /**
     * Unlike the conditions getter, this does not cache. It returns the stored nested object if
     * there is one, otherwise a fresh one built from the flat id and name, or null when both flat
     * values are null.
     */
    @JsonGetter("huntingPreserve")
    public HuntingPreserveData getJSONHuntingPreserve() {
        HuntingPreserveData preserve = huntingPreserve;
        if (preserve == null && (huntingPreserveId != null || huntingPreserveName != null)) {
            preserve = new HuntingPreserveData();
            if (huntingPreserveId != null) {
                preserve.id = huntingPreserveId;
            }
            if (huntingPreserveName != null) {
                preserve.name = huntingPreserveName;
            }
        }
        return preserve;
    }


    /**
     * English and French locales get their own field; any other language, Spanish included, reads
     * huntingConditionsEs. No fallback is applied when the chosen field is null.
     */
    @JsonIgnore
    public String getLocalHuntingConditions() {
        String result;
        String lang = Locale.getDefault().getLanguage();
        if (lang.equals(Locale.ENGLISH.getLanguage())) {
            result = huntingConditionsEn;
        } else if (lang.equals(Locale.FRENCH.getLanguage())) {
            result = huntingConditionsFr;
        } else {
            result = huntingConditionsEs;
        }
        return result;
    }

    /**
     * Copies all three languages as given, nulls included, unlike the POI setters, which skip null
     * entries. A null Translation leaves the flat fields untouched.
     */
    @JsonSetter("huntingConditions")
    public void setJSONHuntingConditions(Translation tHuntingConditions) {
        huntingConditions = tHuntingConditions;
        if (huntingConditions != null) {
            huntingConditionsEn = huntingConditions.en;
            huntingConditionsEs = huntingConditions.es;
            huntingConditionsFr = huntingConditions.fr;
        }
    }

    @JsonSetter("huntingPreserve")
    public void setJSONHuntingPreserve(HuntingPreserveData preserve) {
        huntingPreserve = preserve;
        if (huntingPreserve != null) {
            huntingPreserveId = huntingPreserve.id;
            huntingPreserveName = huntingPreserve.name;
        }
    }

    @Override
    public String toString() {
        return name;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class HuntingPreserveData {
        public Long id;
        public String name;

        public HuntingPreserveData() {
        }
    }

}
