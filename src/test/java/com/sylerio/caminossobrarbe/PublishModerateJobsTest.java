/*
 * Drives the event screens under Robolectric as different accounts: publishing an event drawn on
 * the map, publishing a hunting notice, and approving or denying pending events, then checks the
 * toast and the server's stored JSON. Every flow starts from the launcher through openEventsMap,
 * and each move to a new screen goes through next, which consumes the started intents in order, so
 * screens must be opened in the order the app starts them. Form fields are filled through choose,
 * which runs the selector activity and hands its result back by hand, and dates through
 * pickDateTime. Names and descriptions carry System.nanoTime so each test finds its own event
 * among those the server already keeps.
 */
package com.sylerio.caminossobrarbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.sylerio.caminossobrarbe.activity.BaseMapActivity;
import com.sylerio.caminossobrarbe.activity.EventCardActivity;
import com.sylerio.caminossobrarbe.activity.MainActivity;
import com.sylerio.caminossobrarbe.activity.ManageEventsSelectorActivity;
import com.sylerio.caminossobrarbe.activity.PendingEventsActivity;
import com.sylerio.caminossobrarbe.activity.PublishEventActivity;
import com.sylerio.caminossobrarbe.activity.PublishEventFilterSelectorActivity;
import com.sylerio.caminossobrarbe.activity.PublishHuntingActivity;
import com.sylerio.caminossobrarbe.activity.ViewEventsActivity;
import com.sylerio.caminossobrarbe.api.model.entities.Event;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

/** J20 publish an event, J21 publish a hunting notice, J23 moderate pending events. */
public class PublishModerateJobsTest extends AppTestBase {

    /**
     * Full publish path for an event: form fields, two dates, a point on the drawing map,
     * confirmation, then the server copy of the event.
     */
    @Test
    public void premiumUserPublishesAnEventDrawnOnTheMap() throws Exception {
        String name = "J20 aviso " + System.nanoTime();
        ViewEventsActivity map = openEventsMap("pere", "pere123");
        map.findViewById(R.id.fab_create_event).performClick();
        PublishEventActivity publish = next(map, PublishEventActivity.class);
        // The form's views are not assumed to exist right after setup, so the test waits for the
        // name field before typing into it.
        runUntil(() -> publish.findViewById(R.id.edit_event_name) != null, 10000);

        ((EditText) publish.findViewById(R.id.edit_event_name)).setText(name);
        choose(publish, R.id.event_type, "Barro");
        choose(publish, R.id.event_closes_route, publish.getString(R.string.bool_value_yes));
        choose(publish, R.id.event_zone, "Sierra de Arbe");
        // Two route rows are picked in one selector visit; the saved event is expected to list
        // them as route ids 2 and 7.
        choose(publish, R.id.event_selected_routes, "ZZ-07", "ZZ-08");
        ((EditText) publish.findViewById(R.id.edit_event_description)).setText("Charcos hondos");
        // Start two days from today at 09:00 and end three days from today at 18:00, so the end
        // lies after the start and the form keeps both values.
        pickDateTime(publish.findViewById(R.id.tvStartDate), 2, 9);
        pickDateTime(publish.findViewById(R.id.tvEndDate), 3, 18);
        // The tap on the drawing map supplies the event's point geometry; the later check for
        // POINT in the saved JSON depends on it.
        drawingMap(publish).clickMap(new LatLng(42.335, 0.21));

        // Saving first shows a MaterialDialog; only its positive button sends the event.
        publish.findViewById(R.id.create_event_activity_save_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The activity finishes once the publish request has come back, so the toast and server
        // checks below see its outcome.
        runUntil(publish::isFinishing, 20000);

        assertEquals(publish.getString(R.string.event_other_creation_ok), ShadowToast.getTextOfLatestToast());
        String saved = serverEvent(name);
        // A newly published event is expected as PENDING, with the picked type stored as typeId 7
        // and closesRoute true from the yes option.
        assertTrue(saved, saved.contains("\"status\":\"PENDING\""));
        assertTrue(saved, saved.contains("\"typeId\":7"));
        assertTrue(saved, saved.contains("\"closesRoute\":true"));
        assertTrue(saved, saved.contains("\"routeIds\":[2,7]"));
        assertTrue(saved, saved.contains("POINT"));
    }

    /**
     * Hunting notice path: preserve, plots, dates and description, then publish with no
     * confirmation dialog in between, unlike the event form.
     */
    @Test
    public void hunterPublishesAHuntingNotice() throws Exception {
        ViewEventsActivity map = openEventsMap("cazador", "caza123");
        map.findViewById(R.id.fab_create_event).performClick();
        PublishHuntingActivity hunting = next(map, PublishHuntingActivity.class);
        String description = "J21 batida " + System.nanoTime();

        choose(hunting, R.id.event_hunting_preserve, "Coto de Arbe");
        choose(hunting, R.id.event_selected_plots, "Coto de Arbe", "Solana de Arbe");
        // Both dates fall twenty days ahead, from 07:00 to 15:00 on the same day.
        pickDateTime(hunting.findViewById(R.id.tvStartDate), 20, 7);
        pickDateTime(hunting.findViewById(R.id.tvEndDate), 20, 15);
        ((EditText) hunting.findViewById(R.id.edit_event_description)).setText(description);
        // The first Button found in the hunting form's content view is its publish button, so
        // tapButton is enough to send it.
        tapButton(hunting.findViewById(android.R.id.content));
        runUntil(hunting::isFinishing, 20000);

        assertEquals(hunting.getString(R.string.event_hunting_creation_ok), ShadowToast.getTextOfLatestToast());
        String saved = serverEvent(description);
        // Besides the hunting flag and plots 2 and 4 for the two picked rows, the saved notice
        // must hold a text naming the preserve, which the test never typed.
        assertTrue(saved, saved.contains("\"isHunting\":true"));
        assertTrue(saved, saved.contains("\"plotIds\":[2,4]"));
        assertTrue(saved, saved.contains("Batida (Coto de Arbe)"));
    }

    @Test
    public void managerApprovesAPendingEvent() throws Exception {
        String name = "J23 pendiente " + System.nanoTime();
        // The event is posted straight to the server with no zone, bypassing the form, and must
        // still appear on the manager's pending list.
        long id = postEvent("pere", "pere123", name, null);
        PendingEventsActivity pending = openPending("gestor", "gestor123");
        ListView list = pending.findViewById(R.id.lv_pending_events);
        // clickItem goes through the list's item listener, which is what opens the event card.
        clickItem(list, R.id.tv_event_name, name);
        EventCardActivity card = next(pending, EventCardActivity.class);

        // Approving asks for confirmation; the positive button sends the approval and the card
        // then finishes.
        card.findViewById(R.id.approve_event_button).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        runUntil(card::isFinishing, 20000);

        assertEquals(card.getString(R.string.event_approve_ok), ShadowToast.getTextOfLatestToast());
        // The approval is checked twice: on the server through the manager account and in the
        // app's local data context.
        assertTrue(server("GET", "events/" + id, "gestor", "gestor123").toString().contains("\"status\":\"APPROVED\""));
        Application app = (Application) card.getApplication();
        assertEquals("APPROVED", app.dataContext.getEventByEventId(id).eventStatus);
        // The separately built activities are not linked, so the card's result is handed to the
        // pending list by hand; the list is then laid out again and must no longer show the
        // approved event.
        shadowOf(pending).receiveResult(card.getIntent(), shadowOf(card).getResultCode(), shadowOf(card).getResultIntent());
        shadowOf(list).populateItems();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertFalse(name.equals(((Event) list.getAdapter().getItem(i)).getEventName()));
        }
    }

    /**
     * Validation order: missing fields are reported before missing geometry, and an end date
     * before the start is pulled up to the start.
     */
    @Test
    public void publishFormChecksFieldsThenGeometryAndKeepsTheEndAfterTheStart() throws Exception {
        String name = "J20 sin mapa " + System.nanoTime();
        ViewEventsActivity map = openEventsMap("pere", "pere123");
        map.findViewById(R.id.fab_create_event).performClick();
        PublishEventActivity publish = next(map, PublishEventActivity.class);
        choose(publish, R.id.event_type, "Nieve");
        choose(publish, R.id.event_closes_route, publish.getString(R.string.bool_value_yes));
        // Type and closes-route are set but the name is empty, so the incomplete-form message
        // comes first.
        publish.findViewById(R.id.create_event_activity_save_button).performClick();
        assertEquals(publish.getString(R.string.alert_dialog_error_form_incomplete), latestDialogText());

        ((EditText) publish.findViewById(R.id.edit_event_name)).setText(name);
        // With the name filled, the next failing check is the missing geometry, showing fields are
        // checked before the map drawing.
        publish.findViewById(R.id.create_event_activity_save_button).performClick();
        assertEquals(publish.getString(R.string.activity_create_event_no_geometry_message), latestDialogText());

        TextView start = publish.findViewById(R.id.tvStartDate);
        TextView end = publish.findViewById(R.id.tvEndDate);
        // Start is three days ahead and end only one; the form is expected to move the end up to
        // the start, so both fields show the same text.
        pickDateTime(start, 3, 10);
        pickDateTime(end, 1, 10);
        assertEquals(start.getText().toString(), end.getText().toString());
        // Neither save attempt passed validation, so the server must hold no event with this name.
        assertFalse(server("GET", "events?status=ALL", "gestor", "gestor123").toString().contains(name));
    }

    @Test
    public void destinationManagerMustPickOneOfHisZones() throws Exception {
        ViewEventsActivity map = openEventsMap("destino", "destino123");
        // For this account the create button opens the role menu rather than the form; the event
        // entry then leads to the publish form.
        map.findViewById(R.id.fab_create_event).performClick();
        ManageEventsSelectorActivity selector = next(map, ManageEventsSelectorActivity.class);
        ListView options = selector.findViewById(R.id.lv_manage_events_options);
        shadowOf(options).populateItems();
        clickItem(options, R.id.tv_item_name, selector.getString(R.string.dialog_manage_events_option_event));
        PublishEventActivity publish = next(selector, PublishEventActivity.class);
        ((EditText) publish.findViewById(R.id.edit_event_name)).setText("J20 zona");
        choose(publish, R.id.event_type, "Nieve");
        choose(publish, R.id.event_closes_route, publish.getString(R.string.bool_value_no));
        // For this account a missing zone alone leaves the form incomplete, while the account in
        // the geometry test got past this check without one.
        publish.findViewById(R.id.create_event_activity_save_button).performClick();
        assertEquals(publish.getString(R.string.alert_dialog_error_form_incomplete), latestDialogText());

        // The zone field is opened directly, not through choose, so the offered list can be
        // inspected: it must hold exactly one zone.
        publish.findViewById(R.id.event_zone).performClick();
        PublishEventFilterSelectorActivity zones = next(publish, PublishEventFilterSelectorActivity.class);
        ListView zoneList = zones.findViewById(R.id.filter_list_view);
        shadowOf(zoneList).populateItems();
        assertEquals(1, zoneList.getAdapter().getCount());
        assertEquals("Pirineos 2 Valles", ((TextView) zoneList.getChildAt(0).findViewById(R.id.filter_option_label)).getText().toString());
    }

    @Test
    public void huntingNeedsItsDatesAndAConflictStillLetsTheHunterPublish() throws Exception {
        ViewEventsActivity map = openEventsMap("cazador", "caza123");
        map.findViewById(R.id.fab_create_event).performClick();
        PublishHuntingActivity hunting = next(map, PublishHuntingActivity.class);
        String description = "J21 coincide " + System.nanoTime();
        ((EditText) hunting.findViewById(R.id.edit_event_description)).setText(description);
        choose(hunting, R.id.event_hunting_preserve, "Coto municipal de Boltaña");
        choose(hunting, R.id.event_selected_plots, "Coto de Boltaña");
        // Preserve, plots and description are set but no dates, which is enough for the
        // incomplete-form message.
        tapButton(hunting.findViewById(android.R.id.content));
        assertEquals(hunting.getString(R.string.alert_dialog_error_form_incomplete), latestDialogText());

        // Start tomorrow at 00:00 and end the day after at 23:00.
        pickDateTime(hunting.findViewById(R.id.tvStartDate), 1, 0);
        pickDateTime(hunting.findViewById(R.id.tvEndDate), 2, 23);
        tapButton(hunting.findViewById(android.R.id.content));
        // This span leads to a conflict message that arrives only after a server round trip, hence
        // the wait; its positive button still publishes the notice.
        runUntil(() -> hunting.getString(R.string.dialog_publish_event_conflict_message).equals(latestDialogText()), 20000);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        runUntil(hunting::isFinishing, 20000);

        assertEquals(hunting.getString(R.string.event_hunting_creation_ok), ShadowToast.getTextOfLatestToast());
        // The single picked plot row is expected to be saved as plot id 1.
        assertTrue(serverEvent(description).contains("\"plotIds\":[1]"));
    }

    @Test
    public void denyingNeedsAReasonAndTheServerKeepsIt() throws Exception {
        String name = "J23 rechazo " + System.nanoTime();
        long id = postEvent("pere", "pere123", name, null);
        EventCardActivity card = openPendingCard("gestor", "gestor123", name);

        card.findViewById(R.id.deny_event_button).performClick();
        MaterialDialog deny = (MaterialDialog) ShadowDialog.getLatestDialog();
        EditText reason = deny.getCustomView().findViewById(R.id.deny_event_reason);
        // A reason of spaces only must leave the positive button disabled, so the reason is judged
        // after trimming.
        reason.setText("   ");
        assertFalse(deny.getActionButton(DialogAction.POSITIVE).isEnabled());
        // The padded reason is expected back trimmed, both on the server and in the local event.
        reason.setText(" Duplicado ");
        deny.getActionButton(DialogAction.POSITIVE).performClick();
        runUntil(card::isFinishing, 20000);

        assertEquals(card.getString(R.string.event_deny_ok), ShadowToast.getTextOfLatestToast());
        String saved = server("GET", "events/" + id, "gestor", "gestor123").toString();
        assertTrue(saved, saved.contains("\"status\":\"DENIED\"") && saved.contains("\"denialReason\":\"Duplicado\""));
        Event local = ((Application) card.getApplication()).dataContext.getEventByEventId(id);
        assertEquals("DENIED", local.eventStatus);
        assertEquals("Duplicado", local.denialReason);
    }

    @Test
    public void zoneManagerSeesOnlyThePendingEventsOfHisZone() throws Exception {
        String mine = "J23 Guara " + System.nanoTime();
        String other = "J23 Arbe " + System.nanoTime();
        // One event is posted with zone code 4 and one with 7; this account's pending list must
        // show the first and not the second.
        postEvent("pere", "pere123", mine, 4);
        postEvent("pere", "pere123", other, 7);
        PendingEventsActivity pending = openPending("guara", "guara123");
        ListView list = pending.findViewById(R.id.lv_pending_events);
        String shown = "";
        // Names are joined with a bar into one string so a failing assertion prints every listed
        // name.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            shown += ((Event) list.getAdapter().getItem(i)).getEventName() + "|";
        }
        assertTrue(shown, shown.contains(mine));
        assertFalse(shown, shown.contains(other));
    }

    // ---------------------------------------------------------------------------------------------

    /** From the events map's button, the role menu's pending entry: the pending events list. */
    private static PendingEventsActivity openPending(String user, String password) {
        ViewEventsActivity map = openEventsMap(user, password);
        map.findViewById(R.id.fab_create_event).performClick();
        ManageEventsSelectorActivity selector = next(map, ManageEventsSelectorActivity.class);
        ListView options = selector.findViewById(R.id.lv_manage_events_options);
        // populateItems lays out the rows so clickItem, which looks only at laid-out children, can
        // find the menu entry.
        shadowOf(options).populateItems();
        clickItem(options, R.id.tv_item_name, selector.getString(R.string.dialog_manage_events_option_manage));
        PendingEventsActivity pending = next(selector, PendingEventsActivity.class);
        // The pending list is laid out as well, so callers can search its rows at once.
        shadowOf((ListView) pending.findViewById(R.id.lv_pending_events)).populateItems();
        return pending;
    }

    /** The card, in manage mode, of the pending event with that name. */
    private static EventCardActivity openPendingCard(String user, String password, String name) {
        PendingEventsActivity pending = openPending(user, password);
        clickItem(pending.findViewById(R.id.lv_pending_events), R.id.tv_event_name, name);
        return next(pending, EventCardActivity.class);
    }

    /**
     * Returns the content text of the latest dialog, or null when it is not a MaterialDialog or
     * has no content view, so comparing it to an expected message fails by inequality rather than
     * by an exception.
     */
    private static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog instanceof MaterialDialog && ((MaterialDialog) dialog).getContentView() != null
                ? ((MaterialDialog) dialog).getContentView().getText().toString() : null;
    }

    /** From the launcher: a destination, the login dialog of the account entry, then the events map. */
    private static ViewEventsActivity openEventsMap(String user, String password) {
        MainActivity main = launch();
        // Logging in happens on the launcher before the map is opened, so the map screen starts
        // with that account's role.
        logIn(main, user, password);
        main.findViewById(R.id.menu_general_map).performClick();
        ViewEventsActivity map = next(main, ViewEventsActivity.class);
        // The create button must be both present and VISIBLE, as every caller begins by tapping
        // it.
        runUntil(() -> map.findViewById(R.id.fab_create_event) != null
                && map.findViewById(R.id.fab_create_event).getVisibility() == View.VISIBLE, 10000);
        return map;
    }

    /**
     * Takes, and so consumes, the next intent the activity started, checks that it targets cls and
     * builds that activity through setup so it is created, started and resumed; a second call for
     * the same start fails the null check.
     */
    private static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Taps a form field, picks the options in the selector it opens and hands the result back. */
    private static void choose(Activity form, int field, String... picked) {
        form.findViewById(field).performClick();
        PublishEventFilterSelectorActivity selector = next(form, PublishEventFilterSelectorActivity.class);
        ListView options = selector.findViewById(R.id.filter_list_view);
        shadowOf(options).populateItems();
        for (String option : picked) {
            clickRow(options, R.id.filter_option_label, option);
        }
        // The result code and intent are read only after the back press, and receiveResult passes
        // them to the form's onActivityResult; without this hand-off the form would never see the
        // picks.
        selector.onBackPressed();
        shadowOf(form).receiveResult(selector.getIntent(), shadowOf(selector).getResultCode(), shadowOf(selector).getResultIntent());
    }

    /**
     * Searches laid-out rows by substring and clicks the row itself, so the row's own click
     * listener runs; the first row whose label contains the text wins, and no match throws an
     * AssertionError.
     */
    private static void clickRow(ListView list, int labelId, String label) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(labelId)).getText().toString();
            if (text.contains(label)) {
                row.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    /** Taps the form's button (the hunting form's publish button, wired in its layout). */
    private static boolean tapButton(View view) {
        // Depth-first search that clicks the first Button, subclasses such as CheckBox included,
        // and returns performClick's result; a button with no click listener returns false, so the
        // search goes on to later views.
        if (view instanceof Button) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (tapButton(((ViewGroup) view).getChildAt(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Taps the list item whose label holds the text (lists whose clicks go to the list's item listener). */
    private static void clickItem(ListView list, int labelId, String label) {
        // Unlike clickRow, this calls performItemClick with the row's position and adapter id,
        // which the list's OnItemClickListener receives.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (((TextView) row.findViewById(labelId)).getText().toString().contains(label)) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    /** Taps a date field and sets the day (days from today) and hour in its date and time pickers. */
    private static void pickDateTime(View field, int daysAhead, int hour) {
        field.performClick();
        // Idling the main looper lets the date dialog show before it is fetched as the latest
        // dialog; the same is done before the time dialog and after it closes.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls over month and year, e.g. three days from the 30th of a 31-day month
        // gives the 2nd of the next month.
        day.add(Calendar.DAY_OF_MONTH, daysAhead);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, which is also what updateDate expects.
        date.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Minutes are always set to 0, so only the hour varies between picks.
        time.updateTime(hour, 0);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /**
     * The Google Maps stand-in behind the map tab of the given host, once the map activity is drawing.
     */
    private static GoogleMap drawingMap(FragmentActivity host) throws Exception {
        BaseMapActivity map = (BaseMapActivity) mapActivity(host);
        // Waits until the map activity's facade exists and reports drawing, so the map click made
        // by the caller happens in drawing mode.
        runUntil(() -> map.getFacade() != null && map.getFacade().isDrawing(), 10000);
        return googleMap(map);
    }

    /** The server's copy (JSON) of the event whose name or description holds the given text. */
    private static String serverEvent(String text) throws Exception {
        // Asks, as the manager account, for events of every status including expired ones, so a
        // just-published pending event is in the answer.
        JsonNode all = server("GET", "events?status=ALL&expired=true", "gestor", "gestor123");
        for (JsonNode e : all) {
            // The match is a substring of the whole JSON object, so the text may sit in any field;
            // the first matching event is returned.
            if (e.toString().contains(text)) {
                return e.toString();
            }
        }
        throw new AssertionError("server holds no event with " + text + ": " + all);
    }

    /** Posts an event straight to the server as the given user and returns its id. */
    private static long postEvent(String user, String password, String name, Integer zone) throws Exception {
        // A null zone sends "zone":null; otherwise the code is wrapped in an object, e.g. 4 gives
        // {"code":4}. Dates are null, the type is 7 with route 2 and a fixed point. The id is read
        // with path, so an answer without an id yields 0 instead of throwing.
        return server("POST", "events", user, password, "{\"names\":{\"es\":\"" + name + "\"},\"typeId\":7,"
                + "\"startDate\":null,\"endDate\":null,\"routeIds\":[2],\"plotIds\":[],\"closesRoute\":false,"
                + "\"geometry\":\"POINT (0.2 42.33)\",\"zone\":" + (zone == null ? "null" : "{\"code\":" + zone + "}") + "}").path("id").asLong();
    }
}
