package com.sylerio.caminossobrarbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.caminossobrarbe.activity.MainActivity;
import com.sylerio.caminossobrarbe.activity.TrackCardActivity;
import com.sylerio.caminossobrarbe.activity.UserHistoryActivity;
import com.sylerio.caminossobrarbe.api.model.entities.Track;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HistoryAndMapToolsJobsTest extends AppTestBase {

    private static final String API = "http://localhost:8089/api/";

    @Test
    public void j24MyTracksListTotalsDeleteAndCard() throws Exception {
        String name = "j24 track " + System.nanoTime();
        long id = postTrack("ana", "ana123", name, 4250, 3725);
        UserHistoryActivity history = openHistory("ana", "ana123");
        ListView list = history.findViewById(R.id.lvTracks);
        runUntil(() -> row(list, name) >= 0, 10000);
        View row = list.getAdapter().getView(row(list, name), null, list);
        assertEquals(history.getString(R.string.user_track_time, "1h ", "2m ", "5s "),
                ((TextView) row.findViewById(R.id.tv_track_time)).getText().toString());
        TextView total = history.findViewById(R.id.user_tracks_total_distance);
        assertTrue(total.getText().toString(), total.getText().length() > 0);

        // delete: confirm, the server marks it deleted, the row and the local copy go
        row.findViewById(R.id.tv_track_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        runUntil(() -> row(list, name) < 0, 10000);
        assertEquals(history.getString(R.string.alert_dialog_track_deleted_msg), ShadowToast.getTextOfLatestToast());
        Application app = (Application) history.getApplication();
        assertNull(app.dataContext.getTrackByTrackId(id));
        assertFalse(get("users/ana/tracks", "ana", "ana123").contains(name));
    }

    @Test
    public void j25TrackRowOpensTheCardWithDistanceAndDuration() throws Exception {
        UserHistoryActivity history = openHistory("ana", "ana123");
        ListView list = history.findViewById(R.id.lvTracks);
        runUntil(() -> row(list, "Ainsa - Boltaña") >= 0, 10000);
        int pos = row(list, "Ainsa - Boltaña");
        list.performItemClick(list.getAdapter().getView(pos, null, list), pos, list.getItemIdAtPosition(pos));
        Intent intent = shadowOf(history).getNextStartedActivity();
        assertEquals(TrackCardActivity.class.getName(), intent.getComponent().getClassName());
        TrackCardActivity card = Robolectric.buildActivity(TrackCardActivity.class, intent).setup().get();
        runUntil(() -> card.findViewById(R.id.track_card_distance_value) != null, 10000);
        assertEquals(card.getString(R.string.track_card_distance_value, String.format("%1$.2f", 7.15f)),
                ((TextView) card.findViewById(R.id.track_card_distance_value)).getText().toString());
        assertEquals(card.getString(R.string.track_card_duration_value, 0, 52, 0),
                ((TextView) card.findViewById(R.id.track_card_duration_value)).getText().toString());
    }


    @Test
    public void j26MyEventsDenialReasonAndDelete() throws Exception {
        String name = "j26 event " + System.nanoTime();
        long now = System.currentTimeMillis();
        String body = http("POST", "events", token("pere", "pere123"), "{\"names\":{\"es\":\"" + name + "\",\"en\":\"" + name
                + "\",\"fr\":\"" + name + "\"},\"typeId\":7,\"routeIds\":[1],\"startDate\":" + now + ",\"endDate\":" + (now + 86400000L)
                + ",\"geometry\":\"POINT (0.11 42.43)\"}");
        assertTrue(body, body.contains(name));
        UserHistoryActivity history = openHistory("pere", "pere123");
        ((ViewPager) history.findViewById(R.id.pager)).setCurrentItem(1);
        runUntil(() -> history.findViewById(R.id.lvEvents) != null, 5000);
        ListView list = history.findViewById(R.id.lvEvents);
        runUntil(() -> eventRow(list, name) >= 0 && eventRow(list, "Fence") >= 0, 10000);

        int denied = eventRow(list, "Fence");
        list.performItemClick(list.getAdapter().getView(denied, null, list), denied, 0);
        MaterialDialog reason = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(history.getString(R.string.alert_dialog_denial_reason_msg, "Duplicado"), reason.getContentView().getText().toString());
        reason.dismiss();

        View row = list.getAdapter().getView(eventRow(list, name), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_event_status_pending).getVisibility());
        row.findViewById(R.id.tv_event_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        runUntil(() -> eventRow(list, name) < 0, 10000);
        assertEquals(history.getString(R.string.alert_dialog_event_deleted_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(get("users/pere/events", "pere", "pere123").contains(name));
        Application app = (Application) history.getApplication();
        for (com.sylerio.caminossobrarbe.api.model.entities.Event e : app.dataContext.getUserEvents("pere")) {
            assertFalse(name.equals(e.getEventName()));
        }
    }

    @Test
    public void j27MyCommentsBadgesDenialReasonAndDelete() throws Exception {
        String text = "j27 comment " + System.nanoTime();
        assertTrue(http("POST", "routes/1/comments", token("ana", "ana123"), "{\"body\":\"" + text + "\"}").contains(text));
        UserHistoryActivity history = openHistory("ana", "ana123");
        ((ViewPager) history.findViewById(R.id.pager)).setCurrentItem(2);
        runUntil(() -> history.findViewById(R.id.lvComments) != null, 5000);
        ListView list = history.findViewById(R.id.lvComments);
        runUntil(() -> commentRow(list, text) >= 0 && commentRow(list, "Vaya birria de ruta.") >= 0, 10000);

        int denied = commentRow(list, "Vaya birria de ruta.");
        View deniedRow = list.getAdapter().getView(denied, null, list);
        assertEquals(View.VISIBLE, deniedRow.findViewById(R.id.tv_comment_status_denied).getVisibility());
        assertEquals(View.GONE, deniedRow.findViewById(R.id.tv_comment_status_approved).getVisibility());
        list.performItemClick(deniedRow, denied, 0);
        MaterialDialog reason = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertEquals(history.getString(R.string.alert_dialog_denial_reason_msg, "Lenguaje ofensivo"), reason.getContentView().getText().toString());
        reason.dismiss();

        View row = list.getAdapter().getView(commentRow(list, text), null, list);
        assertEquals(View.VISIBLE, row.findViewById(R.id.tv_comment_status_approved).getVisibility());
        row.findViewById(R.id.tv_comment_delete).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        runUntil(() -> commentRow(list, text) < 0, 10000);
        assertEquals(history.getString(R.string.alert_dialog_comment_deleted_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(get("users/ana/route-comments", "ana", "ana123").contains(text));
        Application app = (Application) history.getApplication();
        for (com.sylerio.caminossobrarbe.api.model.entities.RouteComment c : app.dataContext.getUserRouteComments("ana")) {
            assertFalse(text.equals(c.body));
        }
    }

    @Test
    public void j24UnfinishedTrackIsOfferedOnFirstViewAndDiscarded() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        if (app.dataContext == null) app.initApp();
        Track started = new Track();
        started.id = -(System.currentTimeMillis() % 1000000000L);
        started.user = "ana";
        started.name = "j24 unfinished " + System.nanoTime();
        started.routeId = 1L;
        started.distance = 1200f;
        started.time = 600L;
        started.trackStatus = Track.TRACK_STATUS.STARTED.ordinal();
        app.dataContext.objectSetTrack.save(started);
        assertFalse(app.dataContext.getUserUnfinishedTracks("ana").isEmpty());

        UserHistoryActivity history = openHistory("ana", "ana123");
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog
                && history.getString(R.string.tracks_unfinished_dialog_title).equals(
                        ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()), 10000);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(app.dataContext.getUserUnfinishedTracks("ana").isEmpty());
        ListView list = history.findViewById(R.id.lvTracks);
        runUntil(() -> row(list, "Ainsa - Boltaña") >= 0, 10000);
        assertTrue(row(list, started.name) < 0);
    }

    @Test
    public void j25TrackCardWithAnUnknownIdShowsAnErrorAndCloses() {
        launch();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrackCardActivity.class)
                .putExtra(com.sylerio.caminossobrarbe.activity.BaseDataActivity.elementIdParam, 987654321L);
        TrackCardActivity card = Robolectric.buildActivity(TrackCardActivity.class, intent).setup().get();
        assertTrue(card.isFinishing());
        assertEquals(card.getString(R.string.error_msg_track_map_activity), ShadowToast.getTextOfLatestToast());
    }

    // ------------------------------------------------------------------ helpers


    private static int eventRow(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((com.sylerio.caminossobrarbe.api.model.entities.Event) list.getAdapter().getItem(i)).getEventName())) {
                return i;
            }
        }
        return -1;
    }

    private static int commentRow(ListView list, String body) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (body.equals(((com.sylerio.caminossobrarbe.api.model.entities.RouteComment) list.getAdapter().getItem(i)).body)) {
                return i;
            }
        }
        return -1;
    }

    private static int row(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Track && name.equals(((Track) item).name)) {
                return i;
            }
        }
        return -1;
    }

    /** From the launcher: a destination, the history entry, the login dialog; returns the history screen the app starts. */
    private static UserHistoryActivity openHistory(String user, String password) {
        MainActivity main = launch();
        main.findViewById(R.id.destination_zona_zero).performClick();
        runUntil(() -> main.findViewById(R.id.main_activity_buttons_tool_bar).getVisibility() == View.VISIBLE, 10000);
        main.findViewById(R.id.menu_user_history).performClick();
        MaterialDialog login = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.getCustomView().findViewById(R.id.login_username)).setText(user);
        ((EditText) login.getCustomView().findViewById(R.id.login_password)).setText(password);
        login.getCustomView().findViewById(R.id.login_remember).performClick();
        login.getActionButton(DialogAction.POSITIVE).performClick();
        runUntil(() -> shadowOf(main).peekNextStartedActivity() != null
                && UserHistoryActivity.class.getName().equals(shadowOf(main).peekNextStartedActivity().getComponent().getClassName()), 20000);
        Intent intent = shadowOf(main).getNextStartedActivity();
        UserHistoryActivity history = Robolectric.buildActivity(UserHistoryActivity.class, intent).setup().get();
        runUntil(() -> history.findViewById(R.id.lvTracks) != null, 10000);
        return history;
    }

    private static String token(String user, String password) throws Exception {
        String body = http("POST", "authenticate", null,
                "{\"username\":\"" + user + "\",\"password\":\"" + password + "\",\"rememberMe\":true}");
        Matcher m = Pattern.compile("\"id_token\"\\s*:\\s*\"([^\"]+)\"").matcher(body);
        assertTrue(body, m.find());
        return m.group(1);
    }

    private static long postTrack(String user, String password, String name, double distance, long time) throws Exception {
        String body = http("POST", "tracks", token(user, password), "{\"name\":\"" + name + "\",\"route\":{\"id\":1},"
                + "\"distance\":" + distance + ",\"time\":" + time + ",\"activityIds\":[0,10],"
                + "\"geometry\":\"LINESTRING (0.1391 42.4181, 0.1251 42.4242)\"}");
        Matcher m = Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(body);
        assertTrue(body, m.find());
        return Long.parseLong(m.group(1));
    }

    private static String get(String path, String user, String password) throws Exception {
        return http("GET", path, token(user, password), null);
    }

    private static String http(String method, String path, String token, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(API + path).openConnection();
        c.setRequestMethod(method);
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        c.getResponseCode();
        InputStream in = c.getErrorStream() != null ? c.getErrorStream() : c.getInputStream();
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        if (in != null) in.transferTo(buf);
        return buf.toString(StandardCharsets.UTF_8);
    }
}
