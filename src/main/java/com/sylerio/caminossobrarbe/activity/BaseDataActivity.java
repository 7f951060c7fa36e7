/*
 * Holds static lookup tables that turn stored integers into Route.RouteActivityEnum ordinals and
 * turn enum ordinals into drawable or color resource ids, plus a base activity that reads an
 * element id and title from its launching Intent. Three integer schemes feed the ordinal lookups:
 * a code scheme where 0 means no activity, a zero-based index scheme with no mycology entry, and a
 * legacy index scheme that routeActivityCodeFromOrdinal inverts. The icon and color helpers index
 * each enum's values() array directly, so they need real ordinals, not codes or indexes. routeId
 * and elementTitle are filled only during onCreate and cleared again in onDestroy.
 */
package com.sylerio.caminossobrarbe.activity;

import android.os.Bundle;

import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.api.model.entities.Track;

public class BaseDataActivity extends BaseActivity {
  /**
   * Fallback passed to getLongExtra; Android returns it when an extra exists under elementIdParam
   * but is not stored as a long, in which case routeId becomes Long.MIN_VALUE rather than null.
   */
  public static long defaultElementId = Long.MIN_VALUE;

  /**
   * Public Intent extra keys; of these, onCreate here reads only elementIdParam and
   * elementTitleParam.
   */
  public static String elementTitleParam = "element_title_param";//NON-NLS
  public static String elementIdParam = "element_id_param";//NON-NLS
  public static String elementListIdParam = "element_list_id_param";//NON-NLS
  public static String showAffectedRoutesParam = "show_affected_routes";//NON-NLS
  public static String freeNavigationParam = "free_navigation_param";//NON-NLS

  static String bundleElementIdKey = "bundle_element_id";//NON-NLS
  static String bundleElementTitleKey = "bundle_element_title";//NON-NLS

  /**
   * Title from the elementTitleParam extra, or null when that extra was absent.
   */
  protected String elementTitle;

  /**
   * Boxed so that null can mean no id extra was supplied, which a primitive long could not
   * express.
   */
  protected Long routeId;
  /**
   * Overwritten in onCreate from the config_activity_route_comments_enabled boolean resource, so
   * this false only holds before onCreate runs.
   */
  protected boolean commentsEnabled = false;

  /**
   * Maps a one-based activity code to a RouteActivityEnum ordinal, with 0 meaning no activity and
   * yielding -1, which is not a valid ordinal and would throw if passed on to routeActivityIcon.
   * Code 11 has no case and falls to the HIKING default, as does any code outside 0 to 16; for
   * example 12 gives MYCOLOGY's ordinal, while 11 and 99 both give HIKING's.
   */
  public static int routeActivityOrdinalFromCode(int code) {
    Route.RouteActivityEnum route;
    switch (code) {
      case 0:
        return -1;
      case 1:
        route = Route.RouteActivityEnum.MTB;
        break;
      case 2:
        route = Route.RouteActivityEnum.MTB_ENDURO;
        break;
      case 3:
        route = Route.RouteActivityEnum.MTB_BEGINNER;
        break;
      case 4:
        route = Route.RouteActivityEnum.MTB_SPECIAL;
        break;
      case 5:
        route = Route.RouteActivityEnum.MTB_EBIKE;
        break;
      case 6:
        route = Route.RouteActivityEnum.MTB_RALLY;
        break;
      case 7:
        route = Route.RouteActivityEnum.MTB_GRAVEL;
        break;
      case 8:
        route = Route.RouteActivityEnum.BIKE;
        break;
      case 9:
        route = Route.RouteActivityEnum.TRAIL_RUNNING;
        break;
      case 10:
        route = Route.RouteActivityEnum.FAMILY_HIKING;
        break;
      case 12:
        route = Route.RouteActivityEnum.MYCOLOGY;
        break;
      case 13:
        route = Route.RouteActivityEnum.GEO_ROUTES_ON_FOOT;
        break;
      case 14:
        route = Route.RouteActivityEnum.GEO_ROUTES_MTB;
        break;
      case 15:
        route = Route.RouteActivityEnum.NORDIC_WALKING;
        break;
      case 16:
        route = Route.RouteActivityEnum.MONUMENTAL_TREES;
        break;
      default:
        route = Route.RouteActivityEnum.HIKING;
        break;
    }

    return route.ordinal();
  }

  /**
   * The ordinal must lie within RouteStatusEnum.values() or the array access throws
   * ArrayIndexOutOfBoundsException. CLOSED and CONDITIONED get their own icons and every other
   * status shows the open icon.
   */
  public static int routeStatusIcon(int ordinal) {
    Route.RouteStatusEnum status = Route.RouteStatusEnum.values()[ordinal];
    switch (status) {
      case CLOSED:
        return R.drawable.ic_route_state_closed;
      case CONDITIONED:
        return R.drawable.ic_route_state_conditioned;
      default:
        return R.drawable.ic_route_state_open;
    }
  }

  // Uses the same index scheme as routeActivityOrdinalFromIndex
  public static int routeTypeIcon(int index, boolean withAlpha) {
    // withAlpha picks the _plus variant of a drawable. Indices 0 to 6 and 12 all show the mountain
    // bike and 10 and 11 the walker, while 13 and 14 ignore withAlpha. Any index without a case,
    // such as -1 or 15, gets the walking icon, matching HIKING being the default in the index
    // lookup.
    switch (index) {
      case 0:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case 1:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case 2:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case 3:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case 4:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case 5:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case 6:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case 7:
        return withAlpha ? R.drawable.ic_bike_plus : R.drawable.ic_bike;
      case 8:
        return withAlpha ? R.drawable.ic_running_plus : R.drawable.ic_running;
      case 9:
        return withAlpha ? R.drawable.ic_family_walk_plus : R.drawable.ic_family_walk;
      case 10:
        return withAlpha ? R.drawable.ic_walk_plus : R.drawable.ic_walk;
      case 11:
        return withAlpha ? R.drawable.ic_walk_plus : R.drawable.ic_walk;
      case 12:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case 13:
        return R.drawable.ic_nordic_walking;
      case 14:
        return R.drawable.ic_monumental_trees;
    }

    return withAlpha ? R.drawable.ic_walk_plus : R.drawable.ic_walk;
  }

  /**
   * Maps a zero-based index to a RouteActivityEnum ordinal. For indices 0 to 9 it equals
   * routeActivityOrdinalFromCode(index + 1), but from 11 on it skips MYCOLOGY: index 11 is
   * GEO_ROUTES_ON_FOOT, which the code scheme places at 13. Index 10, and any index without a
   * case, yields HIKING, so this scheme can never produce MYCOLOGY.
   */
  public static int routeActivityOrdinalFromIndex(int codeAsIndex) {
    Route.RouteActivityEnum route;
    switch (codeAsIndex) {
      case 0:
        route = Route.RouteActivityEnum.MTB;
        break;
      case 1:
        route = Route.RouteActivityEnum.MTB_ENDURO;
        break;
      case 2:
        route = Route.RouteActivityEnum.MTB_BEGINNER;
        break;
      case 3:
        route = Route.RouteActivityEnum.MTB_SPECIAL;
        break;
      case 4:
        route = Route.RouteActivityEnum.MTB_EBIKE;
        break;
      case 5:
        route = Route.RouteActivityEnum.MTB_RALLY;
        break;
      case 6:
        route = Route.RouteActivityEnum.MTB_GRAVEL;
        break;
      case 7:
        route = Route.RouteActivityEnum.BIKE;
        break;
      case 8:
        route = Route.RouteActivityEnum.TRAIL_RUNNING;
        break;
      case 9:
        route = Route.RouteActivityEnum.FAMILY_HIKING;
        break;
      case 11:
        route = Route.RouteActivityEnum.GEO_ROUTES_ON_FOOT;
        break;
      case 12:
        route = Route.RouteActivityEnum.GEO_ROUTES_MTB;
        break;
      case 13:
        route = Route.RouteActivityEnum.NORDIC_WALKING;
        break;
      case 14:
        route = Route.RouteActivityEnum.MONUMENTAL_TREES;
        break;
      default:
        route = Route.RouteActivityEnum.HIKING;
        break;
    }

    return route.ordinal();
  }

  /**
   * Icon lookup for Track.TrackActivityEnum ordinals, which must lie within values(). Unlike
   * routeActivityIcon, both GEO_ROUTES cases here ignore withAlpha and return the plain walking or
   * mountain bike drawable, as do MYCOLOGY, NORDIC_WALKING and MONUMENTAL_TREES.
   */
  public static int trackActivityIcon(int ordinal, boolean withAlpha) {
    Track.TrackActivityEnum track = Track.TrackActivityEnum.values()[ordinal];
    switch (track) {
      case MTB:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case MTB_ENDURO:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case MTB_BEGINNER:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case MTB_SPECIAL:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case MTB_EBIKE:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case MTB_RALLY:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case MTB_GRAVEL:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case BIKE:
        return withAlpha ? R.drawable.ic_bike_plus : R.drawable.ic_bike;
      case TRAIL_RUNNING:
        return withAlpha ? R.drawable.ic_running_plus : R.drawable.ic_running;
      case FAMILY_HIKING:
        return withAlpha ? R.drawable.ic_family_walk_plus : R.drawable.ic_family_walk;
      case HIKING:
        return withAlpha ? R.drawable.ic_walk_plus : R.drawable.ic_walk;
      case MYCOLOGY:
        return R.drawable.ic_mycology;
      case GEO_ROUTES_ON_FOOT:
        return R.drawable.ic_walk;
      case GEO_ROUTES_MTB:
        return R.drawable.ic_mountain_bike;
      case NORDIC_WALKING:
        return R.drawable.ic_nordic_walking;
      case MONUMENTAL_TREES:
        return R.drawable.ic_monumental_trees;
    }

    // Reached only for a constant with no case above, which then gets the hiking icon.
    return withAlpha ? R.drawable.ic_walk_plus : R.drawable.ic_walk;
  }


  /**
   * Legacy zero-based index scheme: 0 to 9 match routeActivityOrdinalFromIndex, but 11 is MYCOLOGY
   * and every later entry sits one slot higher, ending with MONUMENTAL_TREES at 15. Index 10 has
   * no case and relies on the HIKING default, which keeps it aligned with
   * routeActivityCodeFromOrdinal mapping HIKING to 10.
   */
  public static int routeActivityOrdinalFromLegacyIndex(int index) {
    Route.RouteActivityEnum route;
    switch (index) {
      case 0:
        route = Route.RouteActivityEnum.MTB;
        break;
      case 1:
        route = Route.RouteActivityEnum.MTB_ENDURO;
        break;
      case 2:
        route = Route.RouteActivityEnum.MTB_BEGINNER;
        break;
      case 3:
        route = Route.RouteActivityEnum.MTB_SPECIAL;
        break;
      case 4:
        route = Route.RouteActivityEnum.MTB_EBIKE;
        break;
      case 5:
        route = Route.RouteActivityEnum.MTB_RALLY;
        break;
      case 6:
        route = Route.RouteActivityEnum.MTB_GRAVEL;
        break;
      case 7:
        route = Route.RouteActivityEnum.BIKE;
        break;
      case 8:
        route = Route.RouteActivityEnum.TRAIL_RUNNING;
        break;
      case 9:
        route = Route.RouteActivityEnum.FAMILY_HIKING;
        break;
      case 11:
        route = Route.RouteActivityEnum.MYCOLOGY;
        break;
      case 12:
        route = Route.RouteActivityEnum.GEO_ROUTES_ON_FOOT;
        break;
      case 13:
        route = Route.RouteActivityEnum.GEO_ROUTES_MTB;
        break;
      case 14:
        route = Route.RouteActivityEnum.NORDIC_WALKING;
        break;
      case 15:
        route = Route.RouteActivityEnum.MONUMENTAL_TREES;
        break;
      default:
        route = Route.RouteActivityEnum.HIKING;
        break;
    }

    return route.ordinal();
  }


  /**
   * Inverse of routeActivityOrdinalFromLegacyIndex: feeding a returned code back in gives the same
   * ordinal for each listed constant, e.g. MYCOLOGY gives 11 and legacy index 11 gives MYCOLOGY
   * again. It does not invert routeActivityOrdinalFromCode, whose codes are one higher for most
   * activities, so MTB is 0 here but 1 there.
   */
  public static int routeActivityCodeFromOrdinal(int ordinal) {
    int code;
    Route.RouteActivityEnum route = Route.RouteActivityEnum.values()[ordinal];
    switch (route) {
      case MTB:
        code = 0;
        break;
      case MTB_ENDURO:
        code = 1;
        break;
      case MTB_BEGINNER:
        code = 2;
        break;
      case MTB_SPECIAL:
        code = 3;
        break;
      case MTB_EBIKE:
        code = 4;
        break;
      case MTB_RALLY:
        code = 5;
        break;
      case MTB_GRAVEL:
        code = 6;
        break;
      case BIKE:
        code = 7;
        break;
      case TRAIL_RUNNING:
        code = 8;
        break;
      case FAMILY_HIKING:
        code = 9;
        break;
      case HIKING:
        code = 10;
        break;
      case MYCOLOGY:
        code = 11;
        break;
      case GEO_ROUTES_ON_FOOT:
        code = 12;
        break;
      case GEO_ROUTES_MTB:
        code = 13;
        break;
      case NORDIC_WALKING:
        code = 14;
        break;
      case MONUMENTAL_TREES:
        code = 15;
        break;
      // Taken only for a constant without its own case; it shares code 10 with HIKING, so the
      // legacy lookup turns it back into HIKING.
      default:
        code = 10;
        break;
    }

    return code;
  }

  /**
   * The ordinal must lie within values(), so the -1 from routeActivityOrdinalFromCode would throw
   * here. withAlpha selects the _plus variant except for MYCOLOGY, NORDIC_WALKING and
   * MONUMENTAL_TREES, which have a single icon; both GEO_ROUTES cases do honour withAlpha here.
   */
  public static int routeActivityIcon(int ordinal, boolean withAlpha) {
    Route.RouteActivityEnum route = Route.RouteActivityEnum.values()[ordinal];
    switch (route) {
      case MTB:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case MTB_ENDURO:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case MTB_BEGINNER:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case MTB_SPECIAL:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case BIKE:
        return withAlpha ? R.drawable.ic_bike_plus : R.drawable.ic_bike;
      case TRAIL_RUNNING:
        return withAlpha ? R.drawable.ic_running_plus : R.drawable.ic_running;
      case FAMILY_HIKING:
        return withAlpha ? R.drawable.ic_family_walk_plus : R.drawable.ic_family_walk;
      case MTB_EBIKE:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case MTB_RALLY:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case MTB_GRAVEL:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case MYCOLOGY:
        return R.drawable.ic_mycology;
      case GEO_ROUTES_ON_FOOT:
        return withAlpha ? R.drawable.ic_walk_plus : R.drawable.ic_walk;
      case GEO_ROUTES_MTB:
        return withAlpha ? R.drawable.ic_mountain_bike_plus : R.drawable.ic_mountain_bike;
      case NORDIC_WALKING:
        return R.drawable.ic_nordic_walking;
      case MONUMENTAL_TREES:
        return R.drawable.ic_monumental_trees;
      case HIKING:
        return withAlpha ? R.drawable.ic_walk_plus : R.drawable.ic_walk;
    }

    return withAlpha ? R.drawable.ic_walk_plus : R.drawable.ic_walk;
  }

  /**
   * Returns an R.color id, not a resolved color, so it must still be resolved through Resources to
   * get an ARGB value. BLUE, RED, RED_PLUS and BLACK map to their own colors and any other level
   * falls to the green default.
   */
  public static int routeLevelColor(int ordinal) {
    int color;
    Route.RouteLevelEnum level = Route.RouteLevelEnum.values()[ordinal];
    switch (level) {
      case BLUE:
        color = R.color.route_level_blue;
        break;
      case RED:
        color = R.color.route_level_red;
        break;
      case RED_PLUS:
        color = R.color.route_level_red_plus;
        break;
      case BLACK:
        color = R.color.route_level_black;
        break;
      default:
        color = R.color.route_level_green;
        break;
    }

    return color;
  }

  public static int circleIcon(int percentage) {
    return R.drawable.circle;
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The flag comes from a boolean resource, so it can vary by build configuration or resource
    // qualifier without code changes.
    this.commentsEnabled = this.getResources().getBoolean(R.bool.config_activity_route_comments_enabled);
    // Sets the application field inherited from BaseActivity; the cast throws ClassCastException
    // if the app runs under a different Application class.
    this.application = (Application) this.getApplication();

    this.elementTitle = null;
    this.routeId = null;

    // hasExtra is checked first because getLongExtra alone would return defaultElementId instead
    // of leaving routeId null.
    if (this.getIntent().hasExtra(elementIdParam)) {
      this.routeId = this.getIntent().getLongExtra(elementIdParam, BaseDataActivity.defaultElementId);
    }
    if (this.getIntent().hasExtra(elementTitleParam)) {
      this.elementTitle = this.getIntent().getStringExtra(elementTitleParam);
    }
  }

  @Override
  protected void onDestroy() {
    // Clears the Intent-derived state before the base class tears down, so getRouteId returns null
    // afterwards.
    this.routeId = null;
    this.elementTitle = null;

    super.onDestroy();
  }

  public boolean isCommentsEnabled() {
    return commentsEnabled;
  }

  /**
   * Null when no id extra was supplied or after onDestroy; equals defaultElementId when the extra
   * had a non-long type.
   */
  public Long getRouteId() {
    return routeId;
  }
}
