package com.sylerio.caminossobrarbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.sylerio.caminossobrarbe.activity.MainActivity;
import com.sylerio.caminossobrarbe.fragment.LocalActivityManagerFragment;
import com.sylerio.gsl_map_lib.MapViewActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import replacementserver.ReplacementServer;

/**
 * Runs the app under Robolectric against the replacement server on the port that service_base_api_url
 * names; each test class gets the server's starting data. The map screens host their map activity in a
 * TabHost through a LocalActivityManager: the shadows below let the platform's own TabHost start it, as
 * on a device.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {AppTestBase.RealTabHost.class, AppTestBase.RealTabSpec.class, AppTestBase.NoSdkSandbox.class,
        AppTestBase.HostedActivity.class})
public abstract class AppTestBase {

    private static ReplacementServer server;

    @BeforeClass
    public static void startServer() throws IOException {
        server = ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The platform's LocalActivityManager launches hosted activities through the activity thread's system context. */
    @Before
    public void letTabsStartActivities() {
        Object thread = ReflectionHelpers.callStaticMethod(android.app.ActivityThread.class, "currentActivityThread");
        if (ReflectionHelpers.getField(thread, "mSystemContext") == null) {
            ReflectionHelpers.setField(thread, "mSystemContext", RuntimeEnvironment.getApplication().getBaseContext());
        }
    }

    /** Robolectric's TabHost shadow only records its tabs: the real TabHost starts a tab's intent. */
    @Implements(TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    /** Likewise for the tab spec, whose real indicator and content the real TabHost needs. */
    @Implements(TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    /** No SDK sandbox on the host: SDK 35's check would ask a package manager that can't answer. */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** Robolectric's Activity answers getParent() from its own field; a hosted activity has the platform's. */
    @Implements(Activity.class)
    public static class HostedActivity extends ShadowActivity {
        @RealObject
        Activity real;

        @Implementation
        @Override
        protected Activity getParent() {
            Activity parent = super.getParent();
            return parent != null ? parent : (Activity) ReflectionHelpers.getField(real, "mParent");
        }
    }

    /** Starts the app through the launcher intent and waits until the splash and the first sync are over. */
    protected static MainActivity launch() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Application app = (Application) activity.getApplication();
        View chooser = activity.findViewById(R.id.destination_buttons_tool_bar);
        runUntil(() -> chooser.getVisibility() == View.VISIBLE && app.lastUpdated != null, 30000);
        return activity;
    }

    /** Logs in from the destination menu's account entry through the login dialog; the account screen it opens is dropped. */
    protected static void logIn(MainActivity main, String user, String password) {
        Application app = (Application) main.getApplication();
        main.findViewById(R.id.destination_zona_zero).performClick();
        main.findViewById(R.id.menu_user_account).performClick();
        MaterialDialog login = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) login.getCustomView().findViewById(R.id.login_username)).setText(user);
        ((EditText) login.getCustomView().findViewById(R.id.login_password)).setText(password);
        login.getActionButton(DialogAction.POSITIVE).performClick();
        runUntil(() -> app.isLoggedIn() && shadowOf(main).peekNextStartedActivity() != null, 20000);
        shadowOf(main).clearNextStartedActivities();
    }

    /** Asks the replacement server directly, logged in as the given user. */
    protected static JsonNode server(String method, String path, String user, String password, String... body) throws Exception {
        String base = "http://127.0.0.1:" + ReplacementServer.DEFAULT_PORT + "/api/";
        ObjectMapper json = new ObjectMapper();
        HttpURLConnection auth = (HttpURLConnection) new URL(base + "authenticate").openConnection();
        auth.setRequestMethod("POST");
        auth.setDoOutput(true);
        auth.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = auth.getOutputStream()) {
            out.write(json.createObjectNode().put("username", user).put("password", password).toString().getBytes(StandardCharsets.UTF_8));
        }
        String token = json.readTree(auth.getInputStream()).path("id_token").asText();
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (body.length > 0) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(body[0].getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return json.readTree(in);
        }
    }

    /** Taps a card's download icon, answers the document picker it opens with a file, waits for the saved toast; returns what was written. */
    protected static String downloadThroughPicker(Activity card, int icon, String title) throws Exception {
        card.findViewById(icon).performClick();
        ShadowActivity.IntentForResult picker = shadowOf(card).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.getAction());
        assertEquals(title, picker.intent.getStringExtra(Intent.EXTRA_TITLE));
        Uri uri = Uri.parse("content://downloads/" + title);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        shadowOf(card.getContentResolver()).registerOutputStream(uri, file);
        shadowOf(card).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        runUntil(() -> card.getString(R.string.card_file_download_success).equals(ShadowToast.getTextOfLatestToast()), 20000);
        return file.toString("UTF-8");
    }

    /** The map activity the host's map tab runs. */
    protected static MapViewActivity mapActivity(FragmentActivity host) throws Exception {
        Method manager = LocalActivityManagerFragment.class.getDeclaredMethod("getActivityManager");
        manager.setAccessible(true);
        Activity[] child = new Activity[1];
        runUntil(() -> {
            for (Fragment f : host.getSupportFragmentManager().getFragments()) {
                if (f instanceof LocalActivityManagerFragment) {
                    try {
                        LocalActivityManager lam = (LocalActivityManager) manager.invoke(f);
                        child[0] = lam == null ? null : lam.getCurrentActivity();
                    } catch (ReflectiveOperationException e) {
                        throw new AssertionError(e);
                    }
                }
            }
            return child[0] instanceof MapViewActivity && ((MapViewActivity) child[0]).getMap() != null;
        }, 10000);
        return (MapViewActivity) child[0];
    }

    /** The Google Maps stand-in behind a map activity. */
    protected static GoogleMap googleMap(MapViewActivity child) throws Exception {
        Method google = com.sylerio.gsl_map_lib.Map.class.getDeclaredMethod("getGoogleMap");
        google.setAccessible(true);
        GoogleMap[] map = new GoogleMap[1];
        runUntil(() -> {
            try {
                map[0] = (GoogleMap) google.invoke(child.getMap());
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
            return map[0] != null;
        }, 10000);
        return map[0];
    }

    /** Waits until the map holds a visible marker at the point (each layer loads on its own) and returns it. */
    protected static Marker visibleMarkerAt(GoogleMap google, double lat, double lon) {
        return markerAt(google, lat, lon, true);
    }

    /** Waits until the map holds a marker at the point, shown or hidden as asked, and returns it. */
    protected static Marker markerAt(GoogleMap google, double lat, double lon, boolean visible) {
        Marker[] marker = new Marker[1];
        runUntil(() -> (marker[0] = google.getAdded(Marker.class).stream().filter(m -> m.isVisible() == visible
                && Math.abs(m.getPosition().latitude - lat) < 1e-6 && Math.abs(m.getPosition().longitude - lon) < 1e-6)
                .findFirst().orElse(null)) != null, 15000);
        return marker[0];
    }

    /** Waits for the map tip a tap opened, taps it and returns the screen it starts (other starts, e.g. permission requests, are passed over). */
    protected static Intent tapTip(GoogleMap google, Class<? extends Activity> screen) {
        runUntil(() -> google.getAdded(Marker.class).stream().anyMatch(Marker::isInfoWindowShown), 5000);
        google.clickInfoWindow(google.getAdded(Marker.class).stream().filter(Marker::isInfoWindowShown).findFirst().get());
        Intent started;
        do {
            started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            assertNotNull(started);
        } while (started.getComponent() == null || !started.getComponent().getClassName().equals(screen.getName()));
        return started;
    }

    /** Lets the main looper's clock run and background work go on until the condition holds. */
    protected static void runUntil(BooleanSupplier condition, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        throw new AssertionError("condition not met in " + timeoutMillis + " ms");
    }
}
