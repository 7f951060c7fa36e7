package com.sylerio.gsl_map_lib.renderstyle;

import android.app.Activity;
import android.graphics.Bitmap;

import com.sylerio.gsl_map_lib.RenderStyle;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Rendering style options for points
 *
 * @see RenderStyle
 */

public class MarkerStyle extends RenderStyle {
    float alpha;                            // Marker alpha value
    boolean flat;                           // Marker flat rendering
    float rotation;                         // Marker rotation

    float anchorU, anchorV;                 // Anchor U & V values
    int anchorStyle;                    // Anchor style
    Bitmap bitmap;                          // Marker bitmap


    /**
     * Creates a {@link MarkerStyle} object
     */
    public MarkerStyle() {
        // Alpha 1 is fully opaque. Together with no rotation and non-flat rendering, these are the
        // Maps marker defaults.
        alpha = 1.0f;
        flat = false;
        rotation = 0.0f;

        // -1 means no predefined anchor style, so anchorU and anchorV hold the anchor directly.
        anchorStyle = -1;
        // (0.5, 1.0) is the bottom center of the icon, with u measured from the left and v from
        // the top.
        anchorU = 0.5f;
        anchorV = 1.0f;

        bitmap = null;
    }

    /**
     * Create a {@link MarkerStyle} object from another object
     *
     * @param style style object to copy
     */
    public MarkerStyle(MarkerStyle style) {
        // The bitmap is shared rather than duplicated. The anchor style is set before U and V so
        // that the copied U and V replace the values setAnchorStyle derives.
        super(style);
        setAlpha(style.getAlpha());

        setFlat(style.getFlat());
        setRotation(style.getRotation());

        setAnchorStyle(style.anchorStyle);
        setAnchorU(style.getAnchorU());
        setAnchorV(style.getAnchorV());
        setBitmap(style.getBitmap());
    }

    /**
     * Returns a {@link MarkerStyle} copy of the current instance.
     * This method performs a very simple copy of the fields,
     * so it should be overridden when inheriting for a better cloning
     *
     * @return {@link MarkerStyle}
     */
    @Override
    public MarkerStyle clone() {
        return new MarkerStyle(this);
    }

    /**
     * Applies the style to an object
     * This method should be called to render an object on the map.
     *
     * @param marker   {@link Marker} object to render
     * @param activity {@link Activity} object
     */
    public void applyStyle(final Marker marker, final Activity activity) {

        if (marker != null && activity != null) {
            // Runs on the UI thread. The getters are read at run time, not when applyStyle is
            // called.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Only a Boolean false tag skips styling. Null, true or other tags let it
                        // through.
                        if (marker.getTag() instanceof Boolean) {
                            if (!((boolean) marker.getTag()))
                                return;
                        }


                        // A null bitmap leaves the marker's current icon as it is.
                        if (getBitmap() != null) {
                            marker.setIcon(BitmapDescriptorFactory.fromBitmap(getBitmap()));
                        }

                        marker.setAlpha(getAlpha());
                        marker.setFlat(getFlat());
                        marker.setRotation(getRotation());
                        marker.setAnchor(getAnchorU(), getAnchorV());

                    } catch (Exception e) {
                        // The exception is printed and dropped. Setters after the failing one are
                        // skipped.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns the transparency value
     *
     * @return transparency value
     */
    public float getAlpha() {
        return alpha;
    }

    /**
     * Returns the anchor position type for a given integer value constant
     *
     * @param anchorPos
     * @return
     */
    public RenderStyle.ANCHOR_POSITION getAnchorPosition(int anchorPos) {
        // A negative value returns null. A value at or above the number of ANCHOR_POSITION
        // constants throws ArrayIndexOutOfBoundsException.
        RenderStyle.ANCHOR_POSITION anchorPosition = null;

        if (anchorPos >= 0)
            anchorPosition = RenderStyle.ANCHOR_POSITION.values()[anchorPos];

        return anchorPosition;
    }

    /**
     * Returns the U coordinate of the anchor
     *
     * @return U coordinate value in the range [0, 1]
     */
    public float getAnchorU() {
        return anchorU;
    }

    /**
     * Returns the V coordinate of the anchor
     *
     * @return V coordinate value in the range [0, 1]
     */
    public float getAnchorV() {
        return anchorV;
    }

    /**
     * Returns the bitmap object used for rendering
     *
     * @return {@link Bitmap} object
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Returns the flat rendering mode
     * If it is true the marker will be rendering as flat on the map instead of using the default billboarded mode.
     *
     * @return boolean flat rendering mode
     */
    public boolean getFlat() {
        return flat;
    }

    /**
     * Returns a MarkerOptions object for the current style.
     * The MarkerOptions can be used calling
     * {@link com.google.android.gms.maps.GoogleMap#addMarker(MarkerOptions)} method in the
     * {@link com.google.android.gms.maps.MapView} in order to render a point using this style.
     *
     * @return {@link MarkerOptions} MarkerOptions object for the current style
     */
    public MarkerOptions getMarkerOptions() {
        MarkerOptions options = new MarkerOptions();

        options.alpha(getAlpha());

        // Only styles strictly between 0 and CUSTOM's ordinal are re-applied, which recomputes
        // anchorU and anchorV and changes this style as a side effect. Styles 0, CUSTOM and -1
        // keep the stored U and V.
        if ((anchorStyle > 0) && (anchorStyle < ANCHOR_POSITION.CUSTOM.ordinal()))
            setAnchorStyle((getAnchorPosition(anchorStyle) != null) ? getAnchorPosition(anchorStyle).ordinal() : -1);
        options.anchor(anchorU, anchorV);

        // infoWindowAnchorStyle and the info window anchor fields are inherited from RenderStyle.
        // The same range rule decides whether the info window anchor is recomputed.
        if ((infoWindowAnchorStyle > 0) && (infoWindowAnchorStyle < ANCHOR_POSITION.CUSTOM.ordinal()))
            setInfoWindowAnchorStyle((getAnchorPosition(infoWindowAnchorStyle) != null) ? getAnchorPosition(infoWindowAnchorStyle).ordinal() : -1);
        options.infoWindowAnchor(infoWindowAnchorU, infoWindowAnchorV);

        options.flat(flat);

        if (bitmap != null) {
            options.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
        }

        options.rotation(rotation);

        return options;
    }

    /**
     * Returns the rotation value
     *
     * @return rotation value
     */
    public float getRotation() {
        return rotation;
    }

    /**
     * Sets the transparency value
     *
     * @param alpha transparency value
     */
    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    /**
     * Sets the anchor position type for the marker image given a predefined anchor style
     *
     * @param anchorPosition anchor position style
     */
    public void setAnchorStyle(int anchorPosition) {
        // The U and V values derived from the style overwrite any values set earlier. Call
        // setAnchorU or setAnchorV afterwards to keep custom values.
        float[] anchorUV = getAnchorValues(anchorPosition);

        anchorStyle = anchorPosition;
        setAnchorU(anchorUV[0]);
        setAnchorV(anchorUV[1]);
    }

    /**
     * Sets the U coordinate of the anchor
     *
     * @param anchorU U coordinate of the anchor. Value range [0, 1].
     */
    public void setAnchorU(float anchorU) {
        this.anchorU = anchorU;
    }

    /**
     * Sets the V coordinate of the anchor
     *
     * @param anchorV V coordinate of the anchor. Value range [0, 1].
     */
    public void setAnchorV(float anchorV) {
        this.anchorV = anchorV;
    }

    /**
     * Sets the Bitmap object containing the marker icon
     *
     * @param bitmap rendering bitmap object
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Sets the flat rendering mode
     * If it is true the marker will be rendering as flat on the map instead of using the default billboarded mode.
     *
     * @param flat rendering mode
     */
    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    /**
     * Sets the rotation value
     *
     * @param rotation rotation value
     */
    public void setRotation(float rotation) {
        this.rotation = rotation;
    }
}
