/*
 * Exercises the screens that open from a route card under Robolectric: the expanded route map with
 * its variant line, tips and start button; the route's event list; comments for logged-in and
 * logged-out users; and the full-screen image and gallery views. Tests reach the card through
 * openRouteCard, which builds it from an intent and clears the dialogs it shows, then follow each
 * started intent by building the target activity themselves. Outcomes are checked on the views, in
 * the app's local data context and on the local test server, read back with a plain GET.
 */
package com.sylerio.caminossobrarbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.sylerio.caminossobrarbe.activity.CommentsActivity;
import com.sylerio.caminossobrarbe.activity.EventCardActivity;
import com.sylerio.caminossobrarbe.activity.EventListActivity;
import com.sylerio.caminossobrarbe.activity.ExpandedMapRouteCardActivity;
import com.sylerio.caminossobrarbe.activity.ImageFullScreenActivity;
import com.sylerio.caminossobrarbe.activity.ImageGalleryActivity;
import com.sylerio.caminossobrarbe.activity.MainActivity;
import com.sylerio.caminossobrarbe.activity.RouteCardActivity;
import com.sylerio.caminossobrarbe.activity.StartRouteActivity;
import com.sylerio.gsl_map_lib.MapViewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** J10 expanded route map, J11 events of a route, J12 comments, J13 images. */
public class RouteMapCommentsImagesJobsTest extends AppTestBase {

    @Test
    public void expandedRouteMapDrawsTheRouteTogglesItsVariantOpensMapTipsAndStartsTheRoute() throws Exception {
        launch();
        RouteCardActivity card = openRouteCard(2L, "ZZ-07");
        card.findViewById(R.id.activity_show_route_map).performClick();
        // The started intent is taken from the card and the expanded map built from it, since
        // Robolectric does not start the next activity on its own.
        Intent intent = shadowOf(card).getNextStartedActivity();
        ExpandedMapRouteCardActivity expanded = Robolectric.buildActivity(ExpandedMapRouteCardActivity.class, intent).setup().get();
        MapViewActivity child = mapActivity(expanded);
        GoogleMap map = googleMap(child);
        // the route line and its variant's, its start point, the approved events, POIs and partner POIs
        runUntil(() -> map.getAdded(Polyline.class).size() == 2 && map.getAdded(Marker.class).size() > 3, 20000);
        View variants = child.findViewById(R.id.btn_variant_routes);
        runUntil(() -> variants.getVisibility() == View.VISIBLE, 5000);
        // The variant is told apart from the main line by a point within 1e-6 degrees of 42.33,
        // 0.208; get fails if no added line holds it.
        Polyline variant = map.getAdded(Polyline.class).stream().filter(l -> l.getPoints().stream()
                .anyMatch(p -> Math.abs(p.latitude - 42.33) < 1e-6 && Math.abs(p.longitude - 0.208) < 1e-6)).findFirst().get();
        // The variant starts hidden and each tap on the button flips its visibility.
        assertFalse(variant.isVisible());
        variants.performClick();
        assertTrue(variant.isVisible());
        variants.performClick();
        assertFalse(variant.isVisible());

        child.findViewById(R.id.btn_overlay_layers).performClick();
        Dialog layers = ShadowDialog.getLatestDialog();
        assertTrue(layers.isShowing());
        layers.dismiss();
        child.findViewById(R.id.btn_legend).performClick();
        // The legend must open a dialog other than the dismissed layers one, and it must be
        // showing.
        assertTrue(ShadowDialog.getLatestDialog() != layers && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Clicking the event marker at that spot and then its info window should start the event
        // card for event 1.
        map.clickMarker(visibleMarkerAt(map, 42.338, 0.205));
        Intent eventCard = tapTip(map, EventCardActivity.class);
        assertEquals(1L, eventCard.getLongExtra("element_id_param", -1));

        // The start button passes the route's own id, 2, to the start-route screen.
        expanded.findViewById(R.id.activity_expanded_map_start_route).performClick();
        Intent start = shadowOf(expanded).getNextStartedActivity();
        assertEquals(StartRouteActivity.class.getName(), start.getComponent().getClassName());
        assertEquals(2L, start.getLongExtra("element_id_param", -1));
    }

    @Test
    public void routeStatusIconListsTheApprovedLiveEventsOfTheRoute() throws Exception {
        launch();
        RouteCardActivity card = openRouteCard(2L, "ZZ-07");
        card.findViewById(R.id.route_card_route_status_icon).performClick();
        EventListActivity list = Robolectric.buildActivity(EventListActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.list_view);
        // Route 2 is expected to hold exactly one approved, still-live event; its row is built
        // straight from the adapter rather than read from the laid-out list.
        assertEquals(1, rows.getAdapter().getCount());
        View row = rows.getAdapter().getView(0, null, rows);
        assertEquals("Pine across the track.", ((TextView) row.findViewById(R.id.item_event_description_value)).getText().toString());
    }

    @Test
    public void routeWhoseOnlyEventExpiredListsNoEvents() throws Exception {
        launch();
        RouteCardActivity card = openRouteCard(6L, "LVB-01");
        card.findViewById(R.id.route_card_route_status_icon).performClick();
        EventListActivity list = Robolectric.buildActivity(EventListActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        ListView rows = list.findViewById(R.id.list_view);
        // Route 6's only event has expired, so the adapter is empty and the empty view shows the
        // no-items text.
        assertEquals(0, rows.getAdapter().getCount());
        assertEquals(list.getString(R.string.event_list_no_items), ((TextView) rows.getEmptyView()).getText().toString());
    }

    @Test
    public void loggedInUserReadsAndPostsACommentWhichTheServerKeeps() throws Exception {
        MainActivity main = launch();
        logIn(main, "ana", "ana123");
        RouteCardActivity card = openRouteCard(1L, "ZZ-01");
        card.findViewById(R.id.route_card_comments_link).performClick();
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        ListView rows = comments.findViewById(R.id.lvComments);
        // Comments load asynchronously, so the test waits for the adapter and at least two rows.
        runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 2, 10000);
        EditText input = comments.findViewById(R.id.edit_comment);
        android.view.ViewGroup footer = comments.findViewById(R.id.activity_comments_footer);
        View send = footer.getChildAt(footer.getChildCount() - 1); // the layout's android:onClick="sendComment" button

        // Any dialog opened by the blank send would replace the latest one; identity with the
        // earlier dialog shows none was opened.
        Dialog before = ShadowDialog.getLatestDialog();
        input.setText("   ");
        send.performClick();
        assertTrue("a blank comment asks nothing", ShadowDialog.getLatestDialog() == before);

        String text = "Buen camino " + System.nanoTime();
        input.setText(text);
        send.performClick();
        // Confirming sends the comment; success shows as a new MaterialDialog with the sent title,
        // distinct from the confirmation dialog.
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        runUntil(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog && ShadowDialog.getLatestDialog() != confirm
                && ((MaterialDialog) ShadowDialog.getLatestDialog()).getTitleView().getText().toString()
                        .equals(comments.getString(R.string.alert_dialog_comment_sent_title)), 10000);
        assertTrue(get("routes/1/comments").contains(text));
        Application app = (Application) comments.getApplication();
        // The new comment must also be in route 1's local approved comments, matched by body.
        assertTrue(app.dataContext.getApprovedRouteComments(1L).stream().anyMatch(c -> text.equals(c.body)));
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Closing the sent dialog finishes the comments screen.
        assertTrue(comments.isFinishing());
    }

    @Test
    public void aCommentAnsweredAfterItsScreenClosedIsKeptAndShowsNothing() throws Exception {
        logIn(launch(), "ana", "ana123");
        RouteCardActivity card = openRouteCard(1L, "ZZ-01");
        card.findViewById(R.id.route_card_comments_link).performClick();
        ActivityController<CommentsActivity> screen = Robolectric.buildActivity(CommentsActivity.class, shadowOf(card).getNextStartedActivity()).setup();
        CommentsActivity comments = screen.get();
        ListView rows = comments.findViewById(R.id.lvComments);
        runUntil(() -> rows.getAdapter() != null, 10000);
        String text = "Rotated " + System.nanoTime();
        ((EditText) comments.findViewById(R.id.edit_comment)).setText(text);
        android.view.ViewGroup footer = comments.findViewById(R.id.activity_comments_footer);
        footer.getChildAt(footer.getChildCount() - 1).performClick();
        // the server's answer reaches the app only after the screen has closed, as on a slow network
        PausedExecutorService network = new PausedExecutorService();
        // The paused executor queues the AsyncTask's background work until runAll, so the request
        // runs only when the test chooses.
        ShadowPausedAsyncTask.overrideExecutor(network);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // runAll performs the request; its result is posted to the main looper and handled only at
        // the idle call, after the screen has been destroyed.
        network.runAll();
        screen.pause().stop().destroy();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(get("routes/1/comments").contains(text));
        Dialog last = ShadowDialog.getLatestDialog();
        // A destroyed screen must show no sent dialog, even though the server has kept the
        // comment.
        assertFalse(last instanceof MaterialDialog && ((MaterialDialog) last).getTitleView().getText().toString()
                .equals(comments.getString(R.string.alert_dialog_comment_sent_title)));
    }

    @Test
    public void loggedOutUserReadsCommentsWithoutTheInput() throws Exception {
        launch();
        RouteCardActivity card = openRouteCard(1L, "ZZ-01");
        card.findViewById(R.id.route_card_comments_link).performClick();
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        ListView rows = comments.findViewById(R.id.lvComments);
        runUntil(() -> rows.getAdapter() != null && rows.getAdapter().getCount() >= 2, 10000);
        // Without login both the input and the footer holding the send button are GONE, while the
        // comments still load.
        assertEquals(View.GONE, comments.findViewById(R.id.edit_comment).getVisibility());
        assertEquals(View.GONE, comments.findViewById(R.id.activity_comments_footer).getVisibility());
    }

    @Test
    public void missingRouteClosesTheEventListAndTheComments() throws Exception {
        launch();
        // Id 999 matches no route, so the event list finishes at once with an error toast.
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), EventListActivity.class).putExtra("element_id_param", 999L);
        EventListActivity list = Robolectric.buildActivity(EventListActivity.class, unknown).setup().get();
        assertTrue(list.isFinishing());
        assertEquals(list.getString(R.string.error_msg_route_event_list_activity), ShadowToast.getTextOfLatestToast());
        // The comments screen gets no route extra at all and also finishes.
        CommentsActivity comments = Robolectric.buildActivity(CommentsActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), CommentsActivity.class)).setup().get();
        assertTrue(comments.isFinishing());
    }

    @Test
    public void routeImagesOpenFullScreenAndInTheGallery() throws Exception {
        launch();
        RouteCardActivity card = openRouteCard(1L, "ZZ-01");
        View profile = card.findViewById(R.id.route_card_profile_img);
        // The profile image's tag carries its source URL once loaded; waiting for it keeps the
        // later endsWith check valid.
        runUntil(() -> profile.getVisibility() == View.VISIBLE && profile.getTag(R.id.img_source) != null, 10000);
        profile.performClick();
        ImageFullScreenActivity full = Robolectric.buildActivity(ImageFullScreenActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        ImageView zoom = full.findViewById(R.id.image_container);
        runUntil(() -> zoom.getDrawable() != null, 10000);
        assertTrue(((String) profile.getTag(R.id.img_source)).endsWith("/docs/route-1-profile.png"));
        assertFalse(full.isFinishing());
        // No toast means the full-screen image loaded without error.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        View thumb = card.findViewById(R.id.route_card_gallery_img);
        runUntil(() -> thumb.getVisibility() == View.VISIBLE, 10000);
        thumb.performClick();
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        GridView grid = gallery.findViewById(R.id.gridview);
        assertEquals(View.VISIBLE, grid.getVisibility());
        // The gallery holds one image; tapping its cell swaps the grid for the pager, which also
        // holds one page.
        assertEquals(1, grid.getAdapter().getCount());
        grid.getAdapter().getView(0, null, grid).performClick();
        assertEquals(View.GONE, grid.getVisibility());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.activity_image_gallery_container).getVisibility());
        ViewPager pager = gallery.findViewById(R.id.activity_image_gallery_pager);
        assertEquals(1, pager.getAdapter().getCount());
    }

    @Test
    public void imageTheServerLacksShowsTheBrokenImageAndTheError() throws Exception {
        launch();
        // A nanoTime file name makes sure the server has no such image.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ImageFullScreenActivity.class)
                .putExtra("title_extra", "x").putExtra("image_source_extra", "http://localhost:8089/api/docs/missing-" + System.nanoTime() + ".png");
        ImageFullScreenActivity full = Robolectric.buildActivity(ImageFullScreenActivity.class, intent).setup().get();
        String error = full.getString(R.string.error_msg_image_full_screen_activity_unable_to_load);
        runUntil(() -> error.equals(ShadowToast.getTextOfLatestToast()), 10000);
        // A drawable is still set alongside the error toast, so the view is not left empty.
        assertNotNull(((ImageView) full.findViewById(R.id.image_container)).getDrawable());
    }

    /** Opens the route card with the intent the results list sends, past the one-time tracking warning and the picture preload. */
    private static RouteCardActivity openRouteCard(long id, String code) {
        // The intent carries the same title and id extras the results list would send.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteCardActivity.class);
        intent.putExtra("element_title_param", code);
        intent.putExtra("element_id_param", id);
        RouteCardActivity card = Robolectric.buildActivity(RouteCardActivity.class, intent).setup().get();
        // Only dialogs showing on this card that contain the do-not-show-again view are confirmed,
        // so dialogs belonging to other screens are left alone.
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && shownOn(d, card) && d.findViewById(R.id.do_not_show_again) != null) {
                ((MaterialDialog) d).getActionButton(DialogAction.POSITIVE).performClick();
            }
        }
        // The card is returned only once no dialog on it is showing, so the caller starts with
        // nothing covering it.
        runUntil(() -> ShadowDialog.getShownDialogs().stream().noneMatch(d -> d.isShowing() && shownOn(d, card)), 10000);
        return card;
    }

    /** Whether the dialog was shown on that activity. */
    private static boolean shownOn(Dialog dialog, Activity activity) {
        // Unwraps ContextWrapper layers of the dialog's context, such as a theme wrapper, until it
        // reaches the activity or a context that is not a wrapper; true only when the activity
        // itself is reached.
        android.content.Context c = dialog.getContext();
        while (c instanceof android.content.ContextWrapper && c != activity) {
            c = ((android.content.ContextWrapper) c).getBaseContext();
        }
        return c == activity;
    }

    /** What the replacement server answers to a plain GET. */
    private static String get(String path) throws Exception {
        // Sends no credentials and reads the whole body as UTF-8; an error status makes
        // getInputStream throw, which fails the calling test.
        java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL("http://localhost:8089/api/" + path).openConnection();
        try (java.io.InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }
}
