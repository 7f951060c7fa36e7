package com.sylerio.gsl_map_lib.renderstyle;

import android.graphics.Bitmap;

/**
 * Rendering style options for points
 *
 * @see RenderStyle
 */

public class MultiMarkerStyle extends MarkerStyle {
    /**
     * -1 means no resource id has been set.
     */
    int markerIcon;                         // Marker resource id
    int defaultIconWidth;
    int defaultIconHeight;


    // Custom marker interface
    public interface MarkerIconFactory {

    }

    /**
     * Creates a {@link MultiMarkerStyle} object
     */
    public MultiMarkerStyle() {
        markerIcon = -1;
        // A 24 by 24 size is what getIconWidth and getIconHeight report while no bitmap is set.
        defaultIconWidth = 24;
        defaultIconHeight = 24;
    }

    /**
     * Create a {@link MultiMarkerStyle} object from another object
     *
     * @param style style object to copy
     */
    public MultiMarkerStyle(MultiMarkerStyle style) {
        super(style);

        // Only the resource id and default icon size are copied here. Alpha, anchor, bitmap and the other marker fields
        // come from the MarkerStyle copy.
        setMarkerIcon(style.getMarkerIcon());
        defaultIconWidth = style.getDefaultIconWidth();
        defaultIconHeight = style.getDefaultIconHeight();
        setMarkerIconFactory(style.getMarkerIconFactory());
    }

    /**
     * Returns a {@link MultiMarkerStyle} copy of the current instance.
     * This method performs a very simple copy of the fields,
     * so it should be overridden when inheriting for a better cloning
     *
     * @return {@link MultiMarkerStyle}
     */
    @Override
    public MultiMarkerStyle clone() {
        return new MultiMarkerStyle(this);
    }

    /**
     * Returns the default icon height
     *
     * @return icon default Height
     */
    public int getDefaultIconHeight() {
        return defaultIconHeight;
    }

    /**
     * Returns the default icon width
     *
     * @return icon default width
     */
    public int getDefaultIconWidth() {
        return defaultIconWidth;
    }

    /**
     * Returns the defined icon height
     *
     * @return icon height
     */
    public int getIconHeight() {
        // The inherited bitmap's real size takes precedence. The default size only applies while
        // the bitmap is null.
        int iconHeight = getDefaultIconHeight();
        if (bitmap != null)
            iconHeight = bitmap.getHeight();

        return iconHeight;
    }

    /**
     * Returns the defined icon width
     *
     * @return icon width
     */
    public int getIconWidth() {
        // The inherited bitmap's real size takes precedence. The default size only applies while
        // the bitmap is null.
        int iconWidth = getDefaultIconWidth();
        if (bitmap != null)
            iconWidth = bitmap.getWidth();

        return iconWidth;
    }

    /**
     * Returns the defined resource id of the icon image
     *
     * @return icon resource id
     */
    public int getMarkerIcon() {
        return markerIcon;
    }

    /**
     * Returns the factory method to create the marker icon bitmap
     *
     * @return {@link MultiMarkerStyle.MarkerIconFactory} object
     */
    public MultiMarkerStyle.MarkerIconFactory getMarkerIconFactory() {
        MultiMarkerStyle.MarkerIconFactory markerIconFactory = null;
        return markerIconFactory;
    }

    /**
     * Sets the resource id of the icon image
     *
     * @param markerIcon resource id
     */
    public void setMarkerIcon(int markerIcon) {
        this.markerIcon = markerIcon;
    }

    /**
     * Sets the custom factory method to create the marker icon bitmap
     *
     * @param markerIconFactory {@link MultiMarkerStyle.MarkerIconFactory} object
     */
    public void setMarkerIconFactory(MultiMarkerStyle.MarkerIconFactory markerIconFactory) {

    }
}
