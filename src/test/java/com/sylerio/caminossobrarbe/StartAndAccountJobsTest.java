/*
 * Robolectric tests that drive the main screen and the account screens through the real app: first
 * sync and the destination menu, pull to refresh and the resync on coming back, login with and
 * without remember, registration, profile editing, and the about screen. logIn is the shared way
 * in: it opens the destination menu, fills the login dialog and returns the intent of the screen
 * that login opens. Most tests confirm the effect on the server by calling server() directly with
 * a test account. The login dialog lives in a static field in AppUtils, so closeDialogs runs
 * before and after every test to keep one test's open dialog from blocking the next.
 */
package com.sylerio.caminossobrarbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.caminossobrarbe.activity.AboutActivity;
import com.sylerio.caminossobrarbe.activity.MainActivity;
import com.sylerio.caminossobrarbe.activity.UserAccountActivity;
import com.sylerio.caminossobrarbe.activity.UserHistoryActivity;
import com.sylerio.caminossobrarbe.api.ApiUtils;
import com.sylerio.caminossobrarbe.api.model.entities.Event;
import com.sylerio.caminossobrarbe.api.model.entities.EventPhoto;
import com.sylerio.caminossobrarbe.api.model.entities.Track;
import com.sylerio.caminossobrarbe.api.model.entities.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.Date;

/** J1 (destination menu), J2 refresh, J3 login, J4 register, J5 profile, J28 about. */
public class StartAndAccountJobsTest extends AppTestBase {

    /** The login dialog is held in a static: one left open by an earlier test would block the next. */
    @Before
    @After
    public void closeDialogs() {
        // Shown dialogs are tracked across tests, so every dialog still showing is dismissed as
        // well as the static login dialog.
        if (AppUtils.loginDialog != null && AppUtils.loginDialog.isShowing()) {
            AppUtils.loginDialog.dismiss();
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * After the first sync, each kind of data must be present. The search on alternative routes,
     * with every filter left null, must find at least one route.
     */
    @Test
    public void j1_syncFillsTheDatabase_tapOpensTheDestinationMenuWithLogoLastUpdatedAndWhatsNew_swipeSyncsAgain_backReturns() throws Exception {
        MainActivity activity = launch();
        Application app = (Application) activity.getApplication();
        assertFalse(app.dataContext.getPlots().isEmpty());
        assertFalse(app.dataContext.findNonExpiredEventsByStatus("APPROVED", -1).isEmpty());
        assertFalse(app.dataContext.getPOIs().isEmpty());
        assertFalse(app.dataContext.getPartnerPOIs().isEmpty());
        assertTrue(app.dataContext.objectSetAltRoute.search(false, null, null, null, null, null, null, null).size() > 0);
        assertEquals("https://example.org/", app.getSponsorLink());
        activity.findViewById(R.id.destination_somontano).performClick();
        View menu = activity.findViewById(R.id.main_activity_buttons_tool_bar);
        // The menu appears through an animation, so its visibility is polled instead of asserted
        // at once.
        runUntil(() -> menu.getVisibility() == View.VISIBLE, 10000);

        ImageView logo = activity.findViewById(R.id.main_logo_banner);
        assertEquals(R.drawable.logo_guara_somontano_destination, shadowOf(logo.getDrawable()).getCreatedFromResId());
        TextView updated = activity.findViewById(R.id.updated_notification_bar_text);
        // The last-updated bar must contain the app's sync time in the same seconds format.
        assertTrue(updated.getText().toString().contains(AppUtils.dateTimeSecondsFormat.format(app.lastUpdated)));
        // The latest dialog at this point is the what's-new dialog. Confirming it with "don't show
        // again" ticked clears the app's flag.
        MaterialDialog news = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.updated_version_new_features_dialog_title), news.getTitleView().getText().toString());
        ((CheckBox) news.getCustomView().findViewById(R.id.version_update_new_features_dont_show_again_cb)).setChecked(true);
        news.getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(app.getShowVersionNotes());

        // J2: a swipe down on the menu syncs again: a new event comes in and the time moves on
        String name = "j2 swipe " + System.nanoTime();
        long now = System.currentTimeMillis();
        // The event is posted straight to the server, with start and end given as epoch
        // milliseconds a day apart. Only a new sync can bring it into the local store.
        long id = server("POST", "events", "gestor", "gestor123", "{\"names\":{\"es\":\"" + name + "\"},\"typeId\":2,\"routeIds\":[2],"
                + "\"startDate\":" + now + ",\"endDate\":" + (now + 86400000L) + ",\"geometry\":\"POINT (0.21 42.33)\"}").path("id").asLong();
        Date before = app.lastUpdated;
        // Main-looper tasks due within the next two seconds run before the swipe.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        swipeDown(activity.findViewById(R.id.swiperefresh));
        // A new sync moves the time past the saved one, and the bar must show the new time.
        runUntil(() -> app.lastUpdated.after(before)
                && updated.getText().toString().contains(AppUtils.dateTimeSecondsFormat.format(app.lastUpdated)), 30000);
        assertEquals(name, app.dataContext.getEventByEventId(id).namesEs);

        // Back from the destination menu returns to the destination buttons, with no destination
        // selected.
        activity.onBackPressed();
        runUntil(() -> activity.findViewById(R.id.destination_buttons_tool_bar).getVisibility() == View.VISIBLE, 10000);
        assertFalse(activity.isDestinationSelected());
    }

    @Test
    public void j3_loginOpensTheAccountAndFetchesTheUser_rememberLogsInOnTheNextStart_logoutClears() throws Exception {
        MainActivity activity = launch();
        Application app = (Application) activity.getApplication();
        // With remember ticked, the stored user keeps the password, along with the zone-manager
        // role and its zones fetched at login.
        Intent opened = logIn(activity, R.id.menu_user_account, "guara", "guara123", true);
        assertEquals(UserAccountActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(app.isLoggedIn());
        User stored = app.dataContext.getUserByLogin("guara");
        assertTrue(stored.isZoneManager());
        assertFalse(stored.getZoneCodes().contains(-1));
        assertEquals("guara123", stored.password);

        // next start: the in-memory session is gone, the stored one logs in by itself
        activity.finish();
        // Clearing the in-memory login and the service credentials stands for a fresh start. Only
        // the remembered user can log in again after this.
        app.loggedIn = false;
        app.service.clearCredentials();
        launch();
        runUntil(app::isLoggedIn, 20000);
        assertEquals("guara", app.getUserName());

        UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class, opened).setup().get();
        ((android.view.ViewGroup) account.findViewById(R.id.activity_account_buttons)).getChildAt(1).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertFalse(app.isLoggedIn());
        assertNull(app.dataContext.getLastLoggedUser());
        assertTrue(account.isFinishing());
    }

    @Test
    public void j3_loginWithoutRememberLastsForTheRun_wrongPasswordShowsTheErrorAndTheDialogAgain() throws Exception {
        MainActivity activity = launch();
        Application app = (Application) activity.getApplication();
        activity.findViewById(R.id.destination_zona_zero).performClick();

        activity.findViewById(R.id.menu_user_history).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        View enter = dialog.getActionButton(DialogAction.POSITIVE);
        ((EditText) dialog.getCustomView().findViewById(R.id.login_username)).setText("ana");
        // The enter button turns on only once both the user name and the password have text.
        assertFalse(enter.isEnabled());
        ((EditText) dialog.getCustomView().findViewById(R.id.login_password)).setText("wrong");
        assertTrue(enter.isEnabled());
        enter.performClick();
        runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 10000);
        assertEquals(activity.getString(R.string.msg_error_authenticate_user_request), ShadowToast.getTextOfLatestToast());
        // A failed login shows the error toast and then a new login dialog, a different instance
        // from the first one.
        MaterialDialog again = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(again != dialog && again.isShowing() && again.getCustomView().findViewById(R.id.login_username) != null);
        assertFalse(app.isLoggedIn());
        again.dismiss();

        Intent opened = logIn(activity, R.id.menu_user_history, "ana", "ana123", false);
        assertEquals(UserHistoryActivity.class.getName(), opened.getComponent().getClassName());
        assertTrue(app.isLoggedIn());
        // Without remember, no password is stored, but the user's tracks and route comments are
        // still fetched.
        assertNull(app.dataContext.getUserByLogin("ana").password);
        assertFalse(app.dataContext.getUserTracks("ana").isEmpty());
        assertFalse(app.dataContext.getUserRouteComments("ana").isEmpty());
    }

    @Test
    public void j2_comingBackAfterTheIntervalPostsOfflineTracksThenSyncsAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A controller is kept, unlike launch(), so the test can take the same activity through
        // stop and restart later.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        MainActivity activity = controller.get();
        Application app = (Application) activity.getApplication();
        runUntil(() -> app.lastUpdated != null, 30000);
        logIn(activity, R.id.menu_user_account, "pere", "pere123", false);

        String name = "offline track " + System.nanoTime();
        // Three kinds of pending data are saved locally: a finished track, a started track and an
        // event with a photo.
        offlineTrack(app, name, "pere", Track.TRACK_STATUS.FINALIZED);
        offlineTrack(app, name + " unfinished", "pere", Track.TRACK_STATUS.STARTED);
        offlineEventWithPhoto(app, name, "pere");
        // Setting the last sync time to the epoch makes the restart count as coming back after the
        // interval.
        app.lastUpdated = new Date(0);
        controller.pause().stop().restart().start().resume();
        TextView updated = activity.findViewById(R.id.updated_notification_bar_text);
        // The test waits until the restart has synced again and the bar shows the new time.
        runUntil(() -> app.lastUpdated.getTime() > 0
                && updated.getText().toString().contains(AppUtils.dateTimeSecondsFormat.format(app.lastUpdated)), 30000);

        assertTrue(server("GET", "users/pere/tracks", "pere", "pere123").toString().contains(name));
        boolean posted = false;
        // The posted event must contain the name and exactly one image URL, which is the uploaded
        // photo.
        for (com.fasterxml.jackson.databind.JsonNode event : server("GET", "users/pere/events", "pere", "pere123")) {
            posted |= event.toString().contains(name) && event.path("imageUrls").size() == 1;
        }
        assertTrue(posted);
        // The unfinished-data indicator is still shown once the uploads finish. No track is left
        // pending upload for the user.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.unfinished_data_indicator).getVisibility());
        assertTrue(app.dataContext.getUserUploadPendingTracks("pere").isEmpty());
    }

    @Test
    public void j2_aGuestsOfflineTrackIsPostedToo() throws Exception {
        MainActivity activity = launch();
        Application app = (Application) activity.getApplication();
        // A track is saved with an empty user name, as for a guest. Exactly one must then be
        // pending upload.
        offlineTrack(app, "guest track " + System.nanoTime(), "", Track.TRACK_STATUS.FINALIZED);
        assertEquals(1, app.dataContext.getUserUploadPendingTracks("").size());
        // the next start posts it; once posted, a guest's track is dropped locally
        activity.recreate();
        runUntil(() -> app.dataContext.getUserUploadPendingTracks("").isEmpty(), 20000);
    }

    @Test
    public void j4_registerFromTheLoginDialog_thenTheNewUserLogsIn() throws Exception {
        MainActivity activity = launch();
        activity.findViewById(R.id.destination_zona_zero).performClick();
        activity.findViewById(R.id.menu_user_account).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEUTRAL).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        UserAccountActivity form = Robolectric.buildActivity(UserAccountActivity.class, intent).setup().get();

        // nanoTime makes the login and email unique, so the registration never clashes with an
        // earlier run.
        String login = "walker" + System.nanoTime();
        fillForm(form, login, "secret1", "secret1", login + "@example.com");
        ((CheckBox) form.findViewById(R.id.user_register_accept_terms_cb)).setChecked(true);
        form.findViewById(R.id.activity_register_button).performClick();
        // Registration answers asynchronously, so the test polls for the registration dialog's
        // title.
        runUntil(() -> titleOfLatestDialog().equals(form.getString(R.string.dialog_registration_title)), 10000);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(form.isFinishing());

        // The new account is checked directly on the server, and then used to log in through the
        // app.
        assertTrue(server("GET", "account", login, "secret1").toString().contains(login + "@example.com"));
        logIn(activity, R.id.menu_user_account, login, "secret1", false);
        assertTrue(((Application) activity.getApplication()).isLoggedIn());
    }

    @Test
    public void j4_formChecksAndTheServersFieldAnswers() throws Exception {
        // The register extra opens the form in registration mode, where the optional fields are
        // hidden.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserAccountActivity.class).putExtra("register_user", true);
        UserAccountActivity form = Robolectric.buildActivity(UserAccountActivity.class, intent).setup().get();
        View register = form.findViewById(R.id.activity_register_button);
        assertEquals(View.GONE, form.findViewById(R.id.user_optional_fields).getVisibility());
        ((CheckBox) form.findViewById(R.id.user_register_accept_terms_cb)).setChecked(true);

        // Each row holds login, password, confirmation, email and the expected dialog text. A null
        // expected text marks the short-password case, which is only checked for the digit 4.
        String[][] cases = {
                {"bad login!", "secret1", "secret1", "a@example.com", form.getString(R.string.alert_dialog_registration_msg_login)},
                {"", "secret1", "secret1", "a@example.com", form.getString(R.string.alert_dialog_registration_msg_empty)},
                {"someone", "abc", "abc", "a@example.com", null},
                {"someone", "secret1", "secret2", "a@example.com", form.getString(R.string.alert_dialog_registration_msg_password_match)},
                {"someone", "secret1", "secret1", "not-an-email", form.getString(R.string.alert_dialog_registration_msg_email)},
        };
        for (String[] c : cases) {
            fillForm(form, c[0], c[1], c[2], c[3]);
            register.performClick();
            if (c[4] != null) {
                assertEquals(c[4], contentOfLatestDialog());
            } else {
                assertTrue(contentOfLatestDialog().contains("4"));
            }
            // Each row's dialog is dismissed, so the next row's check reads a dialog that row
            // opened.
            ShadowDialog.getLatestDialog().dismiss();
        }

        // An existing login with a fresh email is refused by the server with the login message. A
        // fresh login with an existing email gets the email message.
        fillForm(form, "ana", "secret1", "secret1", "new" + System.nanoTime() + "@example.com");
        register.performClick();
        runUntil(() -> form.getString(R.string.msg_error_post_user_request_login).equals(contentOfLatestDialog()), 10000);
        fillForm(form, "fresh" + System.nanoTime(), "secret1", "secret1", emailOf("ana"));
        register.performClick();
        runUntil(() -> form.getString(R.string.msg_error_post_user_request_email).equals(contentOfLatestDialog()), 10000);

        ((CheckBox) form.findViewById(R.id.user_register_accept_terms_cb)).setChecked(false);
        register.performClick();
        assertEquals(form.getString(R.string.alert_dialog_registration_msg_accept_terms), contentOfLatestDialog());
    }

    @Test
    public void j5_profileIsFilledFromTheStoredUserAndSavingUpdatesTheServer() throws Exception {
        MainActivity activity = launch();
        Intent opened = logIn(activity, R.id.menu_user_account, "gestor", "gestor123", false);
        UserAccountActivity account = Robolectric.buildActivity(UserAccountActivity.class, opened).setup().get();

        // For a logged-in user, the form fills from the stored user: the login cannot be edited,
        // the optional fields are shown and the terms are hidden.
        assertFalse(account.findViewById(R.id.edit_user_username).isEnabled());
        assertEquals("gestor", ((EditText) account.findViewById(R.id.edit_user_username)).getText().toString());
        assertEquals(View.VISIBLE, account.findViewById(R.id.user_optional_fields).getVisibility());
        assertEquals(View.GONE, account.findViewById(R.id.user_register_terms_layout).getVisibility());
        Spinner country = account.findViewById(R.id.user_spinner_country);
        assertEquals(View.VISIBLE, account.findViewById(R.id.user_ccaa_layout).getVisibility());
        assertEquals(emailOf("gestor"), ((EditText) account.findViewById(R.id.edit_user_email)).getText().toString());
        Spinner gender = account.findViewById(R.id.user_spinner_gender);
        // The female option is found by its label, so the test does not depend on where it sits in
        // the spinner.
        for (int i = 0; i < gender.getCount(); i++) {
            if (account.getString(R.string.user_label_gender_female).equals(gender.getItemAtPosition(i))) {
                gender.setSelection(i);
            }
        }
        account.findViewById(R.id.tvBirthDate).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        android.app.DatePickerDialog picker = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month index is zero-based, as in DatePickerDialog. The regex on the server's record
        // below expects the birth date as twelve-digit milliseconds starting with 3, which this
        // year gives.
        picker.updateDate(1980, 4, 17);
        picker.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(((TextView) account.findViewById(R.id.tvBirthDate)).getText().toString().contains("1980"));
        String last = "Lastname" + System.nanoTime();
        ((EditText) account.findViewById(R.id.edit_user_lastname)).setText(last);
        ((EditText) account.findViewById(R.id.edit_user_telephone)).setText("+34 974+500");
        // The phone field drops the second plus sign, so "+34 974+500" becomes "+34 974500".
        assertEquals("+34 974500", ((EditText) account.findViewById(R.id.edit_user_telephone)).getText().toString());
        View save = ((android.view.ViewGroup) account.findViewById(R.id.activity_account_buttons)).getChildAt(0);
        EditText email = account.findViewById(R.id.edit_user_email);
        String own = email.getText().toString();
        // Another account's email makes the server refuse the save. Exactly one error dialog must
        // be shown for that refusal.
        email.setText(emailOf("ana"));
        save.performClick();
        runUntil(() -> account.getString(R.string.msg_error_post_user_request_email).equals(contentOfLatestDialog()), 10000);
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof MaterialDialog
                && account.getString(R.string.alert_dialog_error_title).equals(String.valueOf(((MaterialDialog) d).getTitleView().getText()))).count());
        ShadowDialog.getLatestDialog().dismiss();
        email.setText(own);
        save.performClick();
        // With the user's own email back, the save succeeds and the screen finishes. The server
        // then holds the last name, phone, gender and birth date.
        runUntil(account::isFinishing, 10000);
        assertEquals(account.getString(R.string.user_update_ok), ShadowToast.getTextOfLatestToast());
        String held = server("GET", "account", "gestor", "gestor123").toString();
        assertTrue(held, held.contains(last) && held.contains("+34 974500") && held.contains("\"FEMALE\"")
                && held.matches("(?s).*\"birthDate\"\\s*:\\s*3\\d{11}.*"));

        // a country other than Spain hides the region
        for (int i = 0; i < country.getCount(); i++) {
            if (!country.getItemAtPosition(i).equals(country.getSelectedItem())) {
                country.setSelection(i);
                break;
            }
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, account.findViewById(R.id.user_ccaa_layout).getVisibility());
    }

    @Test
    public void j5_aSaveAnsweredAfterTheProfileClosedStillReachesTheServer() throws Exception {
        Intent opened = logIn(launch(), R.id.menu_user_account, "gestor", "gestor123", false);
        ActivityController<UserAccountActivity> account = Robolectric.buildActivity(UserAccountActivity.class, opened).setup();
        String last = "Closed" + System.nanoTime();
        ((EditText) account.get().findViewById(R.id.edit_user_lastname)).setText(last);
        // the server's answer reaches the app only after the screen has closed, as on a slow network
        PausedExecutorService network = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(network);
        ((android.view.ViewGroup) account.get().findViewById(R.id.activity_account_buttons)).getChildAt(0).performClick();
        network.runAll();
        account.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(server("GET", "account", "gestor", "gestor123").toString().contains(last));
    }

    @Test
    public void j28_aboutShowsLicencesAndItsLinksSendViewIntents() {
        MainActivity activity = launch();
        View sponsor = activity.findViewById(R.id.sponsor_img_container);
        // The sponsor image appears only after the first sync, and tapping it opens the sponsor
        // link.
        runUntil(() -> sponsor.getVisibility() == View.VISIBLE, 15000);
        sponsor.performClick();
        assertEquals("https://example.org/", shadowOf(activity).getNextStartedActivity().getDataString());
        activity.findViewById(R.id.destination_los_valles).performClick();
        activity.findViewById(R.id.menu_about).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();

        about.findViewById(R.id.about_licenses_text_value).performClick();
        assertEquals(about.getString(R.string.licenses_title_text), titleOfLatestDialog());

        TextView moreInfo = about.findViewById(R.id.about_more_info_text_value);
        // Clicking the first link span in the more-info text must open a view intent under the
        // app's base URL.
        URLSpan[] links = ((Spanned) moreInfo.getText()).getSpans(0, moreInfo.getText().length(), URLSpan.class);
        links[0].onClick(moreInfo);
        Intent browse = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertTrue(browse.getDataString().startsWith(about.getString(R.string.base_url)));

        about.findViewById(R.id.about_logo_tronzadora).performClick();
        browse = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browse.getAction());
        assertEquals(about.getString(R.string.config_url_link_tronzadora), browse.getDataString());
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the destination menu, taps the entry, logs in through the dialog and returns the screen it starts. */
    private static Intent logIn(MainActivity activity, int entry, String login, String password, boolean remember) {
        // Chooses Zona Zero only when no destination is selected yet, because the menu entries
        // live in the destination menu.
        if (!activity.isDestinationSelected()) {
            activity.findViewById(R.id.destination_zona_zero).performClick();
        }
        activity.findViewById(entry).performClick();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.getCustomView().findViewById(R.id.login_username)).setText(login);
        ((EditText) dialog.getCustomView().findViewById(R.id.login_password)).setText(password);
        ((CheckBox) dialog.getCustomView().findViewById(R.id.login_remember)).setChecked(remember);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        // A one-element array holds the intent, because the polling lambda cannot assign to a
        // local variable.
        Intent[] started = new Intent[1];
        runUntil(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null, 20000);
        return started[0];
    }

    /**
     * A finger dragged down the menu and lifted, again once the content is scrolled to its top: the
     * spinner comes up. Its animation's end, which a device's drawing reports to the spinner view
     * and Robolectric's animation runner does not, calls the refresh listener.
     */
    private static void swipeDown(SwipeRefreshLayout swipe) {
        // Up to three drags are tried. Each presses at y 20, moves from 60 to 420 in steps of 40
        // and lifts at 440 ms, then lets 500 ms pass on the main looper.
        for (int tries = 0; tries < 3 && !swipe.isRefreshing(); tries++) {
            long t = android.os.SystemClock.uptimeMillis();
            float x = swipe.getWidth() / 2f;
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 20, 0));
            for (int y = 60; y <= 420; y += 40) {
                swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, x, y, 0));
            }
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t + 440, MotionEvent.ACTION_UP, x, 420, 0));
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
        }
        assertTrue(swipe.isRefreshing());
        ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(swipe, "mCircleView"), "onAnimationEnd");
    }

    private static void offlineTrack(Application app, String name, String user, Track.TRACK_STATUS status) throws Exception {
        Track track = new Track();
        // The id comes from the store's track sequence. The two-point line matches the two
        // altitudes and the distances of 0 and 1200, and the distance field is also 1200.
        track.id = app.dataContext.getTrackSequenceId();
        track.name = name;
        track.user = user;
        track.trackStatus = status.ordinal();
        track.geometry = "MULTILINESTRING((0.14 42.42, 0.15 42.43))";
        track.altitudeList = ApiUtils.joinDoubles(new Double[] {600d, 610d});
        track.accumulatedDistanceList = ApiUtils.joinIntegers(new Integer[] {0, 1200});
        track.activityList = ApiUtils.joinIntegers(new Integer[] {1});
        track.distance = 1200f;
        // 600,000 ms is a ten-minute track.
        track.time = 600000L;
        track.trackDate = new Date();
        track.setStatus(1);
        app.dataContext.objectSetTrack.save(track);
    }

    private static void offlineEventWithPhoto(Application app, String description, String user) throws Exception {
        Event event = new Event();
        // The event is marked as pending upload, with an id from the store's event sequence.
        event.setUploadPending(true);
        event.id = app.dataContext.getEventSequenceId();
        event.typeId = 1;
        event.createdBy = user;
        event.closesRoute = false;
        event.isHunting = false;
        event.setEventStatus(Event.EventStatusEnum.PENDING.name());
        event.setJSONCreatedDate(ApiUtils.formatIsoUtcDate(new Date()));
        event.setJSONStartDate(ApiUtils.formatIsoUtcDate(new Date()));
        // The Spanish name and the local name are given the same text in one expression.
        event.setLocalName(event.namesEs = "Barro");
        event.descriptionsEs = description;
        event.setLocalDescription(description);
        event.geometry = "POINT(0.14 42.42)";
        event.setJSONPlotIds(new Long[] {});
        app.dataContext.objectSetEvent.save(event);

        java.io.File file = new java.io.File(app.getFilesDir(), "offline.jpg");
        // A 40 × 30 bitmap is saved as a JPEG in the app's files directory. The photo's width and
        // height are set to match it.
        android.graphics.Bitmap bitmap = android.graphics.Bitmap.createBitmap(40, 30, android.graphics.Bitmap.Config.ARGB_8888);
        try (OutputStream out = new java.io.FileOutputStream(file)) {
            bitmap.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
        }
        EventPhoto photo = new EventPhoto();
        photo.id = 0L;
        photo.eventId = event.id;
        photo.setWidth(40);
        photo.setHeight(30);
        photo.setPath(file.getAbsolutePath());
        photo.userName = user;
        app.dataContext.objectSetEventPhoto.save(photo);
    }

    private static void fillForm(UserAccountActivity form, String login, String password, String confirm, String email) {
        ((EditText) form.findViewById(R.id.edit_user_username)).setText(login);
        ((EditText) form.findViewById(R.id.edit_user_password)).setText(password);
        ((EditText) form.findViewById(R.id.edit_user_confirm_password)).setText(confirm);
        ((EditText) form.findViewById(R.id.edit_user_email)).setText(email);
    }

    private static String titleOfLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Any dialog that is not a MaterialDialog gives an empty string, so the polling
        // comparisons stay false instead of throwing.
        return dialog instanceof MaterialDialog ? String.valueOf(((MaterialDialog) dialog).getTitleView().getText()) : "";
    }

    private static String contentOfLatestDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog with no content view also gives an empty string.
        return dialog instanceof MaterialDialog && ((MaterialDialog) dialog).getContentView() != null
                ? String.valueOf(((MaterialDialog) dialog).getContentView().getText()) : "";
    }

    private static String emailOf(String login) throws Exception {
        // The password is built as the login followed by "123", as for the test accounts used
        // throughout these tests.
        String password = login + "123";
        return server("GET", "account", login, password).path("email").asText();
    }
}
