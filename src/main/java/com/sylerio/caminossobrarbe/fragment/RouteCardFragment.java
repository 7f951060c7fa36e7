/*
 * Builds a route detail card from the Route held by the owning RouteCardActivity. It fills text
 * rows, hides containers whose data is missing, adds one tinted icon per activity, loads the
 * profile, overview and gallery images, and wires click handlers that hand off to the activity
 * (full-screen image, gallery, start route, expanded map, event list, export). onCreateView sets
 * the base map fragment's flags before calling super and only then reads the route. showRouteOnMap
 * pushes the route and plots into the current map activity's Facade and starts its update timer
 * once data has loaded. routeMapLoaded lets onResume restart that timer, while onPause and
 * onDestroy cancel the refresh.
 */
package com.sylerio.caminossobrarbe.fragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.BaseDataActivity;
import com.sylerio.caminossobrarbe.activity.BaseDownloadDataActivity;
import com.sylerio.caminossobrarbe.activity.ExpandedMapRouteCardActivity;
import com.sylerio.caminossobrarbe.activity.RouteCardActivity;
import com.sylerio.caminossobrarbe.activity.RouteCardStaticMapActivity;
import com.sylerio.caminossobrarbe.activity.StartRouteActivity;
import com.sylerio.caminossobrarbe.api.ApiUtils;
import com.sylerio.caminossobrarbe.api.model.entities.Plot;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.mapviewer.Facade;
import com.sylerio.gsl_map_lib.ActionListener;
import com.sylerio.gsl_map_lib.Event;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Locale;

public class RouteCardFragment extends BaseMapFragment {

    /**
     * View returned by super.onCreateView; loadImages and the one-shot layout listener look views
     * up in it, and onDestroy clears it.
     */
    View rootView;
    /**
     * Owning activity, cast in onCreateView and set to null in onDestroy; image sizing, tinting,
     * string lookups and every click handler read it.
     */
    RouteCardActivity activity;
    Route route;
    /**
     * Becomes true only at the end of the data-loaded handler in showRouteOnMap; onResume restarts
     * the facade timer only when it is true.
     */
    boolean routeMapLoaded=false;
    /**
     * Created lazily by the first loadImageView call and reused for every image with no source or
     * with a failed or cancelled load. Every thumbnail gets the same computed size, so one bitmap
     * fits all of them. onDestroy recycles it.
     */
    Bitmap placeholderBitmap=null;
    /**
     * Last toast shown by showToast, kept so cancelToast and onDestroy can dismiss it.
     */
    Toast toast;

    @Override
    protected int getLayoutResId(){
        return R.layout.fragment_route_card;
    }

    @Override
    protected Class getActivityClass() {
        // The casts of the current activity to RouteCardStaticMapActivity in stopMapFacade,
        // onResume and showRouteOnMap match the class returned here.
        return RouteCardStaticMapActivity.class;
    }

    /**
     * Joins the documents path, "/" and each relative name to get a full path, for example base
     * "docs" and profileUrl "p.png" give "docs/p.png". A slot gets that path only when the network
     * is up or the file is already cached. Otherwise it gets null, which shows the placeholder, so
     * offline use never starts a download that cannot finish.
     */
    public void loadImages(){
        boolean connectedToNet= AppUtils.isNetworkAvailable(activity);
        String imgBasePath=((Application)activity.getApplication()).service.getDocumentsPath();
        String imgPath;

        if (route.profileUrl!=null && !route.profileUrl.isEmpty()) {
            imgPath=imgBasePath+"/"+route.profileUrl;
            if (connectedToNet || AppUtils.isImageCached(imgPath)) {
                loadImageView(rootView,imgPath, R.id.route_card_profile_img,getString(R.string.profile_image_title));
            } else {
                loadImageView(rootView,null, R.id.route_card_profile_img,getString(R.string.profile_image_title));
            }
        } else {
            loadImageView(rootView,null, R.id.route_card_profile_img,getString(R.string.profile_image_title));
        }

        if (route.mapUrl!=null && !route.mapUrl.isEmpty()) {
            imgPath=imgBasePath+"/"+route.mapUrl;
            if (connectedToNet || AppUtils.isImageCached(imgPath)) {
                loadImageView(rootView,imgPath, R.id.route_card_overview_img,getString(R.string.overview_map_image_title));
            } else {
                loadImageView(rootView,null, R.id.route_card_overview_img,getString(R.string.overview_map_image_title));
            }
        } else {
            loadImageView(rootView,null, R.id.route_card_overview_img,getString(R.string.overview_map_image_title));
        }

        // The comma-separated list is turned into full paths and stored in route.imageUrls, which
        // the gallery click handler later passes to openImageGallery. For example "a.jpg,b.jpg"
        // becomes ["docs/a.jpg","docs/b.jpg"].
        if (route.imagesList!=null && !route.imagesList.isEmpty()) {
            String[] thumbs = route.imagesList.split(",");
            int noOfImg = thumbs.length;
            for (int i = 0; i < noOfImg; i++) {
                imgPath=imgBasePath+"/"+thumbs[i];
                thumbs[i]=imgPath;
            }
            route.imageUrls=thumbs;

            // Only the first image is shown as the gallery thumbnail, so only its cache state is
            // checked.
            if (route.imageUrls.length>0 &&
                    (connectedToNet || AppUtils.isImageCached(route.imageUrls[0]))) {
                loadThumbnail(rootView,route.imageUrls[0], R.id.route_card_gallery_img);
            } else {
                loadThumbnail(rootView,null, R.id.route_card_gallery_img);
            }
        } else {
            loadThumbnail(rootView,null, R.id.route_card_gallery_img);
        }
    }

    /**
     * Passes a null title, so loadImageView sets no img_title tag and the offline click opens the
     * image with a null title.
     */
    private void loadThumbnail(View rootView,final String src, int thumbImgId) {
        loadImageView(rootView,src,thumbImgId,null);
    }

    /**
     * Sizes the view, shows the placeholder or starts an asynchronous load, and attaches a click
     * handler. Views missing from the layout are skipped silently.
     */
    private void loadImageView(View rootView,final String src, int thumbImgId, String imgTitle) {
            final ImageView imgView = (ImageView) rootView.findViewById(thumbImgId);
            if (imgView == null) return;
            imgView.setVisibility(View.VISIBLE);

            ViewGroup.LayoutParams layoutParams = imgView.getLayoutParams();
            // Usable row width is the screen width minus two vertical activity margins and six
            // horizontal thumbnail margins. For example, with a 1080 px screen, a 32 px margin and
            // an 8 px thumbnail margin: 1080-64-48=968, then thumbWidth=322 and
            // thumbHeight=3*322/4=241, because integer division truncates. The result is a 4:3 box
            // a third of the row wide.
            int galleryWidth=(AppUtils.getScreenSize(activity)[0])
                    -2*activity.getResources().getDimensionPixelSize(R.dimen.activity_vertical_margin)
                    -6*activity.getResources().getDimensionPixelSize(R.dimen.activity_image_gallery_small_thumb_margin_horizontal);
            int thumbWidth=galleryWidth/3;
            int thumbHeight=3*thumbWidth/4;
            layoutParams.width = thumbWidth;
            layoutParams.height = thumbHeight;
            imgView.setLayoutParams(layoutParams);

            // An OutOfMemoryError leaves the field null. This call and later ones then set no
            // placeholder, and the next call tries to create it again.
            if (placeholderBitmap==null) {
                try {
                    placeholderBitmap = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.ARGB_8888);
                    placeholderBitmap.eraseColor(
                            activity.getResources().getColor(R.color.card_gallery_image_background)
                    );
                } catch(OutOfMemoryError e) {
                    e.printStackTrace();
                    placeholderBitmap=null;
                }
            }

            // An empty source sets only the placeholder. No tags and no click listener are
            // attached, so the view does not open anything.
            if (src==null || src.isEmpty()) {
                if (placeholderBitmap!=null) imgView.setImageBitmap(placeholderBitmap);
            } else {
                // Load the image asynchronously
                imgView.setTag(R.id.img_source, src);
                if (imgTitle!=null) imgView.setTag(R.id.img_title, imgTitle);
                ImageLoader.getInstance().displayImage(
                        src,
                        imgView,
                        new ImageLoadingListener() {
                            @Override
                            public void onLoadingStarted(String imageUri, View view) {
                            }

                            // A failed load falls back to the placeholder and disables the view,
                            // so Android delivers no clicks for an image that cannot be opened.
                            @Override
                            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                                if (placeholderBitmap!=null) imgView.setImageBitmap(placeholderBitmap);
                                imgView.setEnabled(false);
                            }

                            @Override
                            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                            }

                            // A cancelled load is treated the same as a failed one: placeholder
                            // plus a disabled view.
                            @Override
                            public void onLoadingCancelled(String imageUri, View view) {
                                if (placeholderBitmap!=null) imgView.setImageBitmap(placeholderBitmap);
                                imgView.setEnabled(false);
                            }
                        }
                );
                // Online, the gallery thumbnail opens the whole route.imageUrls gallery. Offline,
                // it opens only the shown image full-screen. Every other image opens full-screen
                // with its title.
                imgView.setOnClickListener(thumbImgId == R.id.route_card_gallery_img ?
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (AppUtils.isNetworkAvailable(getActivity()))
                                    activity.openImageGallery(route.imageUrls);
                                else {
                                    String src = (String) view.getTag(R.id.img_source);
                                    String imgTitle = (String) view.getTag(R.id.img_title);
                                    activity.openImageFullScreen(src, imgTitle);
                                }
                            }
                        } : new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String src = (String) view.getTag(R.id.img_source);
                        String imgTitle = (String) view.getTag(R.id.img_title);
                        activity.openImageFullScreen(src, imgTitle);
                    }
                }
                );
            }
    }

    /**
     * Null-safe wrapper that applies the shared icon colour.
     */
    public void tintIcon(ImageView imgView) {
        if (imgView!=null) tintImage(imgView, R.color.icons);
    }

    /**
     * Tints the drawable the view currently holds, so it must run after setImageResource, as the
     * activity icon loop does.
     */
    public void tintImage(ImageView imgView, int colorId) {
        AppUtils.tintDrawable(activity,imgView.getDrawable(),colorId);
    }

    /**
     * Used for text that may be truncated: tapping it shows the full text in a toast.
     */
    protected void setToastOnClick(TextView tv) {
        tv.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        TextView clickedText = (TextView) view;
                        showToast(clickedText);
                    }
                }
        );
    }

    /**
     * The toast is anchored at the text view's on-screen top-left corner. TOP and LEFT use
     * distinct gravity bits, so adding them equals OR-ing them. The field is overwritten, and only
     * the newest toast is kept for cancelling.
     */
    protected void showToast(TextView tv) {
        int[] tvLoc = new int[]{0, 0};
        tv.getLocationOnScreen(tvLoc);
        toast = Toast.makeText(Application.getAppContext(), tv.getText(), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.TOP + Gravity.LEFT, tvLoc[0], tvLoc[1]);
        toast.show();
    }

    protected void cancelToast() {
        // Only a toast whose view is still visible, or cannot be read, is cancelled.
        if (toast!=null && (toast.getView()==null || toast.getView().getVisibility()==View.VISIBLE)) toast.cancel();
    }

    /**
     * Any failure, including a current activity of another type, is printed and swallowed, so
     * onPause and onDestroy continue.
     */
    private void stopMapFacade() {
        try {
            RouteCardStaticMapActivity activity= (RouteCardStaticMapActivity)getActivityManager().getCurrentActivity();
            if (activity!=null && activity.getFacade()!= null) {
                activity.getFacade().cancelRefresh();
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The three base-class flags are assigned before super.onCreateView so they are already
        // set when the base builds the view.
        activity = (RouteCardActivity) getActivity();

        hideControls=true; //Do not show Top Map Controls
        showLegend=false; //Do not show MAp Legend
        showToolbar=false;

        rootView=super.onCreateView(inflater,container,savedInstanceState);

        // Without a route the bare inflated view is returned. No field is filled and loadImages is
        // not run, so route.imageUrls is never built.
        route = activity.getRoute();
        if (route == null) return rootView;

        // The comments link follows isCommentsEnabled only when the host is a BaseDataActivity.
        // Otherwise it keeps its layout visibility.
        if (getActivity() instanceof BaseDataActivity) {
            View linkCommentsWrapper=rootView.findViewById(R.id.route_card_comments_link);
            if (linkCommentsWrapper != null) {
                linkCommentsWrapper.setVisibility(((BaseDataActivity) getActivity()).isCommentsEnabled() ? View.VISIBLE : View.GONE);
            }
        }

        final TextView routeNameTV=(TextView) rootView.findViewById(R.id.route_card_route_name_value);
        if (routeNameTV!=null) {
            routeNameTV.setText(activity.getRouteTitle());
        }

        final TextView startName=(TextView) rootView.findViewById(R.id.route_card_start_name);
        if (startName != null) {
            // An empty or null start place hides the whole start-name container, not just the
            // text.
            if (route.startPlace != null && !route.startPlace.isEmpty()) {
                startName.setText(route.startPlace);
            } else {
                View startNameContainer=rootView.findViewById(R.id.route_card_start_name_container);
                if (startNameContainer!=null) startNameContainer.setVisibility(View.GONE);
            }
        }

        LinearLayout startRouteButton=(LinearLayout)rootView.findViewById(R.id.activity_start_route);
        if (startRouteButton!=null)  {
            startRouteButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    activity.openActivity(StartRouteActivity.class);
                }
            });
        }

        View showRouteMapScreenButton=rootView.findViewById(R.id.activity_show_route_map);
        if (showRouteMapScreenButton!=null)  {
            showRouteMapScreenButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View view) {
                    activity.openActivity(ExpandedMapRouteCardActivity.class);
                }
            });
        }

        View.OnClickListener fullimgListener=new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.openImageFullScreen((String) view.getTag(R.id.img_source),(String) view.getTag(R.id.img_title));
            }
        };

        ImageView routeStatusIcon =(ImageView)rootView.findViewById(R.id.route_card_route_status_icon);
        if (routeStatusIcon!=null) {
            routeStatusIcon.setImageResource(BaseDataActivity.routeStatusIcon(route.statusId));
            routeStatusIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    activity.openEventList();
                }
            });
        }

        TextView distanceValue = (TextView) rootView.findViewById(R.id.route_card_distance_value);
        if (distanceValue!=null) {
            String noValue=activity.getString(R.string.no_value);
            // Distance gets a " km" suffix, for example 12.5 becomes "12.5 km". A null value shows
            // the no_value string.
            String distance=route.distance != null ? route.distance + " km" : noValue;
            distanceValue.setText(distance);
        }

        TextView timeValue = (TextView) rootView.findViewById(R.id.route_card_duration_value);
        if (timeValue!=null) {
            String noValue=activity.getString(R.string.no_time_value);
            String time=noValue;
            // Minutes are split into hours and a zero-padded remainder: 135 gives "2:15 h" and 65
            // gives "1:05 h". Null or non-positive values keep no_time_value.
            if (route.estimatedTimeMinutes != null && route.estimatedTimeMinutes>0) {
                int hours=route.estimatedTimeMinutes/60;
                int minutes=route.estimatedTimeMinutes%60;
                time=hours+":"+(minutes<10 ? "0" : "")+minutes+" h";
            }
            timeValue.setText(time);
        }

        TextView ascentValue = (TextView) rootView.findViewById(R.id.route_card_ascent_value);
        if (ascentValue!=null) {
            String noValue=activity.getString(R.string.no_value);
            // Ascent gets an " m" suffix. A null value shows no_value.
            String ascent=route.accumulatedAscent != null ? route.accumulatedAscent + " m" : noValue;
            ascentValue.setText(ascent);
        }

        LinearLayout activityCont=(LinearLayout)rootView.findViewById(R.id.route_card_activity_container);
        if (activityCont!=null) {
            if (route.activityList!=null) {
                ViewGroup.LayoutParams lp=new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT
                );

                // Each entry of the split activity list becomes one ImageView. An empty entry
                // counts as HIKING, and the others are trimmed and parsed as an activity id. The
                // icon colour comes from levelId, with null counting as level 0. The
                // level-specific icon variant is requested only for RED_PLUS.
                String[] activities = ApiUtils.splitElements(route.activityList);
                boolean cc=false;
                int noOfActivities=activities.length;
                if (activities.length>0) {
                    for (String act : activities) {
                        int routeLevel = route.levelId != null ? route.levelId : 0;
                        int colorId = BaseDataActivity.routeLevelColor(routeLevel);
                        act = act.isEmpty() ? String.valueOf(Route.RouteActivityEnum.HIKING.ordinal()) : act.trim();
                        int activityInt = Integer.parseInt(act);
                        boolean applyLevelColor =
                                (routeLevel == Route.RouteLevelEnum.RED_PLUS.ordinal());
                        int imageId = BaseDataActivity.routeActivityIcon(activityInt, applyLevelColor);

                        ImageView activityView = new ImageView(getActivity());
                        activityView.setLayoutParams(lp);
                        activityView.setImageResource(imageId);
                        // Only the first icon gets left padding
                        int left=cc ? 0 : activity.getResources().getDimensionPixelSize(R.dimen.search_route_list_activity_icon_padding_wide);
                        activityView.setPadding(
                            left,
                            activity.getResources().getDimensionPixelSize(R.dimen.search_route_list_activity_icon_padding_high),
                            activity.getResources().getDimensionPixelSize(R.dimen.search_route_list_activity_icon_padding_wide),
                            activity.getResources().getDimensionPixelSize(R.dimen.search_route_list_activity_icon_padding_high)
                        );
                        cc=true;
                        // Tinting comes after setImageResource because tintImage works on the
                        // drawable already in the view.
                        tintImage(activityView, colorId);
                        activityCont.addView(activityView);
                    }
                }
                // Whether the list is empty or null, the no_value label replaces the container,
                // but only if that label exists in the layout.
                if (noOfActivities==0) {
                    View activityNoValue=rootView.findViewById(R.id.route_card_activity_no_value);
                    if (activityNoValue != null) {
                        activityNoValue.setVisibility(View.VISIBLE);
                        activityCont.setVisibility(View.GONE);
                    }
                }
            }
            else {
                View activityNoValue = rootView.findViewById(R.id.route_card_activity_no_value);
                if (activityNoValue != null) {
                    activityNoValue.setVisibility(View.VISIBLE);
                    activityCont.setVisibility(View.GONE);
                }
            }
        }

        // The device language chooses which translated Route fields are shown: English uses the En
        // fields, French the Fr fields, and any other language the Es fields.
        Locale currentLocale = Locale.getDefault();
        String cl=currentLocale.getLanguage();

        View serLayout=rootView.findViewById(R.id.route_card_starting_point_container);
        TextView tv=(TextView) rootView.findViewById(R.id.route_card_starting_point_value);
        if (tv!=null) {
            if (route.startPlace!=null && !route.startPlace.isEmpty()) tv.setText(route.startPlace);
            else serLayout.setVisibility(View.GONE);
        }

        serLayout=rootView.findViewById(R.id.route_card_end_point_container);
        tv=(TextView) rootView.findViewById(R.id.route_card_end_point_value);
        if (tv!=null) {
            if (route.arrivalPlace!=null && !route.arrivalPlace.isEmpty()) tv.setText(route.arrivalPlace);
            else serLayout.setVisibility(View.GONE);
        }

        serLayout=rootView.findViewById(R.id.route_card_zone_container);
        tv=(TextView) rootView.findViewById(R.id.route_card_zone_value);
        if (tv!=null) {
            String text="";
            // Zone ids are trimmed, literal "null" entries are skipped, and each id is looked up
            // at index+1 in zone_filter_values. For example "0, 2" gives zoneArray[1] + ", " +
            // zoneArray[3]. If no name is collected, the container is hidden.
            if (route.zonesList!=null && !route.zonesList.isEmpty()) {
                String[] zoneIds = ApiUtils.splitElements(route.zonesList);
                if (zoneIds!=null && zoneIds.length>0) {
                    String[] zoneArray = activity.getResources().getStringArray(R.array.zone_filter_values);
                    for (String zoneId : zoneIds) {
                        zoneId=zoneId.trim();
                        if (zoneId.equals("null")) continue;
                        int index=Integer.parseInt(zoneId.trim());
                        String zoneName = zoneArray[index + 1];
                        text += (text.isEmpty() ? "" : ", ") + zoneName;
                    }
                }
            }
            if (!text.isEmpty()) tv.setText(text);
            else serLayout.setVisibility(View.GONE);
        }

        serLayout=rootView.findViewById(R.id.route_card_recommended_season_txt_container);
        tv=(TextView) rootView.findViewById(R.id.route_card_recommended_season_txt_value);
        if (tv!=null) {
            String text=null;
            if (cl.equals(Locale.ENGLISH.getLanguage())) {
                text = route.recommendedSeasonsEn;
            } else if (cl.equals(Locale.FRENCH.getLanguage())) {
                text = route.recommendedSeasonsFr;
            } else {
                text = route.recommendedSeasonsEs;
            }
            if (text!=null && !text.isEmpty()) tv.setText(text);
            else serLayout.setVisibility(View.GONE);
        }

        serLayout=rootView.findViewById(R.id.route_card_recommended_season_list_container);
        tv=(TextView) rootView.findViewById(R.id.route_card_recommended_season_list_value);
        if (tv!=null) {
            String text="";
            if (route.seasonsList!=null && !route.seasonsList.isEmpty()) {
                // Same decoding as the zones: trimmed ids, "null" skipped, and names read at
                // index+1 of recommended_season_filter_values, joined with ", ".
                String[] seasonIds = ApiUtils.splitElements(route.seasonsList);
                if (seasonIds!=null && seasonIds.length>0) {
                    String[] seasonArray = activity.getResources().getStringArray(R.array.recommended_season_filter_values);
                    for (String seasonId : seasonIds) {
                        seasonId=seasonId.trim();
                        if (seasonId.equals("null")) continue;
                        int index=Integer.parseInt(seasonId.trim());
                        String seasonName = seasonArray[index + 1];
                        text += (text.isEmpty() ? "" : ", ") + seasonName;
                    }
                }
            }
            if (!text.isEmpty()) tv.setText(text);
            else serLayout.setVisibility(View.GONE);
        }

        final String yesStr = activity.getString(R.string.bool_value_yes);
        final String noStr = activity.getString(R.string.bool_value_no);

        // A null Boolean is shown as no, the same as false.
        tv=(TextView) rootView.findViewById(R.id.route_card_variant_value);
        if (tv!=null) {
            tv.setText(
                    (route.isAlternative!=null && route.isAlternative) ? yesStr : noStr
            );
        }

        tv=(TextView) rootView.findViewById(R.id.route_card_circular_value);
        if (tv!=null) {
            tv.setText(
                    (route.circular!=null && route.circular) ? yesStr : noStr
            );
        }

        serLayout=rootView.findViewById(R.id.route_card_terrain_container);
        tv=(TextView) rootView.findViewById(R.id.route_card_terrain_value);
        if (tv!=null) {
            String text=null;
            if (cl.equals(Locale.ENGLISH.getLanguage())) {
                text = route.terrainsEn;
            } else if (cl.equals(Locale.FRENCH.getLanguage())) {
                text = route.terrainsFr;
            } else {
                text = route.terrainsEs;
            }
            if (text!=null && !text.isEmpty()) tv.setText(text);
            else serLayout.setVisibility(View.GONE);
        }

        serLayout=rootView.findViewById(R.id.route_card_trail_path_percentage_container);
        tv=(TextView) rootView.findViewById(R.id.route_card_trail_path_percentage_value);
        if (tv!=null) {
            String text="";
            // Null and 0 both hide the row. Any other value is shown as its plain number, with no
            // unit added.
            if (route.trailDistancePercentage!=null && route.trailDistancePercentage!=0)
                text+=route.trailDistancePercentage;
            if (text!=null && !text.isEmpty()) tv.setText(text);
            else serLayout.setVisibility(View.GONE);
        }

        tv=(TextView) rootView.findViewById(R.id.route_card_signaled_value);
        if (tv!=null) {
            // The validity check runs first, so values() is indexed only with an accepted id. The
            // answer is yes only when that id is BEACONS.
            tv.setText(
                    (Route.isValidSignalingId(route.signalingId) && Route.SignalingTypeEnum.values()[route.signalingId]==Route.SignalingTypeEnum.BEACONS) ? yesStr : noStr
            );
        }
        try {
            tv = (TextView) rootView.findViewById(R.id.route_card_mud_compatible_value);
            if (tv != null) {
                // The mud-compatible row is made visible only when the id resolves to a string. If
                // the lookup throws, the exception is printed and the row keeps its layout
                // visibility.
                String text =
                        Route.isValidMudCompatibleId(route.mudCompatibleId) ?
                                getString(Route.getMudCompatibleValueResource(route.mudCompatibleId)) :
                                null;
                if (text != null) {
                    tv.setText(text);
                    View tableRow=rootView.findViewById(R.id.route_card_mud_compatible_row);
                    if (tableRow!=null) tableRow.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        serLayout=rootView.findViewById(R.id.route_card_description_container);
        tv=(TextView) rootView.findViewById(R.id.route_card_description_value);
        if (tv!=null) {
            String text=null;
            if (cl.equals(Locale.ENGLISH.getLanguage())) {
                text = route.descriptionsEn;
            } else if (cl.equals(Locale.FRENCH.getLanguage())) {
                text = route.descriptionsFr;
            } else {
                text = route.descriptionsEs;
            }
            if (text!=null && !text.isEmpty()) tv.setText(text);
            else serLayout.setVisibility(View.GONE);
        }

        serLayout=rootView.findViewById(R.id.route_card_points_of_interest_container);
        tv=(TextView) rootView.findViewById(R.id.route_card_points_of_interest_value);
        if (tv!=null) {
            String text=null;
            if (cl.equals(Locale.ENGLISH.getLanguage())) {
                text = route.pointsOfInterestsEn;
            } else if (cl.equals(Locale.FRENCH.getLanguage())) {
                text = route.pointsOfInterestsFr;
            } else {
                text = route.pointsOfInterestsEs;
            }
            if (text!=null && !text.isEmpty()) tv.setText(text);
            else serLayout.setVisibility(View.GONE);
        }

        View imgCont = rootView.findViewById(R.id.route_card_img_container);
        if (imgCont!=null) {
            ViewGroup.LayoutParams layoutParams = imgCont.getLayoutParams();
            // Container height is the screen height divided by the integer resource, for example
            // 1920/4 = 480 px.
            layoutParams.height=AppUtils.getScreenSize(activity)[1]/activity.getResources().getInteger(R.integer.constant_card_image_display_height_proportion);
            imgCont.setLayoutParams(layoutParams);
            imgCont.setVisibility(View.VISIBLE);
        }

        // Runs after the route is read and the image container is sized.
        loadImages();

        // The download icon is the only one left untinted. It is clickable only when the route has
        // a trackUrl and is disabled otherwise. RouteCardActivity is used as a
        // BaseDownloadDataActivity to start the export.
        int [] iconIds = new int[] { R.id.route_card_start_icon, R.id.route_card_download_icon, R.id.route_card_distance_icon, R.id.route_card_time_icon, R.id.route_card_ascent_icon };
        for (int i=0; i<iconIds.length; i++) {
            int iconId=iconIds[i];
            ImageView icon = (ImageView) rootView.findViewById(iconId);
            if (iconId==R.id.route_card_download_icon) {
                if (route.trackUrl!=null && !route.trackUrl.isEmpty()) {
                    icon.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            BaseDownloadDataActivity downloadActivity=activity;
                            if (downloadActivity!=null) downloadActivity.startExport();
                        }
                    });
                } else {
                    icon.setEnabled(false);
                }
            } else {
                tintIcon(icon);
            }
        }

        // Upper-cases the listed caption views in place.
        AppUtils.setTextsToUpperCase(
                rootView,
                new int[] {
                        R.id.route_card_starting_point_caption,
                        R.id.route_card_end_point_caption,
                        R.id.route_card_zone_caption,
                        R.id.route_card_season_list_caption,
                        R.id.route_card_recommended_season_txt_caption,
                        R.id.route_trail_path_percentage_caption,
                        R.id.route_card_terrain_caption,
                        R.id.route_card_signaled_caption,
                        R.id.route_card_variant_caption,
                        R.id.route_card_circular_caption,
                        R.id.route_card_description_caption,
                        R.id.route_card_points_of_interest_caption,
                        R.id.route_card_mud_compatible_caption
                }
        );


        View card = rootView;
        if (card != null) {
            // Ellipsis can only be detected once the views are laid out, so these checks wait for
            // the first global layout.
            card.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    if (AppUtils.isEllipsized(startName)) {
                        // A truncated start name becomes tappable to show its full text.
                        setToastOnClick(startName);
                    }
                    // Shrink ellipsized captions and let them wrap to two lines
                    int[] distTimeAscentCaptionIds=new int[] { R.id.route_card_distance_caption, R.id.route_card_time_caption, R.id.route_card_ascent_caption, R.id.route_card_activity_caption };
                    for (int i=0; i<distTimeAscentCaptionIds.length; i++) {
                        int captionId = distTimeAscentCaptionIds[i];
                        TextView caption = (TextView) rootView.findViewById(captionId);
                        if (caption != null && AppUtils.isEllipsized(caption)) {
                            // getDimension returns pixels, hence the COMPLEX_UNIT_PX unit.
                            caption.setTextSize(
                                    TypedValue.COMPLEX_UNIT_PX,
                                    getResources().getDimension(R.dimen.text_xxsmall)
                            );
                            caption.setMaxLines(2);
                        }
                    }
                    // Removing the listener makes it run once. Without this, every later layout
                    // pass, including the one set off by the size changes above, would run the
                    // checks again.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        // The toast and the placeholder bitmap are released, and map refresh is stopped, before
        // super.onDestroy. Only after that are the activity, route and root view references
        // dropped.
        cancelToast();
        toast=null;

        if (placeholderBitmap!=null) {
            placeholderBitmap.recycle();
            placeholderBitmap=null;
        }

        stopMapFacade();
        super.onDestroy();
        activity=null;
        route=null;
        rootView=null;
    }

    @Override
    public void onPause() {
        stopMapFacade();
        super.onPause();
    }

    @Override
    public void onResume() {
        // The timer is restarted only once showRouteOnMap has finished loading map data.
        if (routeMapLoaded) {
            RouteCardStaticMapActivity activity= (RouteCardStaticMapActivity)getActivityManager().getCurrentActivity();
            if (activity!=null && activity.getFacade()!= null) {
                activity.getFacade().startUpdateTimer();
            }
        }
        super.onResume();
    }

    /**
     * Requires the current activity to be a RouteCardStaticMapActivity with a non-null facade. The
     * card's single route is wrapped in a list for addRoutesWithStartingPoints.
     */
    public void showRouteOnMap() {
        final RouteCardStaticMapActivity mapActivity= (RouteCardStaticMapActivity)getActivityManager().getCurrentActivity();
        ArrayList<Route> routes = new ArrayList<Route>();
        routes.add(route);
        final Facade facade=mapActivity.getFacade();
        // Marked not-loaded until afterMapDataLoaded runs, which sets it back to true.
        facade.setAllDataLoaded(false);
        facade.addRoutesWithStartingPoints(routes, false, true, false);
        // Registers a one-shot listener for the map's vector-data-loaded event that starts the
        // update timer and then unregisters itself. It then adds the activity's events, marks all
        // data loaded and records routeMapLoaded for onResume.
        final AppUtils.GenericHandler afterMapDataLoaded = new AppUtils.GenericHandler() {
            @Override
            public void onHandle(Object obj) {
                facade.getMapFacade().getMap().getEvents().register(
                        new ActionListener() {
                            @Override
                            public boolean actionPerformed(Event event) {
                                facade.startUpdateTimer();
                                facade.getMapFacade().getMap().getEvents().unregister(this, getString(R.string.constant_wmsclient_eventVectorDataLoaded));
                                return false;
                            }
                        },
                        getString(R.string.constant_wmsclient_eventVectorDataLoaded)
                );
                facade.addEvents(activity.getEvents(), false);
                facade.setAllDataLoaded(true);
                routeMapLoaded=true;
            }
        };
        final ArrayList<Plot> plots=activity.getPlots();
        facade.addPlots(plots);
        // When plots exist, the handler waits for the plots layer's data-loaded event and
        // unregisters that listener after one run. With null or empty plots it runs at once.
        if (plots!=null && !plots.isEmpty()) {
            facade.getPlotsLayer().getEvents().register(
                new ActionListener() {
                    @Override
                    public boolean actionPerformed(Event event) {
                        afterMapDataLoaded.onHandle(null);
                        facade.getPlotsLayer().getEvents().unregister(this, getString(R.string.constant_wmsclient_eventDataLoaded));
                        return false;
                    }
                },
                getString(R.string.constant_wmsclient_eventDataLoaded)
            );
        } else afterMapDataLoaded.onHandle(null);
    }
}
