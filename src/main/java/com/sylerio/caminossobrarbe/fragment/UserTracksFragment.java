/*
 * Shows the signed-in user's recorded tracks in a list, with each row's name, date, distance, time
 * and activity icons, plus totals for the rows currently visible. Tracks come from
 * app.dataContext. On the first resume, unfinished tracks are offered one at a time in save or
 * discard dialogs before the finished list is loaded. An activity-type filter chosen in a separate
 * selector activity comes back through onActivityResult, is stored as the filter view's tag and is
 * run through TracksAdapter's Filter, which recomputes the totals when it publishes. Deleting a
 * row asks for confirmation, deletes the track on the server when its id is non-negative, then
 * drops it from local storage and from all three in-memory lists.
 */
package com.sylerio.caminossobrarbe.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.collection.LongSparseArray;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.BaseDataActivity;
import com.sylerio.caminossobrarbe.activity.TrackActivityTypeFilterSelectorActivity;
import com.sylerio.caminossobrarbe.activity.UserHistoryActivity;
import com.sylerio.caminossobrarbe.api.ApiUtils;
import com.sylerio.caminossobrarbe.api.model.entities.EntityBase;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.DeleteTrack;
import com.sylerio.caminossobrarbe.fragment.StartRouteFragment.Item;
import com.sylerio.caminossobrarbe.fragment.StartRouteFragment.MultipleSelectionCustomAdapter;
import com.sylerio.caminossobrarbe.widget.CustomMaterialProgressDialog;
import com.rennera.ada.exceptions.AdaFrameworkException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class UserTracksFragment extends BaseFragment {

    /**
     * Each constant's ordinal is the request code passed to startActivityForResult and turned back
     * into a constant in onActivityResult.
     */
    public enum ACTIVITY_FOR_RESULT_REQUEST_CODES {
        SEARCH_FILTER_SELECTION
    }

    /**
     * Keeps two lists: sourceTracks holds every loaded track and visibleTracks those that passed
     * the last filter, and rows, counts and ids all read visibleTracks. Both are copies, so a
     * later change to the caller's list shows only after setSourceTracks and refreshItems run
     * again.
     */
    protected class TracksAdapter extends BaseAdapter implements Filterable {
        List sourceTracks;
        List visibleTracks;

        public TracksAdapter(List<Track> tracks) {
            visibleTracks = new ArrayList<>();
            visibleTracks.addAll(tracks);
            setSourceTracks(tracks);
        }

        /**
         * Hook for subclasses; the base version accepts every track, so filtering without an
         * override leaves all tracks visible.
         */
        protected boolean matchesFilter(Track item, CharSequence constraint) {
            return true;
        }

        /**
         * Called after filter results are published and after refreshItems respectively, each time
         * once notifyDataSetChanged has run.
         */
        protected void onFilterPublished() {}
        protected void onDataRefreshed() {}

        /**
         * Shows every source track again, without applying the last filter result, then notifies
         * the list and calls onDataRefreshed.
         */
        public void refreshItems() {
            if (visibleTracks == null) {
                visibleTracks = new ArrayList<>();
            } else {
                visibleTracks.clear();
            }
            visibleTracks.addAll(sourceTracks);
            notifyDataSetChanged();
            onDataRefreshed();
        }

        /**
         * Replaces the contents rather than the reference, so the adapter never shares a list with
         * the caller. visibleTracks is not touched, so refreshItems or a filter must follow before
         * the change shows.
         */
        public void setSourceTracks(List tracks) {
            if (sourceTracks == null) {
                sourceTracks = new ArrayList<>();
            } else {
                sourceTracks.clear();
            }
            sourceTracks.addAll(tracks);
        }

        @Override
        public int getCount() {
            return (visibleTracks != null) ? visibleTracks.size() : 0;
        }

        @Override
        public Track getItem(int position) {
            return (visibleTracks != null) ? (Track) visibleTracks.get(position) : null;
        }

        /**
         * Maps a visible row to its position in sourceTracks. When both lists are the same size no
         * row is hidden, so the position is used as is; otherwise indexOf finds the first equal
         * track, or -1 if there is none. Callers use this index in the fragment's tracks list,
         * which relies on that list having the same order as sourceTracks, as loadUserTracks sets
         * it.
         */
        public int getSourceIndex(int position) {
            int index = position;
            if (sourceTracks.size() != visibleTracks.size()) {
                index = sourceTracks.indexOf(visibleTracks.get(position));
            }
            return index;
        }

        @Override
        public long getItemId(int position) {
            // Returns the route id, not a track id, so tracks of the same route report the same
            // item id. A missing track, or one recorded without a route, gives 0.
            return (visibleTracks == null || visibleTracks.get(position) == null || ((Track) visibleTracks.get(position)).routeId == null) ? 0 : ((Track) visibleTracks.get(position)).routeId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is only inflated when the list has none to recycle; bindItemView always runs,
            // so a recycled row shows the new track.
            if (convertView == null) {
                convertView = createItemView(position, parent);
            }
            bindItemView(convertView, position);

            return convertView;
        }

        /**
         * Builds one row and caches its child views in a ViewHolder stored as the row's tag, which
         * bindItemView reads back. The delete listener is attached once per row and finds its
         * track through the position tag that bindItemView sets on the button, so a recycled row
         * deletes the track it currently shows.
         */
        public View createItemView(int position, ViewGroup parent){
            ViewHolder viewHolder = new ViewHolder();
            LayoutInflater inflater = LayoutInflater.from(getActivity());
            View convertView = inflater.inflate(R.layout.listitem_user_track, parent, false);

            viewHolder.routeName = (TextView) convertView.findViewById(R.id.tv_route_name);
            viewHolder.dateView = (TextView) convertView.findViewById(R.id.tv_track_date);
            viewHolder.distanceView = (TextView) convertView.findViewById(R.id.tv_track_distance);
            viewHolder.timeView = (TextView) convertView.findViewById(R.id.tv_track_time);
            viewHolder.deleteButton = (TextView) convertView.findViewById(R.id.tv_track_delete);
            viewHolder.deleteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Integer position = (Integer) v.getTag();
                    if (position != null) {
                        confirmDeleteTrack(position);
                    }
                }
            });
            viewHolder.activityIconsContainer = (LinearLayout) convertView.findViewById(R.id.tv_track_activities);

            convertView.setTag(viewHolder);
            return convertView;
        }

        public void bindItemView(View convertView, int position){
            ViewHolder viewHolder = (ViewHolder) convertView.getTag();
            Track track = getItem(position);
            // Set again on every bind because the view may have been recycled from another
            // position.
            viewHolder.deleteButton.setTag(position);

            // The track's own name wins; otherwise the route label cached by loadUserTracks is
            // used, and a track with neither shows empty text.
            String name = (track.name == null) ? ((track.routeId != null) ? routeNames.get(track.routeId) : null) : track.name;
            viewHolder.routeName.setText(name);
            viewHolder.dateView.setText((track.trackDate != null) ? AppUtils.dateTimeFormat.format(track.trackDate) : "-");
            // Distance divided by 1000 with two decimals in the default locale, e.g. 12345.6 gives
            // 12.35, or 12,35 where the locale uses a comma.
            viewHolder.distanceView.setText(String.format(getString(R.string.user_track_distance), String.format("%.2f", track.distance / 1000)));
            // Splits the seconds count, e.g. 3725 gives 1 h, 2 m and 5 s; parts that are zero are
            // left out.
            int hours = (int) (track.time / 3600);
            int minutes = (int) ((track.time % 3600) / 60);
            int seconds = (int) (track.time % 60);
            String hoursMsg = hours > 0 ? hours + "h " : "";
            String minutesMsg = minutes > 0 ? minutes + "m " : "";
            String secondsMsg = seconds > 0 ? seconds + "s " : "";
            // When hours or minutes are present, zero seconds are simply dropped, e.g. 3600 shows
            // only "1h ". A time under one second falls through to "0 s", so the field is never
            // blank.
            if (secondsMsg.isEmpty() && (!hoursMsg.isEmpty() || !minutesMsg.isEmpty())) {
                secondsMsg = "";
            } else if (secondsMsg.isEmpty()) {
                secondsMsg = "0 s";
            }
            viewHolder.timeView.setText(String.format(getString(R.string.user_track_time), hoursMsg, minutesMsg, secondsMsg));

            // Icons are cleared first because a recycled row still holds the icons of its previous
            // track.
            viewHolder.activityIconsContainer.removeAllViews();
            if (track.activityList != null) {
                // One tinted icon per parsed id; an empty or unparsable list hides the container.
                Integer[] activityIds = ApiUtils.parseIntegers(track.activityList);
                if (activityIds != null && activityIds.length > 0) {
                    viewHolder.activityIconsContainer.setVisibility(View.VISIBLE);
                    for (int i = 0, size = activityIds.length; i < size; i++) {
                        View actView = LayoutInflater.from(getActivity())
                                .inflate(R.layout.listitem_user_track_activity_icon, viewHolder.activityIconsContainer, false);
                        ((ImageView) actView).setImageResource(BaseDataActivity.trackActivityIcon(activityIds[i], false));

                        AppUtils.tintDrawable(getActivity(), ((ImageView) actView).getDrawable(), R.color.icons);
                        viewHolder.activityIconsContainer.addView(actView);
                    }
                } else {
                    viewHolder.activityIconsContainer.setVisibility(View.GONE);
                }
            } else {
                viewHolder.activityIconsContainer.setVisibility(View.GONE);
            }
        }

        @Override
        public Filter getFilter() {
            // Android runs performFiltering on a worker thread and publishResults on the main
            // thread; the filter reads sourceTracks, and publishing writes only visibleTracks.
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    ArrayList filteredItems = new ArrayList<>();

                    // The constraint must not be null here; applyTypeFilter only passes non-empty
                    // strings.
                    String filter = constraint.toString();
                    for (int i = 0; i < sourceTracks.size(); i++) {
                        Track route = ((Track) sourceTracks.get(i));
                        if (matchesFilter(route, filter)) {
                            filteredItems.add(route);
                        }
                    }
                    results.count = filteredItems.size();
                    results.values = filteredItems;

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    if (visibleTracks == null) {
                        visibleTracks = new ArrayList<>();
                    } else {
                        visibleTracks.clear();
                    }
                    // The contents are replaced rather than the list, so visibleTracks keeps its
                    // identity for removeTrack and updateTotals.
                    visibleTracks.addAll((List)results.values);

                    notifyDataSetChanged();
                    onFilterPublished();
                }
            };
        }
    }

    /**
     * Child views of one row, cached so that binding does not search the layout again.
     */
    static class ViewHolder {
        TextView routeName;
        TextView dateView;
        TextView distanceView;
        TextView timeView;
        LinearLayout activityIconsContainer;
        TextView deleteButton;
    }

    Application app;

    ListView tracksListView;
    /**
     * Tracks loaded from storage in display order. The adapter holds its own copies, so
     * removeTrack must update all three lists.
     */
    List tracks;
    TracksAdapter adapter;
    TextView totalTimeView;
    TextView totalDistanceView;
    TextView typeFilterView;
    /**
     * Starts as the "all" label; the filter actually applied lives in typeFilterView's tag.
     */
    String typeFilter;
    /**
     * Built lazily by getActivityTypeId; maps filter names to activity ordinals.
     */
    HashMap<String, Integer> activityTypeIds;
    /**
     * Route id to a "code name" label, rebuilt on each loadUserTracks.
     */
    LongSparseArray<String> routeNames;
    /**
     * Positive button of the save dialog now shown, shared with the text watcher and the selection
     * adapter, which both enable it.
     */
    View saveButton;
    /**
     * Created with the first save dialog and reused, with its selection cleared, for every later
     * one.
     */
    MultipleSelectionCustomAdapter activityFilterAdapter = null;

    boolean hasLoadedTracks = false;
    boolean isLoadingTracks = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_user_tracks, container, false);
        app = (Application) getActivity().getApplication();

        tracksListView = rootView.findViewById(R.id.lvTracks);
        tracks = new ArrayList<>();
        // A view built again (the history rebuilds its tabs) is filled again on resume
        isLoadingTracks = false;
        // Filter strings are either a single type name or several names joined with "###".
        adapter = new TracksAdapter(tracks) {
            @Override
            protected boolean matchesFilter(Track item, CharSequence constraint) {
                String filter = constraint.toString();
                // -2 marks a multiple selection. getActivityTypeId gives -1 for any name it does
                // not know, and that value matches every track, including tracks without
                // activities.
                Integer activityId = -2;
                if (!filter.contains("###")) {
                    activityId = getActivityTypeId(filter);
                }
                if (activityId == -1) { // ALL
                    return true;
                } else if (item.activityList != null) {
                    if (activityId >= 0) { // SINGLE ACTIVITY
                        // Builds the token as the id zero-padded to ENUM_DEFAULT_DIGITS digits
                        // between two ARRAY_SEPARATORs, so contains matches one whole entry and
                        // not part of a longer one.
                        filter = EntityBase.ARRAY_SEPARATOR + String.format("%1$0" + EntityBase.ENUM_DEFAULT_DIGITS + "d", activityId) + EntityBase.ARRAY_SEPARATOR;
                        if (item.activityList.contains(filter)) {
                            return true;
                        }
                    } else { // MULTIPLE SELECTION
                        // The track matches if any one selected type is in its list; names that
                        // map to -1 are skipped here rather than matching all.
                        String[] values = constraint.toString().split("###");
                        for (String fValue : values) {
                            activityId = getActivityTypeId(fValue);
                            if (activityId >= 0) {
                                filter = EntityBase.ARRAY_SEPARATOR + String.format("%1$0" + EntityBase.ENUM_DEFAULT_DIGITS + "d", activityId) + EntityBase.ARRAY_SEPARATOR;
                                if (item.activityList.contains(filter)) {
                                    return true;
                                }
                            }
                        }
                    }
                }

                // A track without an activity list matches only the "all" case.
                return false;
            }
            @Override
            protected void onFilterPublished(){
                // Totals follow the filtered rows, not every loaded track.
                updateTotals();
            }
        };
        tracksListView.setAdapter(adapter);

        tracksListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is a visible row; openTrackDetails maps it back to the source list.
                openTrackDetails(position);
            }
        });
        // The ListView shows this view whenever the adapter reports no rows.
        tracksListView.setEmptyView(rootView.findViewById(R.id.empty));

        // bind totals
        totalDistanceView = rootView.findViewById(R.id.user_tracks_total_distance);
        totalTimeView = rootView.findViewById(R.id.user_tracks_total_time);

        // The label and the arrow icon both open the selector.
        View.OnClickListener typeFilterListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openTypeFilterSelector();
            }
        };

        // filter options inflate
        typeFilterView = rootView.findViewById(R.id.activity_routes_type_value);
        typeFilter = getString(R.string.type_filter_all_values);
        // Both views are optional in the layout; without them the filter cannot be opened from
        // here.
        if (typeFilterView != null) {
            typeFilterView.setText(typeFilter);
            typeFilterView.setOnClickListener(typeFilterListener);
        }
        ImageView typeFilterSelector = rootView.findViewById(R.id.activity_routes_type_button_selector);
        if (typeFilterSelector != null) {
            AppUtils.tintDrawable(getActivity(), typeFilterSelector.getDrawable(), R.color.primary);
            typeFilterSelector.setOnClickListener(typeFilterListener);
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The flag keeps the unfinished-track check to once per fragment instance, however often
        // it resumes; the load runs again only for a view built again.
        if (!hasLoadedTracks) {
            loadUnfinishedTracks();
        } else if (!isLoadingTracks) {
            loadUserTracks();
        }
    }

    @Override
    public void onDestroy() {
        // removeTrack checks tracks and adapter for null because a server reply to a delete can
        // arrive after this runs.
        app = null;
        if (tracks != null) {
            tracks.clear();
            tracks = null;
        }
        adapter = null;
        tracksListView = null;
        totalDistanceView = null;
        totalTimeView = null;
        typeFilterView = null;
        typeFilter = null;
        if (activityTypeIds != null) {
            activityTypeIds.clear();
        }
        activityTypeIds = null;
        if (routeNames != null) {
            routeNames.clear();
        }
        routeNames = null;
        if (activityFilterAdapter != null) {
            if (activityFilterAdapter.allItems != null) {
                activityFilterAdapter.allItems.clear();
            }
            if (activityFilterAdapter.selectedItems != null) {
                activityFilterAdapter.selectedItems.clear();
            }
        }
        activityFilterAdapter = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is used as an index into the enum's values, so only codes that are
        // ordinals of ACTIVITY_FOR_RESULT_REQUEST_CODES are expected. Only a non-empty
        // "type_filter" extra changes the filter; any other result keeps the current one.
        ACTIVITY_FOR_RESULT_REQUEST_CODES code = ACTIVITY_FOR_RESULT_REQUEST_CODES.values()[requestCode];
        switch (code) {
            case SEARCH_FILTER_SELECTION:
                if (data != null && data.hasExtra("type_filter")) {
                    Bundle extras = data.getExtras();
                    String typeFilter = (String) extras.get("type_filter");
                    if (typeFilter != null && !typeFilter.isEmpty()) {
                        applyTypeFilter(typeFilter);
                    }
                }
                break;
        }
    }

    protected void openTypeFilterSelector() {
        Intent intent = new Intent();
        intent.setClass(getActivity(), TrackActivityTypeFilterSelectorActivity.class);
        // Passes the filter applied last, null before any, so the selector can show it.
        intent.putExtra("type_filter", getTypeFilterTag());
        startActivityForResult(intent, UserTracksFragment.ACTIVITY_FOR_RESULT_REQUEST_CODES.SEARCH_FILTER_SELECTION.ordinal());
    }

    /**
     * The tag holds the raw filter string set by applyTypeFilter, which may be several names
     * joined with "###".
     */
    protected String getTypeFilterTag() {
        return (String) typeFilterView.getTag();
    }

    protected void applyTypeFilter(String filter) {
        if (filter != null && !filter.isEmpty()) {
            // Several types show a count instead, e.g. "a###b###c" shows 3; the raw string is kept
            // in the tag.
            if (filter.contains("###")) {
                String selString = "" + filter.split("###").length;
                typeFilterView.setText(String.format(getString(R.string.activity_routes_selected_options), selString));
            } else {
                typeFilterView.setText(filter);
            }
            typeFilterView.setTag(filter);
            // Filtering is asynchronous; the totals update when onFilterPublished runs.
            adapter.getFilter().filter(filter);
        }
    }

    /**
     * Maps a type name to its internal activity identifier, or -1 if the name is unknown.
     */
    final int getActivityTypeId(String typeName) {
        // Built once from history_track_activity_type_filter_values: each name maps to its array
        // position converted by routeActivityOrdinalFromCode.
        if (activityTypeIds == null) {
            activityTypeIds = new HashMap<>();
            String[] typeNames = getResources().getStringArray(R.array.history_track_activity_type_filter_values);
            for (int i = 0, length = typeNames.length; i < length; i++) {
                activityTypeIds.put(typeNames[i], BaseDataActivity.routeActivityOrdinalFromCode(i));
            }
        }
        // A name missing from the array, null included, yields -1.
        Integer activityTypeId = activityTypeIds.get(typeName);
        return (activityTypeId == null) ? -1 : activityTypeId;
    }

    /**
     * Returns null rather than an empty list for null or empty input; otherwise each legacy index
     * is converted in order.
     */
    protected ArrayList toActivityTypeIds(ArrayList<Integer> types) {
        ArrayList<Integer> typeIds = null;
        if (types != null && !types.isEmpty()) {
            typeIds = new ArrayList<>();
            for (Integer typeValue : types) {
                typeIds.add(BaseDataActivity.routeActivityOrdinalFromLegacyIndex(typeValue));
            }
        }
        return typeIds;
    }

    private void confirmDeleteTrack(int position) {
        // The position is a visible row, so the track is read from tracks through getSourceIndex.
        // The cancel handler does nothing.
        final Track track = (Track) tracks.get(adapter.getSourceIndex(position));
        if (track != null) {
            AppUtils.showDialogWithTwoButtons(getActivity(), R.string.dialog_delete_track_title, R.string.dialog_delete_track_msg,
                    new AppUtils.GenericHandler() {
                @Override
                public void onHandle(Object object) {
                    deleteTrack(track);
                }
            }, new AppUtils.GenericHandler() {
                        @Override
                        public void onHandle(Object object) {}

            }, R.string.dialog_delete, R.string.dialog_cancel);
        }
    }
    private void deleteTrack(final Track track) {
        // A negative id is removed locally without any server call. Otherwise a network connection
        // is needed, and without one only an alert is shown.
        if (track.id < 0) {
            removeTrack(track);
        } else if (AppUtils.isNetworkAvailable(getActivity())) {
            Service.RequestHandler requestHandler = new Service.RequestHandler() {
                @Override
                public void onStart() { }
                @Override
                public void onError(Object data, int statusCode, String statusText, Throwable error) {
                    // A 403 status (Operation reports "r: ... - 403 - ...") is handled like success:
                    // the local copy is removed too.
                    if (statusText.contains(" - 403")) {
                        removeTrack(track);
                    } else {
                        AppUtils.showToastResource(getActivity(), R.string.alert_dialog_track_deleting_error_msg);
                    }
                }
                @Override
                public void onSuccess(Object data) {
                    removeTrack(track);
                }
            };
            // The request runs behind a progress dialog of class CustomMaterialProgressDialog
            // handed to service.deleteTrack.
            BaseDialogManager delDialog = new BaseDialogManager(getActivity());
            delDialog.setDialogClass(CustomMaterialProgressDialog.class);
            DeleteTrack.Request request = new DeleteTrack.Request(track);
            app.service.deleteTrack(delDialog, requestHandler, R.string.alert_dialog_msg_deleting_track, request, track.id);
        } else  {
            AppUtils.showNoConnectionAlert(getActivity());
        }
    }
    private void removeTrack(Track track) {
        // After onDestroy the stored track is still deleted, through the application context.
        Application application = (app != null) ? app : (Application) Application.getAppContext();
        application.setUpdateUserDataOnMain();
        application.dataContext.deleteTrack(track.id);
        if (tracks == null || adapter == null) {
            return;
        }
        // Each list is a separate copy, so the track leaves all three; updateTotals then sums the
        // shorter visible list.
        tracks.remove(track);
        adapter.sourceTracks.remove(track);
        adapter.visibleTracks.remove(track);
        adapter.notifyDataSetChanged();
        updateTotals();
        AppUtils.showToastResource(getActivity(), R.string.alert_dialog_track_deleted_msg);
    }

    private void openTrackDetails(int position) {
        // The hosting activity must be a UserHistoryActivity for the cast below to succeed.
        Track track = (Track) tracks.get(adapter.getSourceIndex(position));
        ((UserHistoryActivity) getActivity()).openTrackCard(track);
    }

    /**
     * Sums distance and time over visibleTracks only, so the totals follow the filter.
     */
    final void updateTotals() {
        Double totalDistance = 0d;
        Long totalTime = 0L;
        // The loop is skipped when neither total view exists.
        if (totalDistanceView != null || totalTimeView != null) {
            for (Track t : (List<Track>)adapter.visibleTracks) {
                totalDistance += t.distance;
                totalTime += t.time;
            }
        }
        if (totalDistanceView != null) {
            String totalDistanceValue = "0";
            if (totalDistance > 0) {
                // e.g. 12345.6 gives "12.35". Commas become dots so the total always uses a dot,
                // while rows keep the locale's separator; a total of 0 shows "0".
                totalDistanceValue = String.format(Locale.getDefault(), "%.2f", (totalDistance / 1000));
                totalDistanceValue = totalDistanceValue.replace(",", ".");
            }
            totalDistanceView.setText(String.format(getString(R.string.user_track_card_distance_value), totalDistanceValue));
        }
        if (totalTimeView != null) {
            int hours = 0, minutes = 0, seconds = 0;
            // e.g. 3725 passes 1, 2 and 5 to the format string as hours, minutes and seconds.
            if (totalTime > 0) {
                hours = (int) (totalTime / 3600);
                minutes = (int) ((totalTime % 3600) / 60);
                seconds = (int) (totalTime % 60);
            }
            totalTimeView.setText(String.format(getString(R.string.user_track_card_time_value), hours, minutes, seconds));
        }
    }

    protected void loadUnfinishedTracks() {
        // Copied into a new list because showSaveTrackDialog consumes its list by removing
        // entries.
        List<Track> unfinishedTracks = new ArrayList<>(app.dataContext.getUserUnfinishedTracks(app.service.getUser()));
        if (unfinishedTracks.isEmpty()) {
            loadUserTracks();
        } else {
            showUnfinishedTracksDialog(unfinishedTracks);
        }
        // Set in both branches, so the check runs once even while save dialogs are still open.
        hasLoadedTracks = true;
    }
    protected void loadUserTracks() {
        // The list is filled afresh, so a later call (a track saved from the unfinished-track
        // dialog) never appends tracks twice.
        isLoadingTracks = true;
        tracks.clear();
        List<Track> mTracks = app.dataContext.getUserTracks(app.service.getUser());
        if (mTracks != null) {
            tracks.addAll(mTracks);
        }
        // cache all user tracks routes names
        routeNames = new LongSparseArray<>();
        for (Track track : (List<Track>) tracks) {
            Long rId = track.routeId;
            if (rId != null && routeNames.get(rId) == null) {
                Route route = app.dataContext.getRouteByRouteId(rId);
                if (route != null) {
                    routeNames.put(rId, route.code + " " + route.getLocalName());
                }
            }
        }
        if (tracks != null && !tracks.isEmpty()) {
            adapter.setSourceTracks(tracks);
            adapter.refreshItems();
        }
        updateTotals();
    }

    /**
     * Offers to save or discard all unfinished tracks. Save hands the list to showSaveTrackDialog,
     * which asks about each track; discard marks every track with status 3, saves them together
     * and loads the list. The last handler passed also loads the list.
     */
    protected void showUnfinishedTracksDialog(final List unfinishedTracks) {
        AppUtils.buildMaterialDialog(getContext(), getContext().getString(R.string.tracks_unfinished_dialog_title),
                getContext().getString(R.string.tracks_unfinished_dialog_message),
                new AppUtils.GenericHandler() {
                    @Override
                    public void onHandle(Object callbackParam) {
                        showSaveTrackDialog(unfinishedTracks);
                    }
                },
                new AppUtils.GenericHandler() {
                    @Override
                    public void onHandle(Object callbackParam) {
                        for (Object unfinishedTrack : unfinishedTracks) {
                            ((Track) unfinishedTrack).setStatus(3);
                        }
                        // The shared object set is cleared first so that it holds only these
                        // tracks when saved; a failed save is only printed, and the list loads
                        // anyway.
                        app.dataContext.objectSetTrack.clear();
                        app.dataContext.objectSetTrack.addAll(unfinishedTracks);
                        try {
                            app.dataContext.objectSetTrack.save();
                        } catch (AdaFrameworkException e) {
                            e.printStackTrace();
                        }
                        loadUserTracks();
                    }
                },
                null,
                getContext().getString(R.string.button_save), getContext().getString(R.string.button_discard), null,
                false,
                new AppUtils.GenericHandler() {
                    @Override
                    public void onHandle(Object callbackParam) {
                        loadUserTracks();
                    }
                }, null
        );
    }
    protected void showSaveTrackDialog(List tracksList) {
        // Ask the user to save or discard each unfinished track in turn
        if (getContext() != null && tracksList != null && !tracksList.isEmpty()) {
            // Each call takes the first remaining track off the list and shows one dialog. Save
            // and discard call back here with the shorter list, and an empty list ends the chain
            // by loading the finished tracks.
            final Track track = (Track) tracksList.remove(0);
            AppUtils.buildDialogWithActions(getContext(), getContext().getString(R.string.new_track_title),
                null,
                R.layout.dialog_save_new_route,
                false,
                new AppUtils.GenericHandler() {
                    @Override
                    public void onHandle(Object callbackParam) {
                        MaterialDialog dialog = (MaterialDialog) callbackParam;
                        View content = dialog.getCustomView();
                        EditText routeNameInput = content.findViewById(R.id.dialog_save_new_track_name_input);
                        // A non-empty name is ensured by the save button's enabled state, set up
                        // in the show handler below.
                        track.name = routeNameInput.getText().toString();
                        // Extract SELECTED ACTIVITIES & SAVE
                        ArrayList selectedActivities = (activityFilterAdapter != null) ? toActivityTypeIds(activityFilterAdapter.selectedItems) : null;
                        if (selectedActivities != null) {
                            Integer[] selActivitIds = new Integer[selectedActivities.size()];
                            Collections.sort(selectedActivities);
                            selectedActivities.toArray(selActivitIds);
                            track.setJSONActivityIds(selActivitIds);
                        }
                        // SAVE THE TRACK
                        track.trackStatus = Track.TRACK_STATUS.FINALIZED.ordinal();
                        track.setStatus(2);
                        app.dataContext.objectSetTrack.clear();
                        app.dataContext.objectSetTrack.add(track);
                        try {app.dataContext.objectSetTrack.save();} catch (AdaFrameworkException e) {
                            e.printStackTrace();
                            AppUtils.showToastResource(getContext(), R.string.track_save_error);
                            // Offer the same track again instead of moving on as if it were saved.
                            tracksList.add(0, track);
                        }

                        // SHOW NEXT TRACKS
                        routeNameInput.setText("");
                        if (activityFilterAdapter != null) {
                            activityFilterAdapter.clearSelection();
                        }
                        showSaveTrackDialog(tracksList);
                    }
                }, new AppUtils.GenericHandler() {
                    @Override
                    public void onHandle(Object callbackParam) {
                        // Cancel ends the chain: tracks still in the list are not saved, and the
                        // finished list is loaded.
                        loadUserTracks();
                        activityFilterAdapter.clearSelection();
                    }
                }, new AppUtils.GenericHandler() {
                    @Override
                    public void onHandle(Object callbackParam) {// DISCARD
                        // Discard stores the track with status 3 and moves on to the next track; a
                        // failed save is only printed.
                        track.setStatus(3);
                        app.dataContext.objectSetTrack.clear();
                        app.dataContext.objectSetTrack.add(track);
                        try {app.dataContext.objectSetTrack.save();} catch (AdaFrameworkException e) { e.printStackTrace();}
                        activityFilterAdapter.clearSelection();
                        showSaveTrackDialog(tracksList);
                    }
                },
                getContext().getString(R.string.button_save),
                getContext().getString(R.string.dialog_cancel),
                getContext().getString(R.string.button_discard),
                new AppUtils.GenericHandler() {
                    // Runs when the dialog is shown. The save button starts disabled and is
                    // enabled only while the name is non-empty and at least one activity is
                    // selected; both the text watcher and the adapter's onSelectionChanged check
                    // this.
                    @Override
                    public void onHandle(Object callbackParam) {
                        MaterialDialog dialog = (MaterialDialog) callbackParam;
                        if (dialog != null) {
                            saveButton = dialog.getActionButton(DialogAction.POSITIVE);
                            saveButton.setEnabled(false);
                            EditText routeNameInput = dialog.getCustomView().findViewById(R.id.dialog_save_new_track_name_input);
                            if (routeNameInput != null) {
                                // The watcher is kept in the field's tag so that an earlier
                                // watcher is removed before a new one is added, leaving one
                                // watcher per field.
                                if (routeNameInput.getTag() instanceof TextWatcher) {
                                    routeNameInput.removeTextChangedListener((TextWatcher) routeNameInput.getTag());
                                }
                                TextWatcher textWatcher = new TextWatcher() {
                                    public void afterTextChanged(Editable s) {
                                        saveButton.setEnabled(s.length() > 0 && activityFilterAdapter != null && activityFilterAdapter.getItemsSelected() > 0);
                                    }
                                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                                };
                                routeNameInput.setTag(textWatcher);
                                routeNameInput.addTextChangedListener(textWatcher);
                                routeNameInput.setSelection(routeNameInput.getText().length());
                                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.showSoftInput(routeNameInput, InputMethodManager.SHOW_IMPLICIT);
                            }

                            ListView typeFilterListView = (ListView) dialog.findViewById(R.id.activity_selection_list_view);
                            // Built on the first dialog with one unselected item per activity
                            // name, keyed by its array position; later dialogs reuse the adapter
                            // and clear its selection.
                            if (activityFilterAdapter == null) {
                                String[] types = getResources().getStringArray(R.array.track_activity_type_filter_values);
                                ArrayList<Item> selectorItems = new ArrayList<>();
                                for (int i = 0, lenght = types.length; i < lenght; i++) {
                                    selectorItems.add(new Item(types[i], i, false));
                                }
                                activityFilterAdapter = new MultipleSelectionCustomAdapter(getActivity(), R.layout.filter_option, selectorItems) {
                                    @Override
                                    protected void onSelectionChanged(boolean selected, Integer position) {
                                        super.onSelectionChanged(selected, position);
                                        // The adapter outlives a single dialog, so it reads the
                                        // current name field from the save button's tag, which is
                                        // set again for every dialog below.
                                        EditText routeNameInput = (EditText) saveButton.getTag(R.id.dialog_save_new_track_name_input);
                                        boolean enabled = routeNameInput != null && routeNameInput.getText() != null && routeNameInput.getText().length() > 0;
                                        saveButton.setEnabled(getItemsSelected() > 0 && enabled);
                                    }
                                };
                            } else {
                                activityFilterAdapter.clearSelection();
                            }
                            saveButton.setTag(R.id.dialog_save_new_track_name_input, routeNameInput);
                            typeFilterListView.setAdapter(activityFilterAdapter);
                            typeFilterListView.setVisibility(View.VISIBLE);
                        }
                    }
                });
        } else {
            // Reached when the list is empty or the fragment has no context.
            loadUserTracks();
        }
    }

}
