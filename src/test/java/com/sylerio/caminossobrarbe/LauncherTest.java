package com.sylerio.caminossobrarbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.robolectric.RuntimeEnvironment;

import com.sylerio.caminossobrarbe.activity.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LauncherTest extends AppTestBase {

    @Test
    public void launcherSyncsAndShowsTheFiveDestinations() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        Application app = (Application) activity.getApplication();
        ViewGroup bar = activity.findViewById(R.id.destination_buttons_tool_bar);
        runUntil(() -> bar.getVisibility() == View.VISIBLE && app.lastUpdated != null, 30000);
        int shown = 0;
        for (int id : new int[] {R.id.destination_zona_zero, R.id.destination_somontano, R.id.destination_puro_pirineo,
                R.id.destination_pyrenees, R.id.destination_los_valles}) {
            shown += activity.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(5, shown);
        assertTrue(app.dataContext.getRoutes().size() > 0);
    }
}
