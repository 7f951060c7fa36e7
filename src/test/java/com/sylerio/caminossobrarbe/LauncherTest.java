/*
 * Starts the app from its launcher and checks the start-up result: each of the five destination
 * views must be VISIBLE, and the application's data context must hold at least one route once the
 * launch sync has run.
 */
package com.sylerio.caminossobrarbe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.sylerio.caminossobrarbe.activity.MainActivity;

import org.junit.Test;

public class LauncherTest extends AppTestBase {

    @Test
    public void launcherSyncsAndShowsTheFiveDestinations() throws Exception {
        MainActivity activity = launch();
        Application app = (Application) activity.getApplication();
        int shown = 0;
        for (int id : new int[] {R.id.destination_zona_zero, R.id.destination_somontano, R.id.destination_puro_pirineo,
                R.id.destination_pyrenees, R.id.destination_los_valles}) {
            // A view counts only when it is exactly VISIBLE, so an INVISIBLE or GONE destination
            // lowers the total below five.
            shown += activity.findViewById(id).getVisibility() == View.VISIBLE ? 1 : 0;
        }
        assertEquals(5, shown);
        assertTrue(app.dataContext.getRoutes().size() > 0);
    }
}
