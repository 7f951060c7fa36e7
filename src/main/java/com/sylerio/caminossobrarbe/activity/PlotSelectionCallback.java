package com.sylerio.caminossobrarbe.activity;

import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.sylerio.caminossobrarbe.api.model.entities.Plot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Callback called once one or more plots are selected for this event
 */
class PlotSelectionCallback implements MaterialDialog.ListCallbackMultiChoice {

    // The activity where the dialog was run
    final PublishHuntingActivity activity;

    // List of available plots
    final List plots;

    /**
     * Each entry of which is an index into plots. The selection replaces selectedPlots with a new
     * list, so earlier choices are dropped.
     */
    @Override
    public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] trailIds) {

        // Create the list of selected plots
        activity.selectedPlots = new ArrayList();
        for (Integer integer : which) {
            activity.selectedPlots.add(plots.get(integer));
        }

        // Sorting makes the displayed names and the later ID order independent of the click order.
        Collections.sort(activity.selectedPlots);

        // Update the plots selection view
        String plotsNames = "";
        TextView view = activity.plotsView;

        for (Plot p : (List<Plot>) activity.selectedPlots) {
            // The names are joined with ", ", with no leading separator.
            if (!plotsNames.isEmpty())
                plotsNames += ", ";

            plotsNames += p.name;
        }

        view.setText(plotsNames);

        return true;
    }

    PlotSelectionCallback(PublishHuntingActivity acitivity, List plots) {
        super();
        this.activity = acitivity;
        this.plots = plots;
    }
}
