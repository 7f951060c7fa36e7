package com.sylerio.gsl_map_lib.renderstyle;

import android.app.Activity;
import android.graphics.Color;

import com.sylerio.gsl_map_lib.RenderStyle;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Rendering style options for polygons
 *
 * @see RenderStyle
 */

public class PolygonStyle extends RenderStyle {
    int fillColor;                          // Fill color
    int strokeColor;                        // Stroke color
    float strokeWidth;                      // Stroke width
    boolean geodesic;              // Render as geodesic
    int jointType;                 // Joint border type
    /**
     * Raw list of PatternItem. Null means no pattern has been set.
     */
    List strokePattern;               // Stroke pattern


    /**
     * Creates a {@link PolygonStyle} object
     */
    public PolygonStyle() {
        // Default is opaque black for both fill and stroke, with a 10 pixel stroke and the default
        // joint type.
        fillColor = Color.BLACK;
        strokeColor = Color.BLACK;
        geodesic = false;
        jointType = JointType.DEFAULT;
        strokePattern = null;
        strokeWidth = 10.0f;
    }

    /**
     * Create a {@link PolygonStyle} object from another object
     *
     * @param style style object to copy
     */
    public PolygonStyle(PolygonStyle style) {
        // The stroke pattern is rebuilt item by item, so the copy and the source do not share a
        // list.
        super(style);
        setFillColor(style.getFillColor());
        setStrokeColor(style.getStrokeColor());

        setGeodesic(style.getGeodesic());
        setJointType(style.getJointType());
        setStrokePattern(style.copyStrokePattern());
        setStrokeWidth(style.getStrokeWidth());
    }

    /**
     * Returns a list containing the used rendering pattern
     *
     * @return {@link PatternItem} pattern item list
     */
    private List copyStrokePattern() {
        // Null stays null and an empty list gives an empty list. Items that are not Dash, Dot or
        // Gap are dropped. For example, [Dash(30), Gap(15)] becomes new Dash(30) and Gap(15)
        // objects.
        List tmpStrokePattern = null;


        if (strokePattern != null) {
            tmpStrokePattern = new ArrayList();
            for (Object pat : strokePattern) {
                if (pat instanceof Dash) {
                    tmpStrokePattern.add(new Dash(((Dash) pat).length));
                } else if (pat instanceof Dot) {
                    tmpStrokePattern.add(new Dot());
                } else if (pat instanceof Gap) {
                    tmpStrokePattern.add(new Gap(((Gap) pat).length));
                }
            }

        }

        return tmpStrokePattern;
    }

    /**
     * Returns a {@link PolygonStyle} copy of the current instance.
     * This method performs a very simple copy of the fields,
     * so it should be overridden when inheriting for a better cloning
     *
     * @return {@link PolygonStyle}
     */
    @Override
    public PolygonStyle clone() {
        return new PolygonStyle(this);
    }

    /**
     * Applies the style to an object
     * This method should be called to render an object on the map.
     *
     * @param polygon  {@link Polygon} object to render
     * @param activity {@link Activity} object
     */
    public void applyStyle(final Polygon polygon, final Activity activity) {

        if (polygon != null && activity != null) {
            // Map objects are changed on the UI thread. The getters are read when the runnable
            // runs, not when applyStyle is called.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Only a Boolean false tag skips styling. A null tag, a true tag or a tag
                        // of any other type lets it through.
                        if (polygon.getTag() instanceof Boolean) {
                            if (!((boolean) polygon.getTag()))
                                return;
                        }

                        polygon.setFillColor(getFillColor());
                        polygon.setGeodesic(getGeodesic());
                        polygon.setStrokeColor(getStrokeColor());
                        // The style's jointType only affects the polygon's stroke.
                        polygon.setStrokeJointType(getJointType());
                        polygon.setStrokePattern(getStrokePattern());
                        polygon.setStrokeWidth(getStrokeWidth());

                    } catch (Exception e) {
                        // The exception is printed and dropped. Setters after the failing one are
                        // not called.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns a PolygonOptions object for the current style.
     * The PolygonOptions can be used calling
     * {@link com.google.android.gms.maps.GoogleMap#addPolygon(PolygonOptions)} method in the
     * {@link com.google.android.gms.maps.MapView} in order to render a polygon using this style.
     *
     * @return {@link PolygonOptions} PolygonOptions object for the current style
     */
    public PolygonOptions getPolygonOptions() {
        // Only style fields are set. The caller adds the outline points and any holes.
        PolygonOptions options = new PolygonOptions();
        options.fillColor(getFillColor());
        options.geodesic(getGeodesic());
        options.strokeColor(getStrokeColor());
        options.strokeJointType(getJointType());
        // Unlike the polyline options, the pattern is passed even when it is null or empty.
        options.strokePattern(getStrokePattern());
        options.strokeWidth(getStrokeWidth());
        return options;
    }

    /**
     * Returns the ARGB color value to be used to fill the polygon
     *
     * @return ARGB color
     */
    public int getFillColor() {
        return fillColor;
    }

    /**
     * Returns a boolean specifying if the polygon edges must follow the shorter geodesic path.
     *
     * @return boolean
     */
    public boolean getGeodesic() {
        return geodesic;
    }

    /**
     * Returns the style of the joints between line segments
     *
     * @return int specifying one of the four JointType values
     */
    public int getJointType() {
        return jointType;
    }

    /**
     * Returns the ARGB color value to be used for the polygon stroke
     *
     * @return ARGB color
     */
    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * Returns the stroke rendering pattern defined as a list of Pattern objects
     *
     * @return List of Pattern objects
     */
    public List<PatternItem> getStrokePattern() {
        return strokePattern;
    }

    /**
     * Returns the width of the stroke
     *
     * @return float stroke width
     */
    public float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Sets the fill color as an ARGB color, e.g. 0xffff0000
     *
     * @param fillColor ARGB color
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * If set to true, the shortest geodesic segments will be drawn between the vertex.
     * If false, the shape outline is a simple piecewise linear approximation.
     *
     * @param geodesic boolean value
     */
    public void setGeodesic(boolean geodesic) {
        this.geodesic = geodesic;
    }

    /**
     * Sets the style of the joints between line segments.
     *
     * @param jointType int specifying one of the four JointType values
     */
    public void setJointType(int jointType) {
        this.jointType = jointType;
    }

    /**
     * Sets the stroke color as an ARGB color, e.g. 0xffff0000
     *
     * @param strokeColor ARGB image color ARGB format
     */
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    /**
     * Sets the stroke rendering pattern as a list of Pattern objects.
     *
     * @param pattern List of Pattern objects
     */
    public void setStrokePattern(List<PatternItem> pattern) {
        this.strokePattern = pattern;
    }

    /**
     * Sets the width of the stroke
     *
     * @param width float stroke width
     */
    public void setStrokeWidth(float width) {
        this.strokeWidth = width;
    }
}
