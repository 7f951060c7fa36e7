/*
 * A click listener that shows the others marker at the coordinates captured at construction, then
 * clears the touch point marker.
 */
package com.sylerio.caminossobrarbe.mapviewer;

import android.content.Context;
import android.view.View;

class OthersLocationClickListener implements View.OnClickListener {
    final Facade facade;
    final Context context;
    final double x, y;

    Context contextCopy;
    double xCopy, yCopy;

    OthersLocationClickListener(Facade facade, Context context, double x, double y) {
        super();
        this.facade = facade;
        this.context = context;
        this.x = x;
        this.y = y;

        this.contextCopy = context;
        this.xCopy = x;
        this.yCopy = y;
    }

    public void onClick(View v) {
        // add marker with information
        try {
            facade.setOthersLocation(context, x, y);
            facade.clearTouchPointLocation();
        } catch (Exception e) {

        }
    }
}
