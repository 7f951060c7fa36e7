/*
 * Reads the launcher activity from the package's launch intent instead of naming it, then polls
 * through runUntil until the destination tool bar is visible and the app has set lastUpdated. It
 * then walks the visible view tree printing texts and renders the decor view into a PNG.
 * AppTestBase starts and stops the replacement server around the class.
 */
package com.sylerio.caminossobrarbe;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The start (README): Robolectric, the host, launches the app through the manifest's MAIN/LAUNCHER
 * intent against the replacement server, lets the splash and the first sync finish, prints the
 * texts on the screen and saves a screenshot to target/start-screen.png. Not part of `mvn test`.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // asSubclass throws ClassCastException if the manifest's launcher is not an Activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the activity through create, start and resume, so its views exist for the
        // lookups below.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        Application app = (Application) activity.getApplication();
        View bar = activity.findViewById(R.id.destination_buttons_tool_bar);
        // runUntil throws AssertionError if both conditions do not hold within 60000 ms.
        runUntil(() -> bar.getVisibility() == View.VISIBLE && app.lastUpdated != null, 60000);

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // NATIVE graphics mode makes draw render real pixels into this bitmap.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/start-screen.png");
        // Creates target/ when it is missing; a false result because it already exists is ignored.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: " + file.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons are TextViews too, so their labels print; empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("screen: " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
