/*
 * Event entity that is both read from and written to JSON with Jackson and stored as table columns
 * through TableField annotations. The JSON setters unpack nested or raw values into flat columns:
 * Translation objects become per-language strings, ISO date strings become Date fields, id arrays
 * become joined lists, and a Zone becomes its code. The JSON getters rebuild the JSON shape from
 * those columns, and they prefer the column values over the raw copies. The locale helpers choose
 * the Es, En or Fr column from Locale.getDefault() and fall back to the other languages when it is
 * empty. The date helpers test a given instant against the affection start and end dates.
 */
package com.sylerio.caminossobrarbe.api.model.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.sylerio.caminossobrarbe.api.ApiUtils;
import com.rennera.ada.annotations.TableField;

import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

@JsonIgnoreProperties(ignoreUnknown=true)
public class Event extends EntityBase {

    /**
     * Column names referenced by TableField annotations below; FIELD_DATE and FIELD_START_DATE
     * equal the names given to the date columns.
     */
    public static final String FIELD_USER = "createdBy";
    public static final String FIELD_DATE = "affectionCreatedDate";
    public static final String FIELD_START_DATE = "affectionStartDate";
    public static final String FIELD_REASON = "denialReason";
    public static final String FIELD_STATUS = "status";
    public final static String FIELD_UPLOAD_PENDING = "upload_pending";
    public final static String FIELD_ZONE_CODE = "zoneCode";

    /**
     * Same spellings as the EventStatusEnum constants; eventStatus holds such a string rather than
     * an enum value.
     */
    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_APPROVED = "APPROVED";
    public static final String STATUS_DENIED = "DENIED";

    /**
     * typeId stores the ordinal of these constants (RACE 0, MUD 7, OTHERS 9, CATTLE 13), so
     * reordering or inserting constants changes what stored and received ids mean.
     */
    public enum EventTypeEnum {
        RACE,
        TEMPORARY_CLOSURE,
        FALLEN_TREE,
        GROWN,
        PROCESIONARIA,
        DISASSEMBLE,
        MISSING_SIGNAGE,
        MUD,
        SNOW,
        OTHERS,
        TREASURE,
        ENVIRONMENTAL,
        THREATENED_SPECIES,
        CATTLE
    }

    public enum EventStatusEnum {
        PENDING,
        APPROVED,
        DENIED
    }

    public static Long NEW_EVENT = -1L;

    @JsonIgnore
    public static String getLastModifiedEntityName() {
        return Event.class.getSimpleName();
    }

    @JsonIgnore
    public static boolean isValidEventType(final Integer eventType) {
        // Accepts only ordinals inside the enum: with 14 constants, 7 passes, while 14, -1 and
        // null are rejected.
        return eventType != null && eventType != -1 && eventType >= 0 && eventType < EventTypeEnum.values().length;
    }

    /**
     * Never appears in JSON; it is kept only in the upload_pending column.
     */
    @JsonIgnore
    @TableField(datatype = 1, name = FIELD_UPLOAD_PENDING)
    public boolean uploadPending = false;

    @JsonIgnore
    @TableField(datatype = 14, name = "affectionCreatedDate")
    public Date affectionCreatedDate;

    @JsonIgnore
    @TableField(datatype = 14, name = "affectionStartDate")
    public Date affectionStartDate;

    @JsonIgnore
    @TableField(datatype = 14, name = "affectionEndDate")
    public Date affectionEndDate;

    // Raw date strings as received from JSON
    public String createdDate;
    public String startDate;
    public String endDate;

    /**
     * Per-language name columns, filled from names by setJSONNames and read back by getJSONNames
     * and the locale helpers.
     */
    @JsonIgnore
    @TableField(datatype = 7)
    public String namesEs;
    @JsonIgnore
    @TableField(datatype = 7)
    public String namesEn;
    @JsonIgnore
    @TableField(datatype = 7)
    public String namesFr;

    /**
     * Translation as received from JSON; it has no TableField, so after loading from the table
     * only the per-language columns are set.
     */
    public Translation names;

    @JsonIgnore
    @TableField(datatype = 7)
    public String descriptionsEs;
    @JsonIgnore
    @TableField(datatype = 7)
    public String descriptionsEn;
    @JsonIgnore
    @TableField(datatype = 7)
    public String descriptionsFr;

    public Translation descriptions;

    @TableField(datatype = 2)
    public Integer typeId;

    @TableField(datatype = 2)
    public Integer statusId;

    @JsonIgnore
    @TableField(datatype = 7)
    public String huntingConditionsEs;
    @JsonIgnore
    @TableField(datatype = 7)
    public String huntingConditionsEn;
    @JsonIgnore
    @TableField(datatype = 7)
    public String huntingConditionsFr;

    public Translation huntingConditions;

    /**
     * Joined form of plotIds written by ApiUtils.joinLongs; getJSONPlotIds parses it back and
     * prefers it to plotIds.
     */
    @JsonIgnore
    @TableField(datatype = 7)
    public String plotsList;

    public Long[] plotIds;

    @JsonIgnore
    @TableField(datatype = 7)
    public String routesList;

    public Long[] routeIds;

    @TableField(datatype = 1)
    public Boolean closesRoute = false;

    @TableField(datatype = 7)
    public String geometry;

    /**
     * Exposed through getJSONImageUrls, which prefers the ", "-joined imagesList column when
     * present.
     */
    public String[] imageUrls;

    @JsonIgnore
    @TableField(datatype = 7)
    public String imagesList;

    /**
     * Stored in the "status" column and exchanged in JSON as "status" through getEventStatus and
     * setEventStatus.
     */
    @JsonIgnore
    @TableField(datatype = 7, name = FIELD_STATUS)
    public String eventStatus;

    @TableField(datatype = 7, name = FIELD_USER)
    public String createdBy;

    @JsonIgnore
    @TableField(datatype = 7)
    public String denialReason;

    @TableField(datatype = 1)
    public Boolean isHunting = false;

    /**
     * -1 marks "no zone"; getZone rebuilds a Zone only for other values.
     */
    @JsonIgnore
    @TableField(datatype = 2, name = FIELD_ZONE_CODE)
    public Integer zoneCode = -1;


    /**
     * Parses the raw string lazily and caches the result, which covers a string assigned directly
     * to the public createdDate field without going through setJSONCreatedDate.
     */
    public Date getAffectionCreatedDate() {
        if (affectionCreatedDate == null) {
            if (createdDate != null) {
                affectionCreatedDate = ApiUtils.parseIsoUtcDate(createdDate);
            }

        }
        return affectionCreatedDate;
    }

    /**
     * Same lazy parse-and-cache as getAffectionCreatedDate, for endDate.
     */
    public Date getAffectionEndDate() {
        if (affectionEndDate == null) {
            if (endDate != null) {
                affectionEndDate = ApiUtils.parseIsoUtcDate(endDate);
            }

        }
        return affectionEndDate;
    }

    /**
     * Same lazy parse-and-cache as getAffectionCreatedDate, for startDate.
     */
    public Date getAffectionStartDate() {
        if (affectionStartDate == null) {
            if (startDate != null) {
                affectionStartDate = ApiUtils.parseIsoUtcDate(startDate);
            }

        }
        return affectionStartDate;
    }

    // Falls back to other languages when the current locale has no text
    @JsonIgnore
    public String getEventDescription() {
        // The fallback order depends on the locale: fr tries Fr, En, Es; en tries En, Es, Fr; any
        // other language tries Es, En, Fr. If every column is null or empty, whatever the local
        // lookup returned is passed back.
        String localizedString = getLocalDescription();
        if (localizedString == null || localizedString.isEmpty()) {
            String language = Locale.getDefault().getLanguage();
            if (!language.equals(Locale.ENGLISH.getLanguage())) {
                if (language.equals(Locale.FRENCH.getLanguage())) {
                    if (descriptionsEn != null && !descriptionsEn.isEmpty()) {
                        localizedString = descriptionsEn;
                    } else if (descriptionsEs != null && !descriptionsEs.isEmpty()) {
                        localizedString = descriptionsEs;
                    }
                } else {
                    if (descriptionsEn != null && !descriptionsEn.isEmpty()) {
                        localizedString = descriptionsEn;
                    } else if (descriptionsFr != null && !descriptionsFr.isEmpty()) {
                        localizedString = descriptionsFr;
                    }
                }
            } else {
                if (descriptionsEs != null && !descriptionsEs.isEmpty()) {
                    localizedString = descriptionsEs;
                } else if (descriptionsFr != null && !descriptionsFr.isEmpty()) {
                    localizedString = descriptionsFr;
                }
            }
        }
        return localizedString;
    }

    @JsonIgnore
    public String getEventHuntingConditions() {
        // Same fallback order as getEventDescription, applied to the hunting-condition columns.
        String localizedString = getLocalHuntingConditions();
        if (localizedString == null || localizedString.isEmpty()) {
            String language = Locale.getDefault().getLanguage();
            if (!language.equals(Locale.ENGLISH.getLanguage())) {
                if (language.equals(Locale.FRENCH.getLanguage())) {
                    if (huntingConditionsEn != null && !huntingConditionsEn.isEmpty()) {
                        localizedString = huntingConditionsEn;
                    } else if (huntingConditionsEs != null && !huntingConditionsEs.isEmpty()) {
                        localizedString = huntingConditionsEs;
                    }
                } else {
                    if (huntingConditionsEn != null && !huntingConditionsEn.isEmpty()) {
                        localizedString = huntingConditionsEn;
                    } else if (huntingConditionsFr != null && !huntingConditionsFr.isEmpty()) {
                        localizedString = huntingConditionsFr;
                    }
                }
            } else {
                if (huntingConditionsEs != null && !huntingConditionsEs.isEmpty()) {
                    localizedString = huntingConditionsEs;
                } else if (huntingConditionsFr != null && !huntingConditionsFr.isEmpty()) {
                    localizedString = huntingConditionsFr;
                }
            }
        }
        return localizedString;
    }

    @JsonIgnore
    public String getEventName() {
        // Same fallback order as getEventDescription, applied to the name columns.
        String localizedString = getLocalName();
        if (localizedString == null || localizedString.isEmpty()) {
            String language = Locale.getDefault().getLanguage();
            if (!language.equals(Locale.ENGLISH.getLanguage())) {
                if (language.equals(Locale.FRENCH.getLanguage())) {
                    if (namesEn != null && !namesEn.isEmpty()) {
                        localizedString = namesEn;
                    } else if (namesEs != null && !namesEs.isEmpty()) {
                        localizedString = namesEs;
                    }
                } else {
                    if (namesEn != null && !namesEn.isEmpty()) {
                        localizedString = namesEn;
                    } else if (namesFr != null && !namesFr.isEmpty()) {
                        localizedString = namesFr;
                    }
                }
            } else {
                if (namesEs != null && !namesEs.isEmpty()) {
                    localizedString = namesEs;
                } else if (namesFr != null && !namesFr.isEmpty()) {
                    localizedString = namesFr;
                }
            }

        }
        return localizedString;
    }

    @JsonGetter("status")
    public String getEventStatus() {
        return eventStatus;
    }

    @JsonGetter("createdDate")
    public String getJSONCreatedDate() {
        return createdDate;
    }

    @JsonGetter("descriptions")
    public Translation getJSONDescriptions() {
        if (descriptionsEn == null && descriptionsEs == null && descriptionsFr == null) {
            return descriptions;
        } else {
            Translation translation = new Translation();
            if (descriptionsEn != null) {
                translation.en = descriptionsEn;
            }
            if (descriptionsEs != null) {
                translation.es = descriptionsEs;
            }
            if (descriptionsFr != null) {
                translation.fr = descriptionsFr;
            }
            return translation;
        }
    }

    @JsonGetter("endDate")
    public String getJSONEndDate() {
        // Formats the parsed Date rather than returning the raw endDate string, so a date set
        // through setAffectionEndDate is serialized too.
        if (affectionEndDate != null) {
            return ApiUtils.isoUtcFormat.format(affectionEndDate);
        } else return null;
    }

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

    @JsonGetter("imageUrls")
    public String[] getJSONImageUrls() {
        if (imagesList != null) {
            // The list is stored joined with ", "
            return imagesList.split(",\\s*");
        } else return imageUrls;
    }

    @JsonGetter("names")
    public Translation getJSONNames() {
        if (namesEn == null && namesEs == null && namesFr == null) {
            return names;
        } else {
            Translation translation = new Translation();
            if (namesEn != null) {
                translation.en = namesEn;
            }
            if (namesEs != null) {
                translation.es = namesEs;
            }
            if (namesFr != null) {
                translation.fr = namesFr;
            }
            return translation;
        }
    }

    @JsonGetter("plotIds")
    public Long[] getJSONPlotIds() {
        if (plotsList != null) {
            return ApiUtils.parseLongs(plotsList);
        } else return plotIds;
    }

    @JsonGetter("routeIds")
    public Long[] getJSONRouteIds() {
        // Unlike getJSONPlotIds, never returns null: with neither a list nor an array, JSON gets
        // an empty array.
        if (routesList != null) {
            return ApiUtils.parseLongs(routesList);
        } else if (routeIds != null) {
            return routeIds;
        } else return new Long[0]; // Returns nothing
    }

    @JsonGetter("startDate")
    public String getJSONStartDate() {
        if (affectionStartDate != null) {
            return ApiUtils.isoUtcFormat.format(affectionStartDate);
        } else return null;
    }

    // Helper method to get the description of the current locale
    @JsonIgnore
    public String getLocalDescription() {
        // "en" maps to the En column, "fr" to Fr and any other language to Es, so Spanish is the
        // default column.
        String language = Locale.getDefault().getLanguage();
        if (language.equals(Locale.ENGLISH.getLanguage())) {
            return descriptionsEn;
        } else if (language.equals(Locale.FRENCH.getLanguage())) {
            return descriptionsFr;
        } else {
            return descriptionsEs;
        }
    }

    @JsonIgnore
    public String getLocalHuntingConditions() {
        // Same language-to-column mapping as getLocalDescription.
        String language = Locale.getDefault().getLanguage();
        if (language.equals(Locale.ENGLISH.getLanguage())) {
            return huntingConditionsEn;
        } else if (language.equals(Locale.FRENCH.getLanguage())) {
            return huntingConditionsFr;
        } else {
            return huntingConditionsEs;
        }
    }

    // Helper method to get the name of the current locale
    @JsonIgnore
    public String getLocalName() {
        String language = Locale.getDefault().getLanguage();
        if (language.equals(Locale.ENGLISH.getLanguage())) {
            return namesEn;
        } else if (language.equals(Locale.FRENCH.getLanguage())) {
            return namesFr;
        } else {
            return namesEs;
        }
    }

    public boolean getUploadPending() {
        return uploadPending;
    }

    @JsonGetter("zone")
    public Zone getZone() {
        // Check and recreate from the zone code if missing
        if (zone == null) {
            // The rebuilt Zone carries only the code; it is cached in zone so later calls return
            // the same object.
            Integer code = getZoneCode();
            if (code != null && !code.equals(-1)) {
                zone = new Zone();
                zone.code = code;
            }
        }
        return zone;
    }

    @JsonIgnore
    public Integer getZoneCode() {
        return zoneCode;
    }

    // Helper method to determine if the event has a start or end date
    @JsonIgnore
    public boolean hasDateRange() {
        // Reads the fields directly, so raw date strings that were never parsed do not count.
        return affectionStartDate != null || affectionEndDate != null;
    }

    // Helper method to determine if the current event should be active/inactive based on current date
    @JsonIgnore
    public boolean isActive() {
        // Evaluates against the current time at the moment of the call.
        return isActiveOnDate(new Date());
    }

    // Helper method to validate if the current event is active at the date provided
    @JsonIgnore
    public boolean isActiveOnDate(final Date date) {
        // Both bounds may be null; how a missing bound is treated is up to ApiUtils.isDateInRange.
        return ApiUtils.isDateInRange(date, affectionStartDate, affectionEndDate);
    }

    // Helper method to validate if the current event is expired at the date provided
    @JsonIgnore
    public boolean isExpiredOnDate(final Date date) {
        // The comparison is strict: a date equal to the end is not expired, and an event without
        // an end date never expires.
        return date != null && affectionEndDate != null && date.after(affectionEndDate);
    }

    // Helper method to determine type of event
    @JsonIgnore
    public boolean isMudEvent() {
        // The validity check runs first, so a null typeId is rejected before the unboxing
        // comparison; the check passes only for ordinal 7.
        return isValidEventType(typeId) && typeId == EventTypeEnum.MUD.ordinal();
    }

    /**
     * These setters do not update the raw strings: the startDate and endDate JSON getters reflect
     * them, but "createdDate" still returns the raw createdDate.
     */
    public void setAffectionCreatedDate(final Date creationDate) {
        affectionCreatedDate = creationDate;
    }

    public void setAffectionEndDate(final Date endDate) {
        affectionEndDate = endDate;
    }

    public void setAffectionStartDate(final Date startDate) {
        affectionStartDate = startDate;
    }

    @JsonSetter("denialReason")
    public void setDenialReason(final String denialReason) {
        this.denialReason = denialReason;
    }

    @JsonSetter("status")
    public void setEventStatus(final String eventStatus) {
        this.eventStatus = eventStatus;
    }

    @JsonSetter("createdDate")
    public void setJSONCreatedDate(final String createdDate) {
        this.createdDate = createdDate;
        // A null string leaves the previously parsed Date unchanged.
        if (createdDate != null) {
            affectionCreatedDate = ApiUtils.parseIsoUtcDate(createdDate);
        }
    }

    @JsonSetter("descriptions")
    public void setJSONDescriptions(final Translation descriptions) {
        this.descriptions = descriptions;
        // Only non-null languages are copied, so a language missing from the Translation keeps its
        // earlier column value.
        if (descriptions != null) {
            if (descriptions.en != null) {
                descriptionsEn = descriptions.en;
            }
            if (descriptions.es != null) {
                descriptionsEs = descriptions.es;
            }
            if (descriptions.fr != null) {
                descriptionsFr = descriptions.fr;
            }
        }
    }

    @JsonSetter("endDate")
    public void setJSONEndDate(final String endDate) {
        this.endDate = endDate;
        // A null string leaves the previously parsed end Date unchanged.
        if (endDate != null) {
            affectionEndDate = ApiUtils.parseIsoUtcDate(endDate);
        }

    }

    @JsonSetter("huntingConditions")
    public void setJSONHuntingConditions(final Translation huntingConditions) {
        this.huntingConditions = huntingConditions;
        // Unlike names and descriptions, all three languages are copied, nulls included, so a
        // missing language clears its column.
        if (huntingConditions != null) {
            huntingConditionsEn = huntingConditions.en;
            huntingConditionsEs = huntingConditions.es;
            huntingConditionsFr = huntingConditions.fr;
        }
    }

    @JsonSetter("imageUrls")
    public void setJSONImageUrls(final String[] imageUrls) {
        this.imageUrls = imageUrls;
        if (imageUrls != null) {
            // List.toString gives "[a, b]"; stripping the brackets stores "a, b", and an empty
            // array stores "".
            String list = Arrays.asList(imageUrls).toString();
            imagesList = list.substring(1, list.length() - 1);
        }
    }

    @JsonSetter("names")
    public void setJSONNames(final Translation names) {
        this.names = names;
        if (names != null) {
            if (names.en != null) {
                namesEn = names.en;
            }
            if (names.es != null) {
                namesEs = names.es;
            }
            if (names.fr != null) {
                namesFr = names.fr;
            }
        }
    }
    @JsonSetter("plotIds")
    public void setJSONPlotIds(final Long[] plotIds) {
        this.plotIds = plotIds;
        if (plotIds != null) {
            // Keeps the column form in step with the array so getJSONPlotIds returns the same ids
            // after a reload.
            plotsList = ApiUtils.joinLongs(plotIds);
        }
    }

    @JsonSetter("routeIds")
    public void setJSONRouteIds(final Long[] routeIds) {
        this.routeIds = routeIds;
        if (routeIds != null) {
            routesList = ApiUtils.joinLongs(routeIds);
        }
    }

    @JsonSetter("startDate")
    public void setJSONStartDate(final String startDate) {
        this.startDate = startDate;
        if (startDate != null) {
            affectionStartDate = ApiUtils.parseIsoUtcDate(startDate);
        }
    }

    @JsonSetter("typeId")
    public void setJSONTypeId(final Integer typeId) {
        // Events without a type are treated as 'OTHERS'
        this.typeId = typeId == null ? EventTypeEnum.OTHERS.ordinal() : typeId;
    }

    // Helper method to set the description of the current locale
    @JsonIgnore
    public void setLocalDescription(final String description) {
        // Writes only the column for the current language and leaves descriptions untouched;
        // getJSONDescriptions picks up the change because it reads the columns.
        String language = Locale.getDefault().getLanguage();
        if (language.equals(Locale.ENGLISH.getLanguage())) {
            descriptionsEn = description;
        } else if (language.equals(Locale.FRENCH.getLanguage())) {
            descriptionsFr = description;
        } else {
            descriptionsEs = description;
        }
    }

    // Helper method to set the name of the current locale
    @JsonIgnore
    public void setLocalName(final String name) {
        // Same language-to-column mapping as setLocalDescription, applied to names.
        String language = Locale.getDefault().getLanguage();
        if (language.equals(Locale.ENGLISH.getLanguage())) {
            namesEn = name;
        } else if (language.equals(Locale.FRENCH.getLanguage())) {
            namesFr = name;
        } else {
            namesEs = name;
        }
    }

    public void setUploadPending(final boolean uploadPending) {
        this.uploadPending = uploadPending;
    }

    @JsonSetter("zone")
    public void setZone(final Zone zone) {
        this.zone = zone;
        // Set also zoneCode value
        setZoneCode(zone instanceof Zone ? zone.code : null);
    }

    @JsonIgnore
    public void setZoneCode(final Integer code) {
        // Maps null to -1 so the column always holds a number.
        zoneCode = code != null ? code : -1;
    }

    /**
     * Package-private cache behind getZone and setZone; only zoneCode is persisted.
     */
    @JsonIgnore
    Zone zone;
}
