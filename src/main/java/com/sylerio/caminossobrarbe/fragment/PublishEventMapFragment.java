/*
 * Implements the publish-event form that sits beside a drawn map feature: it lays out zone, route,
 * type, closes-route, name, description and start/end date inputs, then posts a new event built
 * from them. Zone names, zone codes and per-zone route lists are built once in onCreateView from
 * the user's permissions and the locally stored routes. Selector taps go to the hosting activity,
 * which reports choices back through applyFilter, and date taps go through the nested
 * DatePickerFragment, which writes into static date fields shared with the outer fragment.
 * publishEvent checks connectivity, form completeness and the drawn geometry, asks for
 * confirmation, then sends the event and saves the server's copy locally on success.
 */
package com.sylerio.caminossobrarbe.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.DatePicker;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.fragment.app.DialogFragment;

import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.Application;
import com.sylerio.caminossobrarbe.MapUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.PublishEventActivity;
import com.sylerio.caminossobrarbe.activity.PublishEventMapActivity;
import com.sylerio.caminossobrarbe.api.ApiUtils;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.Route;
import com.sylerio.caminossobrarbe.api.model.entities.User;
import com.sylerio.caminossobrarbe.api.model.entities.Zone;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.PostEvent;
import com.sylerio.caminossobrarbe.widget.CustomEditText;
import com.sylerio.caminossobrarbe.widget.CustomMaterialProgressDialog;
import com.sylerio.gsl_map_lib.Feature;
import com.rennera.ada.Entity;
import com.rennera.ada.ObjectSet;
import com.rennera.ada.exceptions.AdaFrameworkException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PublishEventMapFragment extends BaseMapFragment {

    PublishEventActivity activity;
    PublishEventMapActivity mapActivity;
    Application app;
    View rootView;

    TextView zoneView;
    /**
     * Parallel lists: zoneNames.get(i) is shown to the user and zoneCodes.get(i) is the code sent
     * with the event, so both must always be changed at the same positions.
     */
    List zoneCodes, zoneNames;
    /**
     * Maps a zone display name to the sorted list of Route objects lying in that zone; zones
     * without routes have no entry.
     */
    Map routesByZone;
    TextView routesView;
    /**
     * routeNames holds the selectable labels for the current zone with noValue at index 0, so
     * label index n matches route n - 1 of the zone list; selectedRoutes holds the chosen Route
     * objects.
     */
    List routeNames, selectedRoutes;
    TextView eventTypeView;
    List eventTypeValues;
    TextView closesRouteView;
    CustomEditText nameEdit;
    CustomEditText descriptionEdit;
    /**
     * Cached no_value string, used both as a selectable "none" entry and as the routes field's
     * reset text.
     */
    String noValue;
    /**
     * Code of the chosen zone, or -1 when no zone is chosen; only values above -1 are sent with
     * the event.
     */
    Integer zoneCode = -1;
    /**
     * Set in onCreateView; decides whether the zone list is restricted and whether the zone
     * becomes mandatory.
     */
    boolean destinationManagerOnly = false;

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_publish_event;
    }

    @Override
    protected Class getActivityClass() {
        return PublishEventMapActivity.class;
    }

    /**
     * The description and the two dates are not checked here, so they may be left blank; the zone
     * is required only when the zone field counts as shown.
     */
    private boolean isFormComplete() {
        String value = nameEdit.getText().toString().trim();
        if (value.isEmpty()) {
            return false;
        }
        value = eventTypeView.getText().toString().trim();
        if (value.isEmpty()) {
            return false;
        }
        value = closesRouteView.getText().toString().trim();
        if (value.isEmpty()) {
            return false;
        }
        // When the zone field is not shown the first operand short-circuits to true and the zone
        // text is ignored.
        return !isZoneFieldShown() || !zoneView.getText().toString().trim().isEmpty();
    }

    /**
     * Appends the required marker to each mandatory caption, e.g. "Name:" becomes "Name (*):"; the
     * zone caption is included only when the zone is mandatory, and captions missing from the
     * layout are skipped.
     */
    private void markRequiredCaptions() {
        int[] ids;
        if (isZoneFieldShown())  {
            ids = new int[] {R.id.event_map_caption, R.id.edit_event_name_caption, R.id.event_type_caption,
                    R.id.event_closes_route_caption, R.id.event_zone_caption};
        } else {
            ids = new int[] {R.id.event_map_caption, R.id.edit_event_name_caption, R.id.event_type_caption,
                    R.id.event_closes_route_caption};
        }
        for (int id : ids) {
            TextView textView = (TextView) rootView.findViewById(id);
            if (textView != null) {
                String text = textView.getText().toString();
                // String.replace changes every colon in the caption, not just the last one.
                textView.setText(text.replace(":", " (*):"));
            }
        }
    }

    /**
     * Compares against the localized yes label, which is the second value offered by the
     * closes-route selector; null or any other text counts as no.
     */
    private boolean isYes(String value) {
        return value != null && value.equals(getString(R.string.bool_value_yes));
    }

    /**
     * Resolved lazily from the activity manager and cached; onDestroy clears the cache so a later
     * call looks it up again.
     */
    private PublishEventMapActivity getMapActivity() {
        if (mapActivity == null) {
            mapActivity = (PublishEventMapActivity) getActivityManager().getCurrentActivity();
        }
        return mapActivity;
    }

    /**
     * The event type id sent to the server is the position of the displayed type label in the
     * full_event_type_filter_values array, so the label must match an entry exactly; -1 means no
     * match.
     */
    private int indexOfEventType(String typeName) {
        if (eventTypeValues == null) {
            try {
                eventTypeValues = Arrays.asList(getResources().getStringArray(R.array.full_event_type_filter_values));
            } catch (Exception e) {
                // Leaving the cache null makes the next call retry loading the array and return -1
                // meanwhile.
                eventTypeValues = null;
            }
        }
        return eventTypeValues != null ? eventTypeValues.indexOf(typeName) : -1;
    }

    /**
     * Two-step picker: a date dialog followed by a 24-hour time dialog, after which the combined
     * value goes to setStartDate or setEndDate depending on the end_date argument.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

        final Calendar calendar = Calendar.getInstance();
        boolean isEndDate = false;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            Bundle args = getArguments();
            if (args != null) {
                isEndDate = args.getBoolean("end_date");
            }
            // Seeds the dialog from the shared static dates, so the picker opens on the currently
            // chosen start or end.
            calendar.setTime(isEndDate ? endDate : startDate);
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            DatePickerDialog dlg = new DatePickerDialog(getActivity(), this, year, month, day);
            if (isEndDate) {
                // An end date cannot be picked before the start day; the time is not restricted
                // here but setEndDate clamps it.
                dlg.getDatePicker().setMinDate(startDate.getTime());
            }
            return dlg;
        }

        @Override
        public void onDateSet(DatePicker view, final int year, final int month, final int day) {
            final Calendar selected = Calendar.getInstance();
            selected.set(Calendar.YEAR, year);
            selected.set(Calendar.MONTH, month);
            selected.set(Calendar.DATE, day);

            // The time dialog opens on the hour and minute of the date the picker was seeded with.
            TimePickerDialog timePicker = new TimePickerDialog(view.getContext(),
                    new TimePickerDialog.OnTimeSetListener() {
                        @Override
                        public void onTimeSet(TimePicker view, int hour, int minute) {
                            // Only year, month, day, hour and minute are overwritten, so seconds
                            // and milliseconds keep the values from the seeded date.
                            calendar.set(Calendar.YEAR, selected.get(Calendar.YEAR));
                            calendar.set(Calendar.MONTH, selected.get(Calendar.MONTH));
                            calendar.set(Calendar.DAY_OF_MONTH, selected.get(Calendar.DAY_OF_MONTH));
                            calendar.set(Calendar.HOUR_OF_DAY, hour);
                            calendar.set(Calendar.MINUTE, minute);
                            // Read from the enclosing picker instance so the listener uses the
                            // flag parsed from the arguments.
                            boolean isEndDate = DatePickerFragment.this.isEndDate;
                            Date selectedDate = calendar.getTime();
                            if (isEndDate) {
                                setEndDate(selectedDate);
                            } else {
                                setStartDate(selectedDate);
                            }

                        }
                    }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
            timePicker.show();

        }
    }

    // Vista de la fecha de inicio.
    static TextView startDateView;
    // Vista de la fecha fin.
    static TextView endDateView;
    // Fecha de inicio seleccionada.
    static Date startDate;
    // Fecha fin seleccionada.
    static Date endDate;

    /**
     * Start and end pickers share the "datePicker" tag and differ only by the end_date argument.
     */
    public void showEndDatePicker() {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putBoolean("end_date", true);
        newFragment.setArguments(args);
        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Stores the end date and shows it; if a start is displayed and the new end is earlier, the
     * end is reset to the start. For example, start 10:00 and end 09:00 leaves both at 10:00.
     */
    private static void setEndDate(Date date) {
        endDate = date;
        endDateView.setText(AppUtils.dateTimeFormat.format(endDate));
        if (startDateView.getText() != null &&
                startDateView.getText().toString().trim().length() > 0 &&
                endDate.before(startDate)) {
            // The recursion stops after one step because startDate is never before itself.
            setEndDate(startDate);
        }
    }

    public void showStartDatePicker() {
        DialogFragment newFragment = new DatePickerFragment();
        Bundle args = new Bundle();
        args.putBoolean("end_date", false);
        newFragment.setArguments(args);
        newFragment.show(getFragmentManager(), "datePicker");
    }

    /**
     * Stores the start date and shows it; if an end is displayed and the new start is later, the
     * end is moved to equal the start.
     */
    private static void setStartDate(Date date) {
        startDate = date;
        startDateView.setText(AppUtils.dateTimeFormat.format(startDate));
        // The emptiness check on the end view guards the comparison so that a never-shown end date
        // does not get overwritten.
        if (endDateView.getText() != null && endDateView.getText().toString().trim().length() > 0 && startDate.after(endDate)) {
            setEndDate(startDate);
        }
    }

    public boolean isDestinationManagerOnly() {
        return destinationManagerOnly;
    }

    /**
     * Protected so subclasses may decide visibility separately; here the zone field counts as
     * shown only for destination-manager-only users.
     */
    protected boolean isZoneFieldShown() {
        return isDestinationManagerOnly();
    }

    /**
     * Receives selector results by type key: zone_filter, routes_filter, closes_route_filter and
     * event_type_filter; any other key is ignored. obj is the chosen label or, for routes, several
     * labels joined by "###".
     */
    public void applyFilter(String type, String obj) {

        int zoneIndex;

        switch (type) {

            case "zone_filter":
                if (zoneView != null) {
                    if (obj != null) {
                        zoneView.setText(obj);
                        // Starts from "no zone"; the code is replaced only when the label is a
                        // real zone name found in zoneNames.
                        zoneCode = -1;  // No value
                        if (!obj.equals(noValue)) {
                            zoneIndex = zoneNames.indexOf(obj);
                            if (zoneIndex > -1) {
                                zoneCode = (Integer) zoneCodes.get(zoneIndex);
                            }
                        }
                    } else {
                        zoneView.setText("");
                        zoneCode = -1;
                    }
                    // Changing the zone always discards the previous route choice and shows
                    // noValue in the routes field.
                    selectedRoutes.clear();
                    routeNames.clear();
                    routesView.setText(noValue);
                    if (obj != null) {
                        List zoneRoutes = (List) routesByZone.get(obj);
                        if (zoneRoutes == null) {
                            // A zone without routes leaves routeNames empty, which makes the
                            // routes field's click handler do nothing.
                            return;
                        }
                        for (Route route : (List<Route>) zoneRoutes) {
                            routeNames.add(route.getFullLocalName());
                        }
                        // The none entry is put first, so route labels start at index 1.
                        routeNames.add(0, noValue);
                    }
                }
                break;

            case "routes_filter":
                if (zoneView != null && routesView != null) {
                    selectedRoutes.clear();
                    // Choosing the none entry leaves selectedRoutes empty and only updates the
                    // displayed text.
                    if (!obj.equals(getString(R.string.no_value))) {
                        String zoneName = zoneView.getText().toString();
                        List zoneRoutes = (List) routesByZone.get(zoneName);
                        if (zoneRoutes == null) {
                            return;
                        }
                        if (routeNames == null || routeNames.isEmpty()) {
                            return;
                        }
                        // Each label is looked up in the current routeNames and shifted by one to
                        // skip the none entry; e.g. routeNames [none, A, B] and obj "A###B" give
                        // indexes 1 and 2, selecting zone routes 0 and 1.
                        String[] routeNames = obj.split("###");
                        for (String routeName : routeNames) {
                            zoneIndex = this.routeNames.indexOf(routeName.trim());
                            selectedRoutes.add((Route) zoneRoutes.get(zoneIndex - 1));
                        }
                    }
                    // The displayed text lists the chosen labels separated by commas, e.g. "A, B".
                    obj = obj.replaceAll("###", ", ");
                    routesView.setText(obj);
                }
                break;

            default:
                TextView textView = null;

                // The remaining keys just copy the chosen label into their field; validation and
                // conversion happen later in publishEvent.
                switch (type) {
                    case "closes_route_filter":
                        textView = closesRouteView;
                        break;
                    case "event_type_filter":
                        textView = eventTypeView;
                        break;

                }
                if (textView != null) {
                    textView.setText(obj);
                }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Builds the form: sizes the map tab host, computes allowed zones and their routes, wires
        // every field to its selector or editor handling, seeds the dates with the current time
        // and hooks the save button to publishEvent.
        activity = (PublishEventActivity) getActivity();
        app = (Application) activity.getApplication();
        showLegend = false;

        rootView = super.onCreateView(inflater, container, savedInstanceState);

        noValue = getString(R.string.no_value);

        TabHost tabHost = (TabHost) rootView.findViewById(android.R.id.tabhost);
        ViewGroup.LayoutParams layoutParams = tabHost.getLayoutParams();
        int[] screenSize = AppUtils.getScreenSize(activity);
        // The map takes one third of the screen height but never less than the minimum dimension;
        // e.g. a 1920 px tall screen gives 640 px.
        int height = screenSize[1] / 3;
        int minHeight = (int) getResources().getDimension(R.dimen.publish_event_min_map_height);
        layoutParams.height = height < minHeight ? minHeight : height;
        tabHost.setLayoutParams(layoutParams);

        // Zonas.

        final String[] zoneValues = getResources().getStringArray(R.array.zone_filter_values);
        zoneNames = new ArrayList();
        zoneCodes = new ArrayList();

        User user = app.dataContext.getUserByLogin(app.getUserName());
        // True only for a destination manager who is neither manager nor admin; such users get a
        // restricted, mandatory zone list without a none entry.
        destinationManagerOnly = (user != null && user.isDestinationManager() && !user.isManager() && !user.isAdmin());
        if (destinationManagerOnly) {
            // Zonas que el usuario puede ver.
            if (user.isZoneManager()) {
                Integer[] zoneManagerZoneCodes = user.getZoneManagerCodes();
                if (zoneManagerZoneCodes != null) {
                    List managerZones = Arrays.asList(zoneManagerZoneCodes);
                    for (int i = 1; i < zoneValues.length; i++) {
                        // Entry 0 of zone_filter_values is skipped and entry i maps to zone code i
                        // - 1; e.g. a user managing codes 0 and 2 gets zoneValues[1] and
                        // zoneValues[3].
                        if (managerZones.contains(i - 1)) {
                            zoneNames.add(zoneValues[i]);
                            if (!zoneCodes.contains(i - 1)) {
                                zoneCodes.add(i - 1);
                            }
                        }
                    }
                }
            } else {
                // Manager por zonas.
                for (int i = 1; i < zoneValues.length; i++) {
                    if (user.isZoneIndexManager(i - 1)) {
                        zoneNames.add(zoneValues[i]);
                        if (!zoneCodes.contains(i - 1)) {
                            zoneCodes.add(i - 1);
                        }
                    }
                }
            }
        } else {
            // Todas las zonas.
            for (int i = 1; i < zoneValues.length; i++) {
                zoneNames.add(zoneValues[i]);
                if (!zoneCodes.contains(i - 1)) {
                    zoneCodes.add(i - 1);
                }
            }
            // Putting none with code -1 at index 0 of both lists keeps names and codes aligned.
            zoneNames.add(0, noValue);
            zoneCodes.add(0, -1);
        }

        routesView = (TextView) rootView.findViewById(R.id.tv_event_routes);
        routesByZone = new HashMap();

        for (Route route : app.dataContext.getRoutes()) {
            for (Integer zone : route.getJSONZoneIds()) {
                try {
                    // A route is filed under each of its zones that the user may see, so a route
                    // spanning two zones appears in both lists.
                    if (zoneCodes.contains(zone)) {
                        int index = zoneCodes.indexOf(zone);
                        String zoneName = (String) zoneNames.get(index);
                        List zoneRoutes = (List) routesByZone.get(zoneName);
                        if (zoneRoutes == null) {
                            zoneRoutes = new ArrayList();
                            routesByZone.put(zoneName, zoneRoutes);
                        }
                        zoneRoutes.add(route);
                    }
                } catch (IndexOutOfBoundsException e) {
                    // Zona sin nombre asociado: se ignora.
                }
            }
        }
        // Sorts each zone's routes with Collections.sort, which relies on Route being Comparable;
        // the sorted order is the order routeNames is built in.
        for (String zoneName : (Set<String>) routesByZone.keySet()) {
            List zoneRoutes = (List) routesByZone.get(zoneName);
            if (zoneRoutes != null) {
                Collections.sort(zoneRoutes);
            }
        }

        final String[] mZoneNames = new String[zoneNames.size()];
        zoneNames.toArray(mZoneNames);

        zoneView = (TextView) rootView.findViewById(R.id.event_zone);
        zoneView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                activity.openFilterSelector(v.getId(), mZoneNames);
            }
        });
        // Destination-manager-only users start with an empty zone, which isFormComplete rejects
        // until they pick one; others start on none.
        String text = null;
        if (isDestinationManagerOnly()) {
            text = "";
        } else {
            text = noValue;
        }
        zoneView.setText(text);

        // Rutas.
        routesView = (TextView) rootView.findViewById(R.id.event_selected_routes);
        routeNames = new ArrayList();
        selectedRoutes = new ArrayList();
        routesView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Nothing to choose until a zone with routes has been selected through
                // applyFilter.
                if (routeNames.isEmpty()) {
                    return;
                }
                final String[] mRouteNames = new String[routeNames.size()];
                routeNames.toArray(mRouteNames);
                activity.openFilterSelector(v.getId(), mRouteNames);
            }
        });

        TextWatcher textWatcher = new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable sequence) {

            }
        };

        TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView view, int keyCode, KeyEvent event) {

                // keyCode carries the IME action id here; masking with IME_MASK_ACTION isolates it
                // so only the Done action hides the keyboard and drops focus.
                if ((keyCode & EditorInfo.IME_MASK_ACTION) == EditorInfo.IME_ACTION_DONE) {
                    // Close keyboard.
                    View focusedView = activity.getCurrentFocus();
                    if (focusedView != null) {
                        InputMethodManager inputManager = (InputMethodManager) activity.getSystemService(android.content.Context.INPUT_METHOD_SERVICE);
                        inputManager.hideSoftInputFromWindow(focusedView.getWindowToken(), 0);
                    }
                    view.clearFocus();
                }
                // Returning false leaves the default editor action handling in place.
                return false;
            }
        };

        nameEdit = (CustomEditText) rootView.findViewById(R.id.edit_event_name);
        nameEdit.addTextChangedListener(textWatcher);
        nameEdit.setOnEditorActionListener(editorActionListener);
        // Back key released before the IME consumes it clears focus from the field; other keys,
        // key-down events and null keys are ignored.
        nameEdit.setOnKeyPreImeAction(new AppUtils.GenericHandler() {
            @Override
            public void onHandle(Object key) {
                if (key == null) {
                    return;
                }
                KeyEvent keyEvent = (KeyEvent) key;
                if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                    return;
                }
                if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
                    return;
                }
                nameEdit.clearFocus();
            }
        });

        descriptionEdit = (CustomEditText) rootView.findViewById(R.id.edit_event_description);
        descriptionEdit.addTextChangedListener(textWatcher);
        descriptionEdit.setOnEditorActionListener(editorActionListener);
        descriptionEdit.setOnKeyPreImeAction(new AppUtils.GenericHandler() {
            @Override
            public void onHandle(Object key) {
                if (key == null) {
                    return;
                }
                KeyEvent keyEvent = (KeyEvent) key;
                if (keyEvent.getKeyCode() != KeyEvent.KEYCODE_BACK) {
                    return;
                }
                if (keyEvent.getAction() != KeyEvent.ACTION_UP) {
                    return;
                }
                descriptionEdit.clearFocus();
            }
        });

        eventTypeView = (TextView) rootView.findViewById(R.id.event_type);
        eventTypeView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                activity.openFilter(v.getId());
            }
        });

        closesRouteView = (TextView) rootView.findViewById(R.id.event_closes_route);
        // Order matters: isYes matches the yes label, so the choice between these two values
        // becomes closesRoute.
        final String[] closesRouteValues = new String[]{getString(R.string.bool_value_no),
                getString(R.string.bool_value_yes)};
        closesRouteView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                activity.openFilterSelector(v.getId(), closesRouteValues);
            }
        });

        // Both dates start at the current time, but they are sent only when their views show text,
        // which publishEvent checks.
        startDate = new Date();
        endDate = new Date();
        startDateView = (TextView) rootView.findViewById(R.id.tvStartDate);
        startDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showStartDatePicker();
            }
        });
        endDateView = (TextView) rootView.findViewById(R.id.tvEndDate);
        endDateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showEndDatePicker();
            }
        });

        // Botón para cerrar el mensaje de ayuda; los clics sobre el mensaje se consumen.
        final View messageContainer = rootView.findViewById(R.id.map_help_info_message_container);
        if (messageContainer != null) {
            View closeButton = rootView.findViewById(R.id.map_help_info_message_close_btn);
            if (closeButton != null) {
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageContainer.setVisibility(View.GONE);
                    }
                });
            }
            View messageButton = rootView.findViewById(R.id.map_help_info_message);
            if (messageButton != null) {
                messageButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    }
                });
            }
        }

        View saveButton = rootView.findViewById(R.id.create_event_activity_save_button);
        if (saveButton != null) {
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    publishEvent();
                }
            });
        }

        // Runs after all views are found so captions exist; the zone caption is marked only when
        // destinationManagerOnly has been computed.
        markRequiredCaptions();
        activity.onNoAction();

        return rootView;
    }

    /**
     * Validates connectivity, required fields and the drawn map geometry in that order, each
     * failure showing a dialog and stopping; then asks for confirmation and only the confirm
     * action builds and posts the event.
     */
    private void publishEvent() {

        boolean uploadEnabled = AppUtils.isNetworkAvailable(activity);
        if (!uploadEnabled) {
            AppUtils.showNoConnectionAlert(activity);
            return;
        }

        if (!isFormComplete()) {
            AppUtils.showMessageDialog(activity, getString(R.string.alert_dialog_error_title),
                    getString(R.string.alert_dialog_error_form_incomplete));
            return;
        }

        String geometryText = null;
        PublishEventMapActivity mapActivity = getMapActivity();
        if (mapActivity != null && activity != null) {
            // The geometry comes from the feature drawn on the map activity; without a drawn
            // feature the event cannot be published.
            Feature feature = mapActivity.getFacade().getDrawnFeature();
            if (feature != null && feature.getGeometry() != null) {
                geometryText = MapUtils.formatGeometry(feature.getGeometry());
            }
        }
        if (geometryText == null) {
            AppUtils.showMessageDialog(activity, getString(R.string.alert_dialog_error_title),
                    getString(R.string.activity_create_event_no_geometry_message));
            return;
        }

        // Copied to a final local so the confirmation callback can use it.
        final String geometry = geometryText;

        AppUtils.GenericHandler publishAction = new AppUtils.GenericHandler() {
            @Override
            public void onHandle(Object mixed) {

                // Tipo de evento.
                int typeIndex = indexOfEventType(eventTypeView.getText().toString());
                // An unmatched type label stops publishing with an error toast before any request
                // is made.
                if (typeIndex == -1) {
                    AppUtils.showToastResource(activity, R.string.error_msg_creating_event);
                    return;
                }

                final Service.RequestHandler handler = new Service.RequestHandler() {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(Object obj) {

                        // A null response does nothing, so the screen stays open.
                        if (obj != null) {
                            app.setUpdateCommonDataOnMain(true);
                            PostEvent.Response response = (PostEvent.Response) obj;
                            // Marcar evento como actualizado.
                            try {
                                // The saved local copy records the current user as creator and is
                                // flagged as updated; a save failure is only printed and the flow
                                // still reports success.
                                response.event.createdBy = app.getUserName();
                                response.event.updated = Boolean.TRUE;
                                ((ObjectSet) app.dataContext.objectSetEvent).save((Entity) response.event);
                            } catch (AdaFrameworkException e) {
                                e.printStackTrace();
                            }
                            AppUtils.showToast(activity, getString(R.string.event_other_creation_ok));
                            // Marks a successful result for the caller and closes the publishing
                            // screen.
                            activity.setResultOk(true);
                            activity.finish();
                        }
                    }

                    @Override
                    public void onError(Object obj, int statusCode, String msg, Throwable e) {
                        // Failures only show a toast, leaving the form filled so the user can
                        // retry.
                        AppUtils.showToast(activity, getString(R.string.event_creation_error));
                    }
                };

                Event event = new Event();
                event.setUploadPending(true);
                event.geometry = geometry;
                event.isHunting = false;
                event.closesRoute = isYes(closesRouteView.getText().toString());
                // Comprobar si está en modo solo-lectura.
                if (activity.isReadOnly()) {
                    // Read-only users create events as PENDING; all others create them as
                    // APPROVED.
                    event.setEventStatus(Event.EventStatusEnum.PENDING.name());
                } else {
                    event.setEventStatus(Event.EventStatusEnum.APPROVED.name());
                }
                event.namesEs = nameEdit.getText().toString();
                String mLocalName = event.namesEs;
                event.setLocalName(mLocalName);
                event.descriptionsEs = descriptionEdit.getText().toString();
                String mLocalDescription = event.descriptionsEs;
                event.setLocalDescription(mLocalDescription);
                // An empty view means no date was chosen, so the affection date is cleared;
                // otherwise the shared static date is sent as an ISO UTC string.
                if (startDateView.getText().toString().trim().isEmpty()) {
                    event.setAffectionStartDate(null);
                } else {
                    event.setJSONStartDate(ApiUtils.formatIsoUtcDate(startDate));
                }
                if (endDateView.getText().toString().trim().isEmpty()) {
                    event.setAffectionEndDate(null);
                } else {
                    event.setJSONEndDate(ApiUtils.formatIsoUtcDate(endDate));
                }
                // Position of the type label in the event type array, as resolved above.
                event.typeId = Integer.valueOf(typeIndex);
                // Rutas afectadas.
                if (selectedRoutes != null && !selectedRoutes.isEmpty()) {
                    // Sends the ids of the chosen routes in selection order; with no selection the
                    // route ids are not set.
                    Long[] routeValues = new Long[selectedRoutes.size()];
                    int index = 0;
                    for (Route route : (List<Route>) selectedRoutes) {
                        routeValues[index++] = route.id;
                    }
                    event.setJSONRouteIds(routeValues);
                }
                // Zona.
                Zone zone = null;
                // A zone object is attached only for a real zone code; -1 leaves the event without
                // a zone.
                if (zoneCode != null && zoneCode > -1) {
                    zone = new Zone();
                    zone.setCode(zoneCode);
                }
                event.setZone(zone);
                // Parcelas.
                event.setJSONPlotIds(new Long[0]);

                // The progress dialog uses the custom material dialog class while the upload runs.
                BaseDialogManager dialogManager = new BaseDialogManager(activity);
                dialogManager.setDialogClass(CustomMaterialProgressDialog.class);
                PostEvent.Request request = new PostEvent.Request(event);
                app.service.postEvent(dialogManager, handler, R.string.alert_dialog_msg_uploading_event, request);
            }
        };

        AppUtils.GenericHandler emptyAction = new AppUtils.GenericHandler() {
            @Override
            public void onHandle(Object mixed) {
            }
        };

        // Read-only users see a message for pending events; both variants share title and buttons,
        // and cancel does nothing.
        int messageId = activity.isReadOnly() ? R.string.dialog_publish_event_pending_event_confirmation_message :
                R.string.dialog_publish_event_confirmation_message;
        AppUtils.showDialogWithTwoButtons(activity,
                R.string.dialog_publish_event_confirmation_title,
                messageId,
                publishAction,
                emptyAction,
                R.string.dialog_publish_event_confirmation_ok_btn,
                R.string.dialog_publish_event_confirmation_cancel_btn);
    }

    /**
     * Drops references to the activities and the root view when the fragment is destroyed; the
     * cached map activity is looked up again if needed later.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        activity = null;
        mapActivity = null;
        rootView = null;
    }
}
