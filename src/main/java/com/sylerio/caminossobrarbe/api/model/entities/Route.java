/*
 * Holds one route in two parallel shapes: the JSON shape that Jackson reads and writes
 * (Translation objects, id arrays and enum names) and a flat shape of text and number columns
 * marked with @TableField for table storage. Each @JsonSetter keeps the incoming value and also
 * derives the matching flat column, such as a joined id list, per-language text, an
 * accent-stripped copy or an enum ordinal. Each @JsonGetter works the other way, rebuilding the
 * JSON value from the flat column when that column is set and otherwise returning the held JSON
 * value. This lets a row loaded from storage and an object just parsed serialize alike. Activity
 * checks, locale-based names and ordering by code and name are built on these fields.
 */
package com.sylerio.caminossobrarbe.api.model.entities;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.ApiUtils;
import com.rennera.ada.annotations.TableField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Entity that contains the Routes data management.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Route extends EntityBase implements Comparable<Route> {

    public static final String NAME_FIELD = "names";
    public static final String DESCRIPTION_FIELD = "descriptions";
    public static final String LEVEL_FIELD = "levelId";
    public static final String ESTIMATED_TIME_MINUTES_FIELD = "estimatedTimeMinutes";
    public static final String CODE_FIELD = "code";
    public static final String ASCENT_FIELD = "accumulatedAscent";
    public static final String STATUS_FIELD = "statusId";
	public static final String SIGNALING_FIELD = "signalingId";
	public static final String DISTANCE_FIELD = "distance";
    public static final String ROAD_DISTANCE_PERCENTAGE_FIELD = "roadDistancePercentage";
    public static final String TRACK_DISTANCE_PERCENTAGE_FIELD = "trackDistancePercentage";
    public static final String TRAIL_DISTANCE_PERCENTAGE_FIELD = "trailDistancePercentage";
    public static final String MUD_COMPATIBLE_ID_FIELD = "mudCompatibleId";
    public static final String ACTIVITY_FIELD = "activityList";
    public static final String SEASON_FIELD = "seasonsList";
    public static final String ACTIVE_FIELD = "active";
    public static final String IS_ALTERNATIVE_FIELD = "isAlternative";
    public static final String CIRCULAR_FIELD = "circular";
    public static final String MAP_PICTURE_FIELD = "map_image";
    public static final String PROFILE_PICTURE_FIELD = "profile_image";
    public static final String ZONE_FIELD = "zonesList";
    /**
     * Appended to a base name for the accent-stripped copy kept beside the original, e.g.
     * CODE_FIELD + NORMALIZED_SUFFIX is "codeNormalized".
     */
    public static final String NORMALIZED_SUFFIX = "Normalized";

    /**
     * Bound to the JSON key "status"; it is separate from statusId, which Jackson ignores and
     * which only the table column fills.
     */
    @JsonProperty("status")
    public Integer routeStatus;

	@TableField(name = CODE_FIELD, datatype = 7)
	public String code;

	/**
	 * Filled only by setCode, which derives it with AppUtils.removeAccents; assigning code
	 * directly does not update it.
	 */
	@TableField(name = CODE_FIELD + NORMALIZED_SUFFIX, datatype = 7)
	public String codeNormalized; // The built normalized Code

    /**
     * Per-language name columns hidden from Jackson; setJSONNames fills them and getJSONNames
     * reads them back into a Translation under the "names" key.
     */
    @JsonIgnore
	@TableField(name = NAME_FIELD +"En", datatype = 7)
	public String namesEn;

    @JsonIgnore
    @TableField(name = NAME_FIELD +"Es", datatype = 7)
    public String namesEs;

    @JsonIgnore
    @TableField(name = NAME_FIELD +"Fr", datatype = 7)
    public String namesFr;

    /**
     * Accent-stripped copies of the names, written by setJSONNames only for the languages present
     * in the incoming Translation.
     */
    @JsonIgnore
    @TableField(name = NAME_FIELD +"EnNormalized", datatype = 7)
    public String namesEnNormalized;

    @JsonIgnore
    @TableField(name = NAME_FIELD +"EsNormalized", datatype = 7)
    public String namesEsNormalized;

    @JsonIgnore
    @TableField(name = NAME_FIELD +"FrNormalized", datatype = 7)
    public String namesFrNormalized;

    @JsonIgnore
	@TableField(name = DESCRIPTION_FIELD +"En", datatype = 7)
	public String descriptionsEn;

    @JsonIgnore
    @TableField(name = DESCRIPTION_FIELD +"Es", datatype = 7)
    public String descriptionsEs;

    @JsonIgnore
    @TableField(name = DESCRIPTION_FIELD+"Fr", datatype = 7)
    public String descriptionsFr;

    @JsonIgnore
    @TableField(name = DESCRIPTION_FIELD +"EnNormalized", datatype = 7)
    public String descriptionsEnNormalized;

    @JsonIgnore
    @TableField(name = DESCRIPTION_FIELD +"EsNormalized", datatype = 7)
    public String descriptionsEsNormalized;

    @JsonIgnore
    @TableField(name = DESCRIPTION_FIELD +"FrNormalized", datatype = 7)
    public String descriptionsFrNormalized;

    /**
     * JSON array text of the starting points, written by setJSONStartingPoints and parsed back by
     * getJSONStartingPoints.
     */
    @JsonIgnore
	@TableField(datatype = 7)
	public String startingPointsStr;

    /**
     * Ordinal of MudCompatibleEnum, or -1 when unset or when the received name matched no
     * constant.
     */
    @JsonIgnore
    @TableField(name = MUD_COMPATIBLE_ID_FIELD, datatype = 2)
    public Integer mudCompatibleId;
    /**
     * Enum name as received in JSON; getJSONMudCompatible returns it as is when set and derives a
     * name from mudCompatibleId only when it is null.
     */
    String mudCompatible;

    /**
     * Flat forms of the id and URL arrays; the setters build them with ApiUtils join helpers and
     * the getters parse them back, preferring them over the arrays when non-null.
     */
    @JsonIgnore
	@TableField(datatype = 7)
	public String imagesList;

    @JsonIgnore
	@TableField(datatype = 7)
	public String plotsList;

    @JsonIgnore
	@TableField(name = ACTIVITY_FIELD, datatype = 7)
	public String activityList;

    @JsonIgnore
	@TableField(name = SEASON_FIELD, datatype = 7)
	public String seasonsList;

    @TableField(name = ZONE_FIELD, datatype = 7)
    public String zonesList;

	/**
	 * Stored status column; Jackson ignores it and the constructor starts it at 0.
	 */
	@JsonIgnore
	@TableField(name = STATUS_FIELD, datatype = 2)
	public Integer statusId;

    @JsonIgnore
    @TableField(datatype = 7)
	public String alternativesList;

	@JsonIgnore
	@TableField(name = SIGNALING_FIELD, datatype = 2)
	public Integer signalingId;

    /**
     * Picture-typed columns hidden from Jackson; profileUrl and mapUrl below are plain text
     * columns that Jackson does bind.
     */
    @JsonIgnore
    @TableField(name = PROFILE_PICTURE_FIELD, datatype = 13)
    public Picture pictureProfile;

    @JsonIgnore
    @TableField(name = MAP_PICTURE_FIELD, datatype = 13)
    public Picture pictureMap;

    @TableField(datatype = 7)
    public String profileUrl;

    @TableField(datatype = 7)
    public String mapUrl;

    @JsonIgnore
	@TableField(datatype = 7)
	public String terrainsEn, terrainsEs, terrainsFr;

    @JsonIgnore
	@TableField(datatype = 7)
	public String pointsOfInterestsEn, pointsOfInterestsEs, pointsOfInterestsFr;

    @JsonIgnore
	@TableField(datatype = 7)
	public String recommendedSeasonsEn, recommendedSeasonsEs, recommendedSeasonsFr;

	@TableField(datatype = 7)
	public String location;

    @TableField(datatype = 7)
	public String geometry;

    @TableField(datatype = 7)
	public String startPlace;

    @TableField(datatype = 7)
	public String arrivalPlace;

    @TableField(datatype = 7)
	public String trackUrl;

	/**
	 * In-memory JSON values; each Translation setter keeps the object and also copies its
	 * languages into the flat columns above.
	 */
	public Translation names;
    public EntityBase.Translation recommendedSeasons;

	@JsonInclude(JsonInclude.Include.NON_NULL)
	public StartingPoint[] startingPoints;
    public EntityBase.Translation descriptions, terrains, pointsOfInterests;
    /**
     * Signaling name as received; setJSONSignaling maps it to signalingId.
     */
    String signaling;
    /**
     * Array forms kept only in memory; when the matching flat column is non-null the getters
     * ignore these and parse the column instead.
     */
    public String[] imageUrls;		// Non SQLite table field
    public Long[] plotIds;			// Non SQLite table field
    public Long[] alternativeIds;	// Non SQLite table field
	public Integer[] activityIds;	// Non SQLite table field
    public Integer[] zoneIds;		// Non SQLite table field
	public Integer[] seasonIds;		// Non SQLite table field
	@TableField(name = DISTANCE_FIELD, datatype = 4)
	public Double distance;

	@TableField(name = LEVEL_FIELD, datatype = 2)
	public Integer levelId;

	@TableField(name = ESTIMATED_TIME_MINUTES_FIELD, datatype = 2)
	public Integer estimatedTimeMinutes;

    @TableField(name = ROAD_DISTANCE_PERCENTAGE_FIELD, datatype = 4)
    public Double roadDistancePercentage;

    @TableField(name = TRACK_DISTANCE_PERCENTAGE_FIELD, datatype = 4)
    public Double trackDistancePercentage;

    @TableField(name = TRAIL_DISTANCE_PERCENTAGE_FIELD, datatype = 4)
    public Double trailDistancePercentage;

	@TableField(datatype = 2)
	public Integer typeId;

	/**
	 * A new route starts active, not an alternative and not circular; the constructor sets the
	 * last two again.
	 */
	@TableField(name = ACTIVE_FIELD, datatype = 1)
	public Boolean active = Boolean.TRUE;

	@TableField(name = IS_ALTERNATIVE_FIELD, datatype = 1)
	public Boolean isAlternative = Boolean.FALSE;

    @TableField(name = CIRCULAR_FIELD, datatype = 1)
    public Boolean circular = Boolean.FALSE;

    @TableField(name = ASCENT_FIELD, datatype = 2)
	public Integer accumulatedAscent;

	/**
	 * Enumerations.
	 */
	public enum RouteLevelEnum {GREEN, BLUE, RED, RED_PLUS, BLACK}
	public enum RouteStatusEnum {OPEN, CONDITIONED, CLOSED}
	/**
	 * Activity ids are the ordinals of these constants, so their order is part of the stored data:
	 * MTB is 0, BIKE 4, HIKING 7, GEO_ROUTES_ON_FOOT 9 and MONUMENTAL_TREES 15. Inserting or
	 * reordering constants changes what stored ids mean.
	 */
	public enum RouteActivityEnum {MTB, MTB_ENDURO, MTB_BEGINNER, MTB_SPECIAL, BIKE, TRAIL_RUNNING,
		FAMILY_HIKING, HIKING, MYCOLOGY, GEO_ROUTES_ON_FOOT, GEO_ROUTES_MTB, MTB_EBIKE, MTB_RALLY, MTB_GRAVEL, NORDIC_WALKING,
		MONUMENTAL_TREES}
	/**
	 * Signaling types and mud compatibility are likewise stored by ordinal, in signalingId and
	 * mudCompatibleId, and sent by constant name in JSON.
	 */
	public enum SignalingTypeEnum {GPS, BEACONS}
	public enum SeasonEnum {WINTER, SPRING, SUMMER, AUTUMN}
    public enum TerrainTypeEnum {TRAIL_DISTANCE_PERCENTAGE_FIELD, ROAD_DISTANCE_PERCENTAGE_FIELD, TRACK_DISTANCE_PERCENTAGE_FIELD}
    public enum MudCompatibleEnum {FEASIBLE, HARDLY_FEASIBLE, NOT_FEASIBLE}

	/**
	 * JSON subclasses.
	 */
	public static class StartingPoint {
        /**
         * Mirrors one element of the JSON "startingPoints" array; each key is optional and an
         * absent key leaves its field null.
         */
        @JsonProperty("geometry")
		public String geometry;
        @JsonProperty("name")
		public String name;
        @JsonProperty("direction")
		public String direction;
        @JsonProperty("id")
		public Long id;
        @JsonProperty("isFirst")
		public Boolean isFirst;
	}

	/**
	 * Default constructor.
	 */
	public Route() {
		super();
		// -1 marks signaling as unset; isValidSignalingId rejects it, so getJSONSignaling returns
		// null until a name or a valid id is set.
		signalingId = -1;
		isAlternative = circular = Boolean.FALSE;
		statusId = 0;
		signaling = null;
        // Same -1 sentinel for mud compatibility, checked by isValidMudCompatibleId.
        mudCompatibleId = -1;
        mudCompatible = null;
	}

    /**
     * Compares routes by their full local name.
     */
    @Override
    public int compareTo(Route route) {
        // Compares the plain strings from getFullLocalName, so order is lexicographic with the
        // code first: "R10 ..." sorts before "R9 ..." because '1' precedes '9'.
        return this.getFullLocalName().compareTo(route.getFullLocalName());
    }

    /**
     * Checks if the activities sent are the same that the route has.
     * If more than one activity is being recommended it will show the active routes containing at least one of them.
     * @param list List with the route activities.
     * @return Returns whether the route activity in one of them.
     */
    @JsonIgnore
    public boolean isRouteActivity(List<Integer> list) {
        boolean isActivity = false;
        // A null or empty filter matches nothing, so the result stays false.
        if (list != null && !list.isEmpty()) {
            // Goes through the getter so a route loaded from storage uses its parsed activityList,
            // while a freshly parsed route uses activityIds.
            Integer[] activityIds = getJSONActivityIds();
            if (activityIds != null && activityIds.length > 0) {
                List<Integer> activitiesList = new ArrayList<>(Arrays.asList(activityIds));
                // The outer check guarantees at least one element, so this branch handles exactly
                // one id with a direct contains; e.g. route ids {0, 7} and list [7] give true.
                if (list.size() <= 1) {
                    isActivity = activitiesList.contains(list.get(0));
                } else {
                    // With several ids any overlap is enough: route ids {0, 7} with list [4, 5]
                    // give false, with [5, 7] give true.
                    for (Integer id : activitiesList){
                        if (list.contains(id)){
                            isActivity = true;
                            break;
                        }
                    }
                }
            }
        }
        return isActivity;
    }

    /**
     * Checks if the activities sent are the same that the route has.
     * If more than one activity is being recommended it will show the active routes containing at least one of them.
     * @param array Array with the route activities.
     * @return Returns whether the route activity in one of them.
     */
    @JsonIgnore
    public boolean isRouteActivity(Integer[] array) {
        // Null or empty arrays return false without reaching the list overload.
        if (array != null && array.length > 0) {
            return isRouteActivity(new ArrayList<>(Arrays.asList(array)));
        }
        return false;
    }

    @JsonIgnore
    public boolean isBikeActivityRoute() {
        // BIKE is ordinal 4; the helpers below likewise pass one ordinal or a group and match when
        // the route has any of them.
        return isRouteActivity(new Integer[] {RouteActivityEnum.BIKE.ordinal()});
    }

    @JsonIgnore
    public boolean isHikingRouteActivity() {
        // Matches HIKING (7) or GEO_ROUTES_ON_FOOT (9); FAMILY_HIKING is checked on its own
        // further down.
        return isRouteActivity(new Integer[] {RouteActivityEnum.HIKING.ordinal(), RouteActivityEnum.GEO_ROUTES_ON_FOOT.ordinal()});
    }

    @JsonIgnore
    public boolean isMountainBikeRouteActivity() {
        // Covers every MTB variant plus e-bike, rally, gravel and geo routes by bike, but not
        // plain BIKE.
        return isRouteActivity(new Integer[] {
                RouteActivityEnum.MTB.ordinal(),
                RouteActivityEnum.MTB_ENDURO.ordinal(),
                RouteActivityEnum.MTB_BEGINNER.ordinal(),
                RouteActivityEnum.MTB_SPECIAL.ordinal(),
                RouteActivityEnum.GEO_ROUTES_MTB.ordinal(),
                RouteActivityEnum.MTB_EBIKE.ordinal(),
                RouteActivityEnum.MTB_RALLY.ordinal(),
                RouteActivityEnum.MTB_GRAVEL.ordinal()
        });
    }

    @JsonIgnore
    public boolean isRunningRouteActivity() {
        return isRouteActivity(new Integer[] {RouteActivityEnum.TRAIL_RUNNING.ordinal()});
    }

    @JsonIgnore
    public boolean isNordicWalkingRouteActivity() {
        return isRouteActivity(new Integer[] {RouteActivityEnum.NORDIC_WALKING.ordinal()});
    }

    @JsonIgnore
    public boolean isMonumentalTreesRouteActivity() {
        return isRouteActivity(new Integer[] {RouteActivityEnum.MONUMENTAL_TREES.ordinal()});
    }

    @JsonIgnore
    public boolean isFamilyHikingRouteActivity() {
        return isRouteActivity(new Integer[] {RouteActivityEnum.FAMILY_HIKING.ordinal()});
    }

    /**
	 * @return Returns the entity name, in this case "Route".
	 */
    @JsonIgnore
	public static String getLastModifiedEntityName() {
		// Yields "Route".
		return Route.class.getSimpleName();
	}

	/**
	 * @return Return the code from this route.
	 */
	@JsonGetter("code")
	public String getCode() {
		return code;
	}

	public String getFullLocalName() {
		// Joins code and local name with one space, e.g. code "R12" under a French locale with
		// namesFr "Lac" gives "R12 Lac"; a null part appears as the text "null".
		return this.code + " " + this.getLocalName();
	}

	/**
	 * @return Returns the activityIds to send them in the JSONObject.
	 */
	@JsonGetter("activityIds")
	public Integer[] getJSONActivityIds() {
		// A non-null column wins over the in-memory array, so after loading from storage the
		// parsed column is returned; the other id getters keep the same precedence.
		if (activityList != null) {
			return ApiUtils.parseIntegers(activityList);
		}
		return activityIds;
	}

    @JsonGetter("alternativeIds")
    public Long[] getJSONAlternativeIds() {
        if (alternativesList != null) {
            return ApiUtils.parseLongs(alternativesList);
        }
        return alternativeIds;
    }

	/**
	 * @return Returns the names to send them in the JSONObject.
	 */
	@JsonGetter("names")
	public Translation getJSONNames() {
		// Builds a fresh Translation from the columns when any language is set, leaving the others
		// null; only when all three are null is the object kept by setJSONNames returned.
		if (namesEn != null || namesEs != null || namesFr != null) {
			Translation nameTrans = new Translation();
			if (namesEn != null) {
				nameTrans.en = namesEn;
			}
			if (namesEs != null) {
				nameTrans.es = namesEs;
			}
			if (namesFr != null) {
				nameTrans.fr = namesFr;
			}
			return nameTrans;
		}
		return names;
	}

	/**
	 * @return Returns the descriptions to send them in the JSONObject.
	 */
	@JsonGetter("descriptions")
	public Translation getJSONDescriptions() {
		// Same column-first rule as getJSONNames.
		if (descriptionsEn != null || descriptionsEs != null || descriptionsFr != null) {
			Translation descTrans = new Translation();
			if (descriptionsEn != null) {
				descTrans.en = descriptionsEn;
			}
			if (descriptionsEs != null) {
				descTrans.es = descriptionsEs;
			}
			if (descriptionsFr != null) {
				descTrans.fr = descriptionsFr;
			}
			return descTrans;
		}
		return descriptions;
	}

	/**
	 * @return Returns the terrains to send them in the JSONObject.
	 */
	@JsonGetter("terrains")
	public Translation getJSONTerrains() {
		// Same pattern for terrains, points of interest and recommended seasons, none of which
		// have normalized columns.
		if (terrainsEn != null || terrainsEs != null || terrainsFr != null) {
			Translation trTrans = new Translation();
			if (terrainsEn != null) {
				trTrans.en = terrainsEn;
			}
			if (terrainsEs != null) {
				trTrans.es = terrainsEs;
			}
			if (terrainsFr != null) {
				trTrans.fr = terrainsFr;
			}
			return trTrans;
		}
		return terrains;
	}

	/**
	 * @return Returns the points of interests to send them in the JSONObject.
	 */
	@JsonGetter("pointsOfInterests")
	public Translation getJSONPointsOfInterests() {
		if (pointsOfInterestsEn != null || pointsOfInterestsEs != null || pointsOfInterestsFr != null) {
			Translation poiTrans = new Translation();
			if (pointsOfInterestsEn != null) {
				poiTrans.en = pointsOfInterestsEn;
			}
			if (pointsOfInterestsEs != null) {
				poiTrans.es = pointsOfInterestsEs;
			}
			if (pointsOfInterestsFr != null) {
				poiTrans.fr = pointsOfInterestsFr;
			}
			return poiTrans;
		}
		return pointsOfInterests;
	}

	/**
	 * @return Returns the recommended seasons to send them in the JSONObject.
	 */
	@JsonGetter("recommendedSeasons")
	public Translation getJSONRecommendedSeasons() {
		if (recommendedSeasonsEn != null || recommendedSeasonsEs != null || recommendedSeasonsFr != null) {
			Translation rsTrans = new Translation();
			if (recommendedSeasonsEn != null) {
				rsTrans.en = recommendedSeasonsEn;
			}
			if (recommendedSeasonsEs != null) {
				rsTrans.es = recommendedSeasonsEs;
			}
			if (recommendedSeasonsFr != null) {
				rsTrans.fr = recommendedSeasonsFr;
			}
			return rsTrans;
		}
		return recommendedSeasons;
	}

	/**
	 * @return Returns the starting points to send them in the JSONObject.
	 */
	@JsonGetter("startingPoints")
	public StartingPoint[] getJSONStartingPoints() {
		// Parses the text written by setJSONStartingPoints, where id and isFirst are quoted
		// strings; org.json getLong and getBoolean convert such strings back, so "5" becomes 5 and
		// "true" becomes true.
		if (startingPointsStr != null) {
			try {
				JSONArray jsonArray = (JSONArray)new JSONTokener(startingPointsStr).nextValue();
				final StartingPoint[] jsonStartingPoints = new StartingPoint[jsonArray.length()];

				int arrayLength = jsonArray.length();
				for (int i = 0; i < arrayLength; i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					StartingPoint startingPoint = new StartingPoint();
					if (jsonObj.has("geometry")) startingPoint.geometry = jsonObj.getString("geometry");
					if (jsonObj.has("name")) startingPoint.name = jsonObj.getString("name");
					if (jsonObj.has("direction")) startingPoint.direction = jsonObj.getString("direction");
					if (jsonObj.has("id")) startingPoint.id = jsonObj.getLong("id");
					if (jsonObj.has("isFirst")) startingPoint.isFirst = jsonObj.getBoolean("isFirst");
					jsonStartingPoints[i] = startingPoint;
				}
				return jsonStartingPoints;
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return startingPoints;
	}

	/**
	 * @return Returns the plots to send them in the JSONObject.
	 */
	@JsonGetter("plotIds")
	public Long[] getJSONPlots() {
		if (plotsList != null) {
			return ApiUtils.parseLongs(plotsList);
		}
		return plotIds;
	}

    @JsonGetter("imageUrls")
    public String[] getJSONImageUrls() {
        // A null or empty column falls back to the in-memory array.
        if (imagesList == null || imagesList.isEmpty()) {
            return imageUrls;
        }
        else {
            String aux = imagesList;
            // Drops the first and last characters of the stored text and splits the rest on
            // commas, with no trimming of the parts.
            aux = aux.substring(1, aux.length() - 1);
            return aux.split(",");
        }
    }

	/**
	 * @return Returns the zones to send them in the JSONObject.
	 */
	@JsonGetter("zoneIds")
	public Integer[] getJSONZoneIds() {
        if (zonesList != null) {
            return ApiUtils.parseIntegers(zonesList);
        }
        return zoneIds;
	}

	/**
	 * @return Returns the seasonIds to send them in the JSONObject.
	 */
	@JsonGetter("seasonIds")
	public Integer[] getJSONSeasonIds() {
		if (seasonsList != null) {
			return ApiUtils.parseIntegers(seasonsList);
		}
		return seasonIds;
	}

	@JsonGetter("signaling")
	public String getJSONSignaling() {
		// A received name is returned unchanged, even one that matched no constant; only when none
		// was received is a name derived from signalingId, e.g. 1 gives "BEACONS".
		String signalingSend = signaling;
		if (signalingSend == null) {
			if (isValidSignalingId(signalingId)) {
				try {
					signalingSend = SignalingTypeEnum.values()[signalingId].name();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return signalingSend;
	}

    @JsonGetter("mudCompatible")
    public String getJSONMudCompatible() {
        String mudCompatibleSend = mudCompatible;
        if (mudCompatibleSend == null) {
            // Valid ids are 0 to 2; e.g. 1 gives "HARDLY_FEASIBLE", while -1 or 3 leave the result
            // null.
            if (isValidMudCompatibleId(mudCompatibleId)) {
                try {
                    mudCompatibleSend = MudCompatibleEnum.values()[mudCompatibleId].name();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return mudCompatibleSend;
    }

    @JsonIgnore
	public Integer getSignalingId() {
		return signalingId;
	}

    @JsonIgnore
    public Integer getMudCompatibleId() {
        return mudCompatibleId;
    }

    /**
     * Returns the name in the local language
     */
    public String getLocalName() {
        // Uses the default locale's language code; English and French select their own column, and
        // every other language, Spanish included, falls back to namesEs, which may be null.
        String deviceLocale = Locale.getDefault().getLanguage();
        String rdoName = this.namesEs;

        if (deviceLocale.equals(Locale.ENGLISH.getLanguage())) {
            rdoName = this.namesEn;
        } else if (deviceLocale.equals(Locale.FRENCH.getLanguage())) {
            rdoName = this.namesFr;
        }

        return rdoName;
    }

    @JsonIgnore
    public static int getMudCompatibleValueResource(Integer id){

        // Returns an Android string resource id for the label, or -1 for a null or out-of-range
        // id; e.g. 1 maps through HARDLY_FEASIBLE to R.string.mud_compatible_hardly_feasible.
        if (isValidMudCompatibleId(id)){

            switch(MudCompatibleEnum.values()[id]) {
                case FEASIBLE:
                    return R.string.mud_compatible_feasible;
                case NOT_FEASIBLE:
                    return R.string.mud_compatible_not_feasible;
                case HARDLY_FEASIBLE:
                    return R.string.mud_compatible_hardly_feasible;
            }
        }
        return -1;
    }

    @JsonIgnore
    public static boolean isValidMudCompatibleId(Integer id){
        // Accepts only 0 up to one less than the constant count, i.e. 0 to 2 here; null and the -1
        // sentinel are rejected.
        return id != null && id != -1 && id >= 0 && id < Route.MudCompatibleEnum.values().length;
    }

    @JsonIgnore
    public static boolean isValidSignalingId(Integer id){
        // With two signaling constants only 0 and 1 pass.
        return id != null && id != -1 && id >= 0 && id < SignalingTypeEnum.values().length;
    }

	/* Set json fields */
    @JsonSetter("code")
    public void setCode(String code) {
        this.code = code;
        // Keeps codeNormalized in step with code; a null code sets both to null.
        this.codeNormalized = code != null ? AppUtils.removeAccents(code) : code;
    }

    /**
	 * @param activityIds The activity ids used to send them in the JSONObject.
	 */
	@JsonSetter("activityIds")
	public void setJSONActivityIds(Integer[] activityIds) {
		this.activityIds = activityIds;
		// A null array clears only the in-memory field; activityList keeps any earlier value and
		// still wins in getJSONActivityIds. The other id setters follow the same rule.
		if (activityIds != null) {
			this.activityList = ApiUtils.joinIntegers(activityIds);
		}
	}

    @JsonSetter("alternativeIds")
    public void setJSONAlternativeIds(Long[] alternativeIds) {
        this.alternativeIds = alternativeIds;
        if (alternativeIds != null) {
            this.alternativesList = ApiUtils.joinLongs(alternativeIds);
        }
    }

	/**
	 * @param names The names used to send them in the JSONObject.
	 */
	@JsonSetter("names")
    @JsonInclude(JsonInclude.Include.NON_NULL)
	public void setJSONNames(Translation names) {
		this.names = names;
		// Only languages present in the incoming Translation overwrite their column and normalized
		// copy; a missing language keeps what was stored before, and a null Translation changes no
		// column.
		if (this.names != null) {
			if (names.en != null) {
				namesEn = names.en;
				namesEnNormalized = AppUtils.removeAccents(names.en);
			}
			if (names.es != null) {
				namesEs = names.es;
				namesEsNormalized = AppUtils.removeAccents(names.es);
			}
			if (names.fr != null) {
				namesFr = names.fr;
				namesFrNormalized = AppUtils.removeAccents(names.fr);
			}
		}
	}

	/**
	 * @param descriptions The descriptions used to send them in the JSONObject.
	 */
	@JsonSetter("descriptions")
	public void setJSONDescriptions(EntityBase.Translation descriptions) {
		this.descriptions = descriptions;
		if (this.descriptions != null) {
			if (descriptions.en != null) {
				descriptionsEn = descriptions.en;
				descriptionsEnNormalized = AppUtils.removeAccents(descriptions.en);
			}
			if (descriptions.es != null) {
				descriptionsEs = descriptions.es;
				descriptionsEsNormalized = AppUtils.removeAccents(descriptions.es);
			}
			if (descriptions.fr != null) {
				descriptionsFr = descriptions.fr;
				descriptionsFrNormalized = AppUtils.removeAccents(descriptions.fr);
			}
		}
	}

	/**
	 * @param terrains The terrains used to send them in the JSONObject.
	 */
	@JsonSetter("terrains")
	public void setJSONTerrains(EntityBase.Translation terrains) {
		// Same merge as setJSONNames, but without normalized copies.
		this.terrains = terrains;
		if (this.terrains != null) {
			if (terrains.en != null) {
				terrainsEn = terrains.en;
			}
			if (terrains.es != null) {
				terrainsEs = terrains.es;
			}
			if (terrains.fr != null) {
				terrainsFr = terrains.fr;
			}
		}
	}

	/**
	 * @param pointsOfInterests The points of interests used to send them in the JSONObject.
	 */
	@JsonSetter("pointsOfInterests")
	public void setJSONPointsOfInterests(EntityBase.Translation pointsOfInterests) {
		this.pointsOfInterests = pointsOfInterests;
		if (this.pointsOfInterests != null) {
			if (pointsOfInterests.en != null) {
				pointsOfInterestsEn = pointsOfInterests.en;
			}
			if (pointsOfInterests.es != null) {
				pointsOfInterestsEs = pointsOfInterests.es;
			}
			if (pointsOfInterests.fr != null) {
				pointsOfInterestsFr = pointsOfInterests.fr;
			}
		}
	}

	/**
	 * @param recommendedSeasons The recommended seasons used to send them in the JSONObject.
	 */
	@JsonSetter("recommendedSeasons")
	public void setJSONRecommendedSeasons(EntityBase.Translation recommendedSeasons) {
		this.recommendedSeasons = recommendedSeasons;
		if (this.recommendedSeasons != null) {
			if (recommendedSeasons.en != null) {
				recommendedSeasonsEn = recommendedSeasons.en;
			}
			if (recommendedSeasons.es != null) {
				recommendedSeasonsEs = recommendedSeasons.es;
			}
			if (recommendedSeasons.fr != null) {
				recommendedSeasonsFr = recommendedSeasons.fr;
			}
		}
	}

	/**
	 * @param startingPoints The starting points used to send them in the JSONObject.
	 */
	@JsonSetter("startingPoints")
	public void setJSONStartingPoints(StartingPoint[] startingPoints) {
        this.startingPoints = startingPoints;
        if (startingPoints != null) {
            // Builds the JSON array text by hand in the key order geometry, direction, id,
            // isFirst, name; text values go through JSONObject.quote for escaping, while id and
            // isFirst are wrapped in quotes. E.g. geometry "g", id 5 and name "A" give
            // [{"geometry":"g","id":"5","name":"A"}].
            String aux = "[";
            int startingPointsLength = startingPoints.length;
            for (int i = 0; i < startingPointsLength; i++) {
                aux += "{";
                StartingPoint startingPoint = startingPoints[i];
                if (startingPoint.geometry != null) {
                    aux += "\"geometry\":" + JSONObject.quote(startingPoint.geometry) + ",";
                }
                if (startingPoint.direction != null) {
                    aux += "\"direction\":" + JSONObject.quote(startingPoint.direction) + ",";
                }
                if (startingPoint.id != null) {
                    aux += "\"id\":\"" + startingPoint.id + "\",";
                }
                if (startingPoint.isFirst != null) {
                    aux += "\"isFirst\":\"" + startingPoint.isFirst + "\",";
                }
                if (startingPoint.name != null) {
                    aux += "\"name\":" + JSONObject.quote(startingPoint.name);
                }
                aux += "}";
                // Commas separate elements, with none after the last one.
                if (i < startingPoints.length - 1) {
                    aux += ",";
                }
            }
            aux += "]";
            startingPointsStr = aux;
        }
	}

	/**
	 * @param plotIds The plots used to send them in the JSONObject.
	 */
	@JsonSetter("plotIds")
	public void setJSONPlots(Long[] plotIds) {
		this.plotIds = plotIds;
		if (plotIds != null) {
			this.plotsList = ApiUtils.joinLongs(plotIds);
		}
	}

	/**
	 * @param imageUrls The images used to send them in the JSONObject.
	 */
	@JsonSetter("imageUrls")
	public void setJSONImageUrls(String[] imageUrls) {
		this.imageUrls = imageUrls;
		if (imageUrls != null) {
			// List.toString wraps the elements in brackets and joins them with ", "; the substring
			// drops the brackets, so ["a","b"] is stored as "a, b".
			String aux = Arrays.asList(imageUrls).toString();
			this.imagesList =  aux.substring(1, aux.length() - 1);
		}
	}

	/**
	 * @param seasonIds The season ids used to send them in the JSONObject.
	 */
	@JsonSetter("seasonIds")
	public void setJSONSeasonIds(Integer[] seasonIds) {
		this.seasonIds = seasonIds;
		if (seasonIds != null) {
			this.seasonsList = ApiUtils.joinIntegers(seasonIds);
		}
	}

    /**
     * @param zoneIds The zone ids used to send them in the JSONObject.
     */
    @JsonSetter("zoneIds")
    public void setJSONZoneIds(Integer[] zoneIds) {
        this.zoneIds = zoneIds;
        if (zoneIds != null) {
            this.zonesList = ApiUtils.joinIntegers(zoneIds);
        }
    }

	@JsonSetter("signaling")
	public void setJSONSignaling(String signaling) {
		this.signaling = signaling;
		// Resets the id first so a null or unknown name leaves -1; valueOf throws for a name
		// matching no constant, which is caught and printed, so "GPS" sets 0 while "gps" stays -1.
		this.signalingId = -1;

		if (signaling != null) {
			try {
				this.setSignalingId(SignalingTypeEnum.valueOf(signaling).ordinal());
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    @JsonIgnore
	public void setSignalingId(Integer signalingTypeId) {
		// Sets the ordinal only; the signaling text is left as is, so getJSONSignaling still
		// prefers any received name.
		this.signalingId = signalingTypeId;
	}

    @JsonIgnore
    public void setMudCompatibleId(Integer mudCompatibleTypeId) {
        this.mudCompatibleId = mudCompatibleTypeId;
    }

    @JsonSetter("mudCompatible")
    public void setJSONMudCompatible(String mudCompatible) {
        this.mudCompatible = mudCompatible;
        // Same reset-then-parse as setJSONSignaling: "NOT_FEASIBLE" stores 2, while an unmatched
        // name keeps -1 and its text is still returned by getJSONMudCompatible.
        this.mudCompatibleId = -1;

        if (mudCompatible != null) {
            try {
                this.setMudCompatibleId(MudCompatibleEnum.valueOf(mudCompatible).ordinal());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
