/*
 * Shows the details of one or several events and, in manage mode, lets the user approve or deny a
 * pending event. onCreate picks a mode: a comma-separated id list from the intent gives one row
 * per event, otherwise the inherited routeId loads a single event with its type, dates,
 * description and first gallery image. Approve and deny go through a confirmation or reason
 * dialog, then sendEventDecision calls the server and saves the new status locally. The actionDone
 * and resultSent fields carry the outcome to sendResult, which finish and onBackPressed call so
 * the caller gets RESULT_OK only after a successful decision.
 */
package com.sylerio.caminossobrarbe.activity;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.android.dialog.BaseDialogManager;
import com.sylerio.caminossobrarbe.AppUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.api.ApiUtils;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.server.Service;
import com.sylerio.caminossobrarbe.api.server.operation.ManagePendingEvent;
import com.sylerio.caminossobrarbe.widget.CustomMaterialProgressDialog;
import com.rennera.ada.exceptions.AdaFrameworkException;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Event card activity
 */
public class EventCardActivity extends BaseDataActivity {

    /**
     * Activity state variables
     */
    boolean actionDone;
    /**
     * Set at most once by sendResult. finish and onBackPressed both call sendResult, and the
     * default back handling finishes the activity, so without this flag the result would be set
     * twice; actionDone is only made true by a successful server decision.
     */
    boolean resultSent;

    /**
     * Activity data
     */
    String[] eventIds;
    /**
     * Raw list of Event objects, filled only in multi-event mode from eventIds and emptied in
     * onDestroy.
     */
    List events;
    /**
     * Event shown in single-event mode; it stays null in multi-event mode, so the gallery click
     * handler and getEvent rely on the single-event branch having run.
     */
    Event event;
    /**
     * Route list handed to openRouteListActivity by the page-level link. Null means no list is
     * available. In multi-event mode it starts as "" and collects the lists of the non-hunting
     * events.
     */
    String routesList;
    /**
     * Read from the "manage_event" extra; it enables the approve and deny buttons and makes finish
     * and back report a result.
     */
    boolean manageMode;

    /**
     * Starts from the intent extra. In multi-event mode it is cleared once a hunting event is
     * rendered, which suppresses the page-level routes link at the end of onCreate.
     */
    boolean showAffectedRoutes = false;

    /**
     * Deny dialog.
     */
    MaterialDialog denyDialog;


    /**
     * Sends the approval or denial decision to the server.
     * @param eventId  id of the event to be approved or rejected.
     * @param approve  true if the event is approved or false if it is rejected.
     * @param denialReason reason for rejection, or null if approved.
     */
    private void sendEventDecision(final Long eventId, final boolean approve, String denialReason) {

        // Only a success changes state. An error just shows a toast and leaves the activity open,
        // so the user can try again.
        Service.RequestHandler handler = new Service.RequestHandler() {
            @Override
            public void onStart() {
                // Do nothing
            }

            @Override
            public void onSuccess(Object data) {

                // Local copy reloaded by id. It shadows the field, so the object on screen is not
                // the one that gets saved.
                Event event = null;

                try {
                    event = application.dataContext.getEventByEventId(eventId);

                    // Approval sets the status and the updated flag. Denial sets the status and
                    // stores the reason, and leaves updated as it was.
                    if (approve) {
                        event.eventStatus = Event.EventStatusEnum.APPROVED.name();
                        event.updated = true;
                    }
                    else {
                        event.denialReason = denialReason;
                        event.eventStatus = Event.EventStatusEnum.DENIED.name();
                    }

                    // The application flag is raised inside the try, so a storage exception thrown
                    // by the lookup skips it.
                    application.setUpdateCommonDataOnMain(true);
                    event.setStatus(2);
                    // Persists the new status, reason and status number together in one save.
                    application.dataContext.objectSetEvent.save(event);
                }
                catch (AdaFrameworkException e) {
                    // A local storage failure is only logged. The server has already accepted the
                    // decision, so the toast and finish below still run.
                    e.printStackTrace();
                }

                AppUtils.showToast(EventCardActivity.this,
                        getString(approve ? R.string.event_approve_ok : R.string.event_deny_ok));
                // Must be set before finish: finish calls sendResult, which reads this flag to
                // choose RESULT_OK.
                actionDone = true;
                EventCardActivity.this.finish();
            }

            @Override
            public void onError(Object data, int statusCode, String errorCode, Throwable throwable) {
                // Picks the approve or deny error text from the same flag as the success path.
                AppUtils.showToast(EventCardActivity.this,
                        getString(approve ? R.string.event_approve_error : R.string.event_deny_error));
            }
        };

        // Create object request for the server
        ManagePendingEvent.Request objectRequest = (approve) ? new ManagePendingEvent.Request() :
                new ManagePendingEvent.Request(denialReason);

        // Make request to the server
        BaseDialogManager dialogManager = new BaseDialogManager(this);
        // Progress dialog type used while the request runs.
        dialogManager.setDialogClass(CustomMaterialProgressDialog.class);
        // The progress message, the request body and the approve flag all depend on the decision.
        // An approval sends an empty request, a denial sends the reason.
        application.service.managePendingEvent(dialogManager, handler,
                approve ? R.string.alert_dialog_msg_approving_event : R.string.alert_dialog_msg_denying_event,
                objectRequest, eventId, approve);
    }


    /**
     * Asks to the user if he likes to approve the event.
     * @param eventId  id of the event to be approved.
     */
    private void confirmApprove(final Long eventId) {
        // Checked before any dialog appears, so offline the user only sees the no-connection
        // alert.
        if (! AppUtils.isNetworkAvailable(this)) {
            AppUtils.showNoConnectionAlert(this);
            return;
        }

        // Confirming sends the approval with a null reason.
        AppUtils.GenericHandler okHandler = new AppUtils.GenericHandler() {
            @Override
            public void onHandle(Object data) {
                sendEventDecision(eventId, true, null);
            }
        };

        // Cancelling only closes the dialog and sends nothing.
        AppUtils.GenericHandler cancelHandler = new AppUtils.GenericHandler() {
            @Override
            public void onHandle(Object data) {
                // Do nothing.
            }
        };

        // Two-button warning dialog with the approve label on the positive button.
        AppUtils.showDialogWithTwoButtons(this, R.string.alert_dialog_warning_title,
                R.string.event_approve_warning_msg, okHandler, cancelHandler,
                R.string.button_approve_event, android.R.string.cancel);
    }


    /**
     * Shows the dialog to ask the reason to deny the event.
     * @param eventId id of the event which will be denied.
     */
    private void showDenyDialog(final Long eventId) {
        // Same offline guard as approval, applied before the dialog is built.
        if (! AppUtils.isNetworkAvailable(EventCardActivity.this)) {
            AppUtils.showNoConnectionAlert(EventCardActivity.this);
            return;
        }

        // This check keeps a second deny dialog from opening while one is
        // already showing.
        if (denyDialog != null && denyDialog.isShowing())
            return;

        // Show dialog
        MaterialDialog.Builder builder = new MaterialDialog.Builder(EventCardActivity.this)
                .contentColorRes(R.color.primary_text)
                .negativeColorRes(R.color.primary_text)
                .neutralColorRes(R.color.primary_text)
                .positiveColorRes(R.color.primary_text)
                .title(R.string.alert_dialog_warning_title)
                .customView(R.layout.dialog_deny_event, true)
                .positiveText(R.string.button_deny_event)
                .negativeText(android.R.string.cancel)
                .callback(new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onNegative(MaterialDialog dialog) {
                        super.onNegative(dialog);
                    }

                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        // By the time this runs the reason is non-empty after trimming, because
                        // the text watcher below keeps the button disabled otherwise.
                        super.onPositive(dialog);

                        // Call web service to deny the event
                        EditText editText = (EditText) dialog.getCustomView()
                                .findViewById(R.id.deny_event_reason);
                        // Leading and trailing spaces are removed before the reason is sent.
                        String reason = editText.getText().toString().trim();
                        sendEventDecision(eventId, false, reason);
                    }
                });

        // Colours are applied to the builder, so they must be set before build.
        AppUtils.applyDialogButtonColors(builder);

        // Kept in the field so that the isShowing check at the top can see it on a later tap.
        denyDialog = builder.build();

        // The reason field is looked up in the built dialog's own custom view.
        final EditText reasonView = (EditText) denyDialog.getCustomView()
                .findViewById(R.id.deny_event_reason);
        final View positiveButton = denyDialog.getActionButton(DialogAction.POSITIVE);
        // Disabled at first, so an empty reason cannot be sent.
        positiveButton.setEnabled(false);

        // Runs on every edit and decides whether the deny button can be used.
        reasonView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Do nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Do nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Enabled only when the trimmed text is non-empty. For example, "  " keeps the
                // button disabled and " rain " enables it.
                positiveButton.setEnabled(
                        reasonView.getText().toString().trim().length() > 0);
            }
        });

        // A touch outside the dialog does not close it; the user has to pick a button.
        denyDialog.setCanceledOnTouchOutside(false);
        denyDialog.show();
    }


    /**
     * Displays an image into a view and sets click event handler.
     * @param urlImage image to be displayed.
     * @param viewId   identifier of the view which will display the image.
     */
    private void showGalleryImage(String urlImage, int viewId) {
        // If the view does not exist, nothing is shown and no listener is set.
        ImageView view = (ImageView) findViewById(viewId);
        if (view != null) {
            // Make view visible
            view.setVisibility(View.VISIBLE);

            // Adjust the size
            ViewGroup.LayoutParams params = view.getLayoutParams();
            // Width is a third of the first value from getScreenSize, and height is three quarters
            // of that width. A value of 1080 gives a 360 by 270 view.
            int margin = AppUtils.getScreenSize(this)[0] / 3;
            params.width = margin;
            params.height = (margin * 3) / 4;
            view.setLayoutParams(params);

            // Put the image into the view
            view.setTag(urlImage);
            // The URL is stored as the view's tag, so the click handlers below read it back from
            // the view instead of capturing it.
            ImageLoader.getInstance().displayImage(urlImage, view);

            // Set an onclick handler to open the image
            if (viewId == R.id.event_card_gallery_img) {
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        if (AppUtils.isNetworkAvailable(EventCardActivity.this)) {
                            // Show the whole image gallery
                            openImageGallery(event.imageUrls);
                        }
                        else {
                            // Show image in full-screen mode
                            openImageFullScreen((String) v.getTag());
                        }
                    }
                });
            }
            else {
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Show image in full-screen mode
                        openImageFullScreen((String) v.getTag());
                    }
                });
            }
        }
    }


    /**
     * Opens the list of affected routes.
     */
    private void openRoutesList() {
        // Uses the list built in onCreate. The link that calls this is only shown when that list
        // is non-empty.
        openRouteListActivity(routesList);
    }

    /**
     * Opens the route search results for the ids split from the list, passed as "route_id_list".
     * Any exception, from splitting or from starting the activity, becomes a toast instead of a
     * crash.
     */
    private void openRouteListActivity(String routesList) {
        try {
            String[] routeIds = ApiUtils.splitElements(routesList);

            Intent intent = new Intent();
            intent.putExtra("route_id_list", routeIds);
            intent.setClass(this, SearchRouteResultsActivity.class);
            startActivity(intent);
        } catch (Exception e1) {
            e1.printStackTrace();
            AppUtils.showToast(this, getString(R.string.error_msg_event_card_route_list_activity));
        }
    }


    /**
     * Sets the result at most once, with an empty intent. The code is RESULT_OK only when a
     * decision succeeded, otherwise RESULT_CANCELED.
     */
    protected void sendResult() {
        if (! resultSent) {
            resultSent = true;

            Intent intent = new Intent();
            setResult(this.actionDone ? RESULT_OK : RESULT_CANCELED, intent);
        }
    }

    /**
     * Open an image in full-screen mode.
     * @param imageUrl image URL.
     */
    public void openImageFullScreen(String imageUrl) {
        // The full-screen view gets the current activity title and the image URL.
        Intent intent = new Intent();
        intent.putExtra("title_extra", this.getTitle().toString());
        intent.putExtra("image_source_extra", imageUrl);
        intent.setClass(this, ImageFullScreenActivity.class);
        startActivity(intent);
    }

    /**
     * Open an image in thumbnail list mode.
     * @param urlImageList the url list of the images to be displayed.
     */
    public void openImageGallery(String[] urlImageList) {
        // imageUrls is set only in single-event mode when the event has images, so a null array
        // opens nothing.
        if (urlImageList == null) return;

        Intent intent = new Intent();

        // The array is copied into an ArrayList because putStringArrayListExtra takes only that
        // type.
        ArrayList<String> imageList = new ArrayList<String>();
        imageList.addAll(Arrays.asList(urlImageList));

        intent.putStringArrayListExtra("images_list_extra", imageList);
        // The gallery opens in grid mode, without pagination or the view-mode toggle. The mode is
        // passed as its ordinal.
        intent.putExtra("show_pagination_extra", false);
        intent.putExtra("show_view_mode_toggle_control_extra", false);
        intent.putExtra("initial_view_mode_extra", ImageGalleryActivity.ViewMode.GRID.ordinal());
        intent.setClass(this, ImageGalleryActivity.class);
        startActivity(intent);
    }

    @Override
    public void finish() {
        // The result has to be set before super.finish for the caller to receive it. That is why
        // sendResult runs here and not in onDestroy.
        if (manageMode) {
            sendResult();
        }
        super.finish();
    }


    /**
     * Returns null in multi-event mode, when loading failed, and after onDestroy.
     */
    public Event getEvent() {
        return this.event;
    }


    @Override
    public void onBackPressed() {
        // Reports the result before the default back handling. That handling finishes the
        // activity, and the resultSent flag keeps finish from setting the result again.
        if (manageMode) {
            sendResult();
        }
        super.onBackPressed();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fetched lazily: only the id-list branch reads the intent first, and the code after it
        // fetches the intent if it is still null.
        Intent intent = null;
        
        try {
            // The inherited error message resource is assigned before anything else can fail.
            errorMessageRes = R.string.error_msg_event_card_activity_try_again;
            super.onCreate(savedInstanceState);

            this.setContentView(R.layout.activity_event_card);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            // The toolbar has just been installed as the action bar, so getSupportActionBar
            // returns it here.
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            AppUtils.setBackNavigationIcon(toolbar);

            // The state is reset on every create, before either mode runs.
            this.actionDone = false;
            this.resultSent = false;
            this.eventIds = null;

            // Without a usable single id, the id-list extra is required. If it is missing, the
            // activity shows a toast and closes. A null or empty value leaves eventIds null, so
            // the single-event branch runs instead.
            if (routeId == null || routeId == defaultElementId) {
                intent = this.getIntent();
                if (intent.hasExtra(elementListIdParam)) {
                    String idListParam = intent.getStringExtra(elementListIdParam);
                    // Splits on plain commas, so "12,15" gives ["12", "15"].
                    if (idListParam != null && !idListParam.isEmpty())
                        this.eventIds = idListParam.split(",");
                } else {
                    AppUtils.showToast(this, getString(R.string.error_msg_event_card_activity));
                    // finish does not stop onCreate, so the return is needed to skip the rest of
                    // the setup.
                    this.finish();
                    return;
                }
            }

            // Needed when the id-list branch was skipped and the intent was never fetched.
            if (intent == null)
                intent = this.getIntent();

            if (intent.hasExtra(showAffectedRoutesParam)) {
                // Stays false when the extra is missing.
                this.showAffectedRoutes = intent.getBooleanExtra(showAffectedRoutesParam, false);
            }

            // Manage mode is off unless the "manage_event" extra is true.
            this.manageMode = intent.getBooleanExtra("manage_event", false);

            // Set time zone to the time zone in use
            TimeZone timeZone = TimeZone.getDefault();
            // The static formatter is set to the device's current default time zone before any
            // date below is formatted with it.
            AppUtils.dateTimeFormat.setTimeZone(timeZone);

            // Starts empty so the multi-event branch can append route lists to it. The
            // single-event branch overwrites it.
            routesList = "";
            // Looked up once; a hunting event hides it in either mode.
            View titleCaption = findViewById(R.id.event_card_title_caption);

            // Several events: a list view is built with minimum details for each element.
            if (this.eventIds != null) {
                try {
                    // A storage exception is handled like an empty result: toast, then finish.
                    this.events = this.application.dataContext.getEventsByEventId(this.eventIds);
                } catch (AdaFrameworkException e1) {
                    e1.printStackTrace();
                    AppUtils.showToast(this, getString(R.string.error_msg_event_card_activity));
                    this.events = null;
                    this.finish();
                    return;
                }

                // An empty result closes the activity, so events.get(0) below always has an
                // element.
                if (events == null || events.isEmpty()) {
                    AppUtils.showToast(this, getString(R.string.error_msg_event_card_activity));
                    this.finish();
                    return;
                }

                Locale current = Locale.getDefault();
                String locale = current.getLanguage();
                // The first event alone decides the header: the title caption, the bold font and
                // the title text.
                Event event = (Event) this.events.get(0);

                View eventNameContainer = findViewById(R.id.event_card_name_container);

                if (event != null && event.isHunting && titleCaption != null) {
                    titleCaption.setVisibility(View.GONE);
                }

                TextView textView = (TextView) findViewById(R.id.event_card_event_title);
                if (textView != null) {
                    String eventName = null;

                    if (event != null) {
                        if (event.isHunting) {
                            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                        }

                        // A hunting event uses the inherited element title when it is non-empty;
                        // every other case uses the event's own name.
                        if (event.isHunting &&
                                (this.elementTitle != null && !this.elementTitle.isEmpty())) {
                            eventName = this.elementTitle;
                        } else {
                            eventName = event.getEventName();
                        }


                    }

                    if (eventName == null || eventName.isEmpty()) {
                        // Event name is empty or not available
                        eventNameContainer.setVisibility(View.GONE);
                    }
                    else {
                        textView.setText(eventName);
                        eventNameContainer.setVisibility(View.VISIBLE);
                    }
                }

                // Shown for every multi-event card, whether or not the events are hunting events.
                findViewById(R.id.event_card_hunting_events_info_container).setVisibility(View.VISIBLE);

                textView = (TextView) findViewById(R.id.event_card_hunting_caption);
                if (textView != null) {
                    // The label is formatted with the number of loaded events, for example 3.
                    textView.setText(String.format(
                            getString(R.string.card_title_hunting_events_planned_label),
                            events.size()));
                }

                LinearLayout eventsContainer =
                        (LinearLayout) findViewById(R.id.event_card_hunting_events_list_container);
                // A copy taken before the loop, because the field is cleared after the first
                // hunting row. Every hunting row still decides its own link from the original
                // value.
                final boolean showRowRoutes = this.showAffectedRoutes;

                // Each event gets its own inflated row. A field is hidden when its value is null
                // or empty.
                for (final Event eventTemp : (List<Event>) this.events) {
                    View eventView = View.inflate(EventCardActivity.this, R.layout.event_card_hunting_event_list_element, null);
                    View eventContainer;
                    TextView caption;

                    // Description
                    eventContainer = eventView.findViewById(R.id.event_card_description_container);
                    textView = (TextView) eventView.findViewById(R.id.event_card_description_value);
                    if (textView != null) {
                        String description = eventTemp.getEventDescription();
                        if (description == null || description.isEmpty()) {
                            // Event description is empty or not available
                            eventContainer.setVisibility(View.GONE);
                        } else {
                            textView.setText(description);
                            eventContainer.setVisibility(View.VISIBLE);

                            caption = (TextView) eventView.findViewById(R.id.event_card_description_caption);
                            if (caption != null) {
                                // A row caption is upper-cased only when its value is shown.
                                caption.setText(caption.getText().toString().toUpperCase());
                            }
                        }
                    }

                    // Start date
                    eventContainer = eventView.findViewById(R.id.event_card_start_date_container);
                    textView = (TextView) eventView.findViewById(R.id.event_card_start_date_value);
                    if (textView != null) {
                        // A missing date becomes "" and hides its container instead of being
                        // formatted.
                        String startDate = (eventTemp.affectionStartDate != null) ?
                                AppUtils.dateTimeFormat.format(eventTemp.affectionStartDate) : "";
                        if (startDate == null || startDate.isEmpty()) {
                            // Event start date is empty or not available
                            eventContainer.setVisibility(View.GONE);
                        } else {
                            textView.setText(startDate);
                            eventContainer.setVisibility(View.VISIBLE);

                            caption = (TextView) eventView.findViewById(R.id.event_card_start_date_caption);
                            if (caption != null) {
                                caption.setText(caption.getText().toString().toUpperCase());
                            }
                        }
                    }

                    // End date
                    eventContainer = eventView.findViewById(R.id.event_card_end_date_container);
                    textView = (TextView) eventView.findViewById(R.id.event_card_end_date_value);
                    if (textView != null) {
                        String endDate = (eventTemp.affectionEndDate != null) ?
                                AppUtils.dateTimeFormat.format(eventTemp.affectionEndDate) : "";
                        if (endDate == null || endDate.isEmpty()) {
                            // Event end date is empty or not available
                            eventContainer.setVisibility(View.GONE);
                        } else {
                            textView.setText(endDate);
                            eventContainer.setVisibility(View.VISIBLE);

                            caption = (TextView) eventView.findViewById(R.id.event_card_end_date_caption);
                            if (caption != null) {
                                caption.setText(caption.getText().toString().toUpperCase());
                            }
                        }
                    }

                    // Hunting data: Conditions

                    if (eventTemp.isHunting) {

                        // Conditions
                        eventContainer = eventView.findViewById(R.id.event_card_hunting_conditions_container);
                        textView = (TextView) eventView.findViewById(R.id.event_card_hunting_conditions_value);
                        if (textView != null) {
                            // Hunting conditions come from local data and are looked up for each
                            // hunting row.
                            String conditions = application.dataContext.getLocalHuntingConditions(eventTemp);
                            if (conditions == null || conditions.isEmpty()) {
                                // Hunting conditions are empty or not available
                                eventContainer.setVisibility(View.GONE);
                            } else {
                                textView.setText(conditions);
                                eventContainer.setVisibility(View.VISIBLE);

                                caption = (TextView) eventView.findViewById(R.id.event_card_hunting_conditions_caption);
                                if (caption != null) {
                                    caption.setText(caption.getText().toString().toUpperCase());
                                }
                            }
                        }

                        // Affected routes

                        View linkContainer = eventView.findViewById(R.id.event_card_affected_route_list_link_container);

                        // The row link needs both the container in the row layout and the original
                        // showAffectedRoutes value.
                        if (linkContainer != null && showRowRoutes) {
                            if (eventTemp.routesList == null || eventTemp.routesList.isEmpty()) {
                                // No routes list, show element "List not available".
                                textView = (TextView) linkContainer.findViewById(R.id.event_card_affected_route_list_no_list_value);
                                if (textView != null) {
                                    linkContainer.setVisibility(View.VISIBLE);
                                    textView.setVisibility(View.VISIBLE);
                                }
                            } else {
                                // There is routes list, show link to open it
                                textView = (TextView) linkContainer.findViewById(R.id.event_card_affected_route_list_link_value);
                                if (textView != null) {
                                    linkContainer.setVisibility(View.VISIBLE);
                                    textView.setVisibility(View.VISIBLE);

                                    textView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Captures this row's own list, so each link opens
                                            // only its event's routes.
                                            openRouteListActivity(eventTemp.routesList);
                                        }
                                    });
                                }
                            }
                        }
                        // Once a hunting event has been rendered, the page-level routes link at
                        // the end of onCreate is no longer shown, and later non-hunting rows reset
                        // routesList to null.
                        this.showAffectedRoutes = false;
                    } else {
                        // While the flag holds and every list so far is non-empty, the lists are
                        // joined. The first is taken whole; each later one drops its first
                        // character before it is appended. Any event without a list sets
                        // routesList to null, and the null check then blocks further appends.
                        if (this.showAffectedRoutes && this.routesList != null &&
                                eventTemp.routesList != null && !eventTemp.routesList.isEmpty())
                            this.routesList = this.routesList +
                                    eventTemp.routesList.substring(this.routesList.isEmpty() ? 0 : 1);
                        else
                            this.routesList = null;
                    }

                    // Add event view to the event list
                    eventsContainer.addView(eventView);
                }
            }

            else {
                try {
                    // Single-event mode loads the event by the inherited routeId.
                    this.event = this.application.dataContext.getEventByEventId(this.routeId);
                } catch (AdaFrameworkException e1) {
                    e1.printStackTrace();
                    AppUtils.showToast(this, getString(R.string.error_msg_event_card_activity));
                    this.finish();
                    return;
                }

                // If no event matches the id, the activity shows a toast and closes.
                if (this.event == null) {
                    AppUtils.showToast(this, getString(R.string.error_msg_event_card_activity));
                    this.finish();
                    return;
                }

                // Routes are offered only when the caller asked for them; otherwise routesList is
                // null.
                if (this.showAffectedRoutes) {
                    routesList = this.event.routesList;
                } else {
                    routesList = null;
                }

                Locale current = Locale.getDefault();
                String locale = current.getLanguage();

                View eventNameContainer = findViewById(R.id.event_card_name_container);
                TextView textView = (TextView) findViewById(R.id.event_card_event_title);
                if (textView != null) {
                    String eventName = null;

                    // A hunting event with a non-empty element title uses that title. Otherwise a
                    // non-null element title wins over the event name, even when empty. For
                    // example, a non-hunting event with title "" ends up with a hidden name
                    // container.
                    if (event.isHunting &&
                            (this.elementTitle != null && !this.elementTitle.isEmpty())) {
                        eventName = this.elementTitle;
                    } else {
                        eventName = this.elementTitle != null ? this.elementTitle : event.getEventName();
                    }

                    if (event.isHunting) {
                        textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
                    }

                    if (eventName == null || eventName.isEmpty()) {
                        // Event name is empty or not available
                        eventNameContainer.setVisibility(View.GONE);
                    } else {
                        textView.setText(eventName);
                        eventNameContainer.setVisibility(View.VISIBLE);
                    }
                }

                View eventContainer = findViewById(R.id.event_card_type_container);
                textView = (TextView) findViewById(R.id.event_card_type_value);
                if (textView != null) {
                    String type = "";

                    try {
                        // A hunting event gets the fixed hunting label and hides the title
                        // caption. Other events are looked up by typeId in the type array.
                        if (this.event.isHunting) {
                            type = getResources().getString(R.string.event_type_hunting_event);

                            if (titleCaption != null) {
                                titleCaption.setVisibility(View.GONE);
                            }
                        } else {
                            String eventTypes[] = getResources().getStringArray(R.array.full_event_type_filter_values);
                            // An out-of-range typeId throws, the catch turns the type into "", and
                            // the type row is hidden.
                            type = eventTypes[this.event.typeId];
                        }
                    } catch (Exception e) {
                        type = "";
                    }


                    if (type == null || type.isEmpty()) {
                        // Event type is empty or not available
                        eventContainer.setVisibility(View.GONE);
                    } else {
                        textView.setText(type);
                        eventContainer.setVisibility(View.VISIBLE);
                    }
                }

                eventContainer = findViewById(R.id.event_card_start_date_container);
                textView = (TextView) findViewById(R.id.event_card_start_date_value);
                if (textView != null) {
                    String startDate = (this.event.affectionStartDate != null) ?
                            AppUtils.dateTimeFormat.format(this.event.affectionStartDate) : "";
                    if (startDate == null || startDate.isEmpty()) {
                        // Event start date is empty or not available
                        eventContainer.setVisibility(View.GONE);
                    } else {
                        textView.setText(startDate);
                        eventContainer.setVisibility(View.VISIBLE);
                    }
                }

                eventContainer = findViewById(R.id.event_card_end_date_container);
                textView = (TextView) findViewById(R.id.event_card_end_date_value);
                if (textView != null) {
                    String endDate = (this.event.affectionEndDate != null) ?
                            AppUtils.dateTimeFormat.format(this.event.affectionEndDate) : "";
                    if (endDate == null || endDate.isEmpty()) {
                        // Event end date is empty or not available
                        eventContainer.setVisibility(View.GONE);
                    } else {
                        textView.setText(endDate);
                        eventContainer.setVisibility(View.VISIBLE);
                    }
                }

                eventContainer = findViewById(R.id.event_card_description_container);
                textView = (TextView) findViewById(R.id.event_card_description_value);
                if (textView != null) {
                    String description = event.getEventDescription();
                    if (description == null || description.isEmpty()) {
                        // Event description is empty or not available
                        eventContainer.setVisibility(View.GONE);
                    } else {
                        textView.setText(description);
                        eventContainer.setVisibility(View.VISIBLE);
                    }
                }


                // Event image gallery

                String imagesList = event.imagesList;
                // The gallery is prepared only when the event has an image list.
                if (imagesList != null && !imagesList.isEmpty()) {
                    // Network state is read once and reused for the decision about the first
                    // image.
                    boolean haveNetworkConnectivity =
                            AppUtils.isNetworkAvailable(this);

                    // Each comma-separated name is prefixed with the documents path. For example,
                    // "a.jpg, b.jpg" becomes path + "/a.jpg" and path + "/b.jpg".
                    String[] urlList = event.imagesList.split(",\\s*");

                    if (this.application != null) {
                        String fullUrlPrefix = application.service.getDocumentsPath();
                        for (int i = 0, l = urlList.length; i < l; i++) {
                            urlList[i] = fullUrlPrefix + "/" + urlList[i];
                        }
                        // Kept on the event so the gallery click can open every image.
                        this.event.imageUrls = urlList;

                        // Show first image of the gallery if connection is available or image is on cache
                        if (urlList.length > 0) {
                            // The first image is shown only when online or when it is already in
                            // the cache.
                            if (haveNetworkConnectivity || AppUtils.isImageCached(urlList[0])) {
                                showGalleryImage(urlList[0], R.id.event_card_gallery_img);

                                findViewById(R.id.event_card_img_container).setVisibility(View.VISIBLE);
                            }
                        }
                    }
                }

                // The buttons appear only in manage mode and only when the stored status is
                // PENDING.
                if (manageMode && Event.EventStatusEnum.PENDING.name().equals(event.eventStatus)) {
                    findViewById(R.id.pending_event_buttons).setVisibility(View.VISIBLE);
                    findViewById(R.id.deny_event_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Both buttons act on the id of the event loaded in onCreate.
                            showDenyDialog(event.id);
                        }
                    });
                    findViewById(R.id.approve_event_button).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            confirmApprove(event.id);
                        }
                    });
                }
            }

            // In multi-event mode this is reached only when no hunting event was rendered and the
            // original flag was true.
            if (this.showAffectedRoutes) {
                View linkContainer = findViewById(R.id.event_card_affected_route_list_link_container);
                if (linkContainer != null) {
                    TextView textView;
                    // A null or empty list shows the "not available" label instead of a link.
                    if (routesList == null || routesList.isEmpty()) {
                        // No routes list, show element "List not available".
                        textView = (TextView) findViewById(R.id.event_card_affected_route_list_no_list_value);
                        if (textView != null) {
                            linkContainer.setVisibility(View.VISIBLE);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // There is routes list, show link to open it
                        textView = (TextView) findViewById(R.id.event_card_affected_route_list_link_value);
                        if (textView != null) {
                            linkContainer.setVisibility(View.VISIBLE);
                            textView.setVisibility(View.VISIBLE);

                            textView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the list collected in onCreate, either the single
                                    // event's list or the joined list.
                                    openRoutesList();
                                }
                            });
                        }
                    }
                }
            }

            // Set captions to upper case
            int[] captionViewIds = new int[] { R.id.event_card_type_caption, R.id.event_card_title_caption,
                    R.id.event_card_start_date_caption, R.id.event_card_end_date_caption,
                    R.id.event_card_description_caption };
            // The static captions are upper-cased in one pass over the main content view.
            AppUtils.setTextsToUpperCase(findViewById(R.id.content_view), captionViewIds);
        } catch (java.lang.OutOfMemoryError e) {
            // Running out of memory while building the card, for example while loading images,
            // closes the activity through the inherited error handler instead of crashing.
            e.printStackTrace();
            showErrorAndFinish();
        }
    }


    @Override
    protected void onDestroy() {
        // Releases the loaded event data and route list when the activity is destroyed.
        this.event = null;
        if (this.events != null) {
            this.events.clear();
        }
        this.events = null;
        this.eventIds = null;

        this.routesList = null;

        super.onDestroy();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Going up goes through finish, so manage mode still reports its result.
                this.finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
