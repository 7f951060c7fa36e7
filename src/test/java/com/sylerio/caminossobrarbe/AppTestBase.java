package com.sylerio.caminossobrarbe;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.sylerio.caminossobrarbe.activity.MainActivity;

import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import replacementserver.ReplacementServer;

/** Runs the app under Robolectric against the replacement server on the port that service_base_api_url names. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @BeforeClass
    public static void startServer() {
        try {
            ReplacementServer.start(ReplacementServer.DEFAULT_PORT);
        } catch (IOException alreadyListening) {
            // an earlier test class (another class loader) started it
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
