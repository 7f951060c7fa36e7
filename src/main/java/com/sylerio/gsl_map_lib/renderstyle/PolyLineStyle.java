package com.sylerio.gsl_map_lib.renderstyle;

import android.app.Activity;
import android.graphics.Color;

import com.sylerio.gsl_map_lib.RenderStyle;
import com.google.android.gms.maps.model.Cap;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.JointType;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Rendering style options for polylines
 *
 * @see RenderStyle
 */

public class PolyLineStyle extends RenderStyle {
    int color;                              // Stroke color
    float width;                            // Stroke width
    /**
     * Null caps are not passed to the polyline or its options.
     */
    Cap startCap;
    Cap endCap;
    boolean geodesic;                       // Render as geodesic
    /**
     * Holds one of the JointType int constants. It is not checked against them.
     */
    int jointType;                          // Joint border type
    /**
     * Raw list of PatternItem. Null means no pattern has been set.
     */
    List pattern;                           // Rendering pattern

    /**
     * Creates a {@link PolyLineStyle} object
     */
    public PolyLineStyle() {
        color = Color.BLACK;
        geodesic = false;
        jointType = JointType.DEFAULT;
        pattern = null;
        startCap = null;
        endCap = null;
        width = 10.0f;
    }

    /**
     * Create a {@link PolyLineStyle} from another object
     *
     * @param style style object to copy
     */
    public PolyLineStyle(PolyLineStyle style) {
        // The pattern is rebuilt item by item, but the Cap objects are shared with the source
        // style.
        super(style);
        setColor(style.getColor());
        setGeodesic(style.getGeodesic());
        setJointType(style.getJointType());
        setPattern(style.copyPattern());

        setStartCap(style.getStartCap());
        setEndCap(style.getEndCap());

        setWidth(style.getWidth());
    }

    /**
     * Returns a list containing the used rendering pattern
     *
     * @return {@link PatternItem} pattern item list
     */
    private List copyPattern() {
        // Null stays null and an empty list gives an empty list. Items that are not Dash, Dot or
        // Gap are dropped. For example, [Dot, Gap(5)] becomes new Dot and Gap(5) objects.
        List tmpPatters = null;


        if (pattern != null) {
            tmpPatters = new ArrayList();
            for (Object pat : pattern) {
                if (pat instanceof Dash) {
                    tmpPatters.add(new Dash(((Dash) pat).length));
                } else if (pat instanceof Dot) {
                    tmpPatters.add(new Dot());
                } else if (pat instanceof Gap) {
                    tmpPatters.add(new Gap(((Gap) pat).length));
                }
            }

        }

        return tmpPatters;
    }

    /**
     * Returns a {@link PolyLineStyle} copy of the current instance.
     * This method performs a very simple copy of the fields,
     * so it should be overridden when inheriting for a better cloning
     *
     * @return {@link PolyLineStyle}
     */
    @Override
    public PolyLineStyle clone() {
        return new PolyLineStyle(this);
    }

    /**
     * Applies the style to an object
     * This method should be called to render an object on the map.
     *
     * @param polyline {@link Polyline} object to render
     * @param activity {@link Activity} object
     */
    public void applyStyle(final Polyline polyline, final Activity activity) {

        if (polyline != null && activity != null) {
            // Map objects are changed on the UI thread. The getters are read when the runnable
            // runs, so later style edits made before then are applied.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Only a Boolean false tag skips styling. A null tag, a true tag or a tag
                        // of any other type lets it through.
                        if (polyline.getTag() instanceof Boolean) {
                            if (!((boolean) polyline.getTag()))
                                return;
                        }

                        polyline.setColor(getColor());
                        polyline.setGeodesic(getGeodesic());
                        polyline.setJointType(getJointType());
                        // Unlike getPolyLineOptions, this passes the pattern even when it is null
                        // or empty.
                        polyline.setPattern(getPattern());
                        if (getStartCap() != null)
                            polyline.setStartCap(getStartCap());
                        if (getEndCap() != null)
                            polyline.setEndCap(getEndCap());
                        polyline.setWidth(getWidth());


                    } catch (Exception e) {
                        // The exception is printed and dropped. Setters after the failing one are
                        // not called, so the line can end up partly styled.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns the ARGB color value to be used in the render of the line
     *
     * @return ARGB color
     */
    public int getColor() {
        return color;
    }

    /**
     * Returns the CAP to be applied to the end of the line
     *
     * @return {@link Cap} object
     */
    public Cap getEndCap() {
        return endCap;
    }

    /**
     * Returns the boolean value indicating that the line must follow the shorter geodesic path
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
     * Returns the line rendering pattern defined as a list of {@link PatternItem} objects
     *
     * @return List of {@link PatternItem} objects
     */
    public List<PatternItem> getPattern() {
        return pattern;
    }

    /**
     * Returns a PolylineOptions object for the current style.
     * The PolyLineOptions can be used calling
     * {@link com.google.android.gms.maps.GoogleMap#addPolyline(PolylineOptions)} method in the
     * {@link com.google.android.gms.maps.MapView} in order to render a polyline using this style.
     *
     * @return {@link PolylineOptions} PolyLineOptions object for the current style
     */
    public PolylineOptions getPolyLineOptions() {
        // Only style fields are set. The caller adds the points.
        PolylineOptions options = new PolylineOptions();
        options.color(getColor());
        options.geodesic(getGeodesic());
        options.jointType(getJointType());
        // A null or empty pattern is not passed, so the options keep their own default pattern.
        if (pattern != null && !pattern.isEmpty())
            options.pattern(getPattern());
        if (getStartCap() != null)
            options.startCap(getStartCap());
        if (getEndCap() != null)
            options.endCap(getEndCap());
        options.width(getWidth());
        return options;
    }

    /**
     * Returns the CAP to be applied to the beginning of the line
     *
     * @return {@link Cap} object
     */
    public Cap getStartCap() {
        return startCap;
    }

    /**
     * Returns the Polyline's line width, in screen pixels.
     *
     * @return float
     */
    public float getWidth() {
        return width;
    }

    /**
     * Sets the color for this polyline as an ARGB color, e.g. 0xffff6666, as per Color
     *
     * @param color ARGB color
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Sets the CAP to be applied to the end of the line
     *
     * @param endCap {@link Cap} object
     */
    public void setEndCap(Cap endCap) {
        this.endCap = endCap;
    }

    /**
     * Sets the boolean value indicating that the line must follow the shorter geodesic path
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
     * Sets the line rendering pattern as a list of {@link PatternItem} objects
     *
     * @param pattern List of {@link PatternItem} objects
     */
    public void setPattern(List<PatternItem> pattern) {
        this.pattern = pattern;
    }

    /**
     * Sets the CAP to be applied to the beginning of the line
     *
     * @param startCap {@link Cap} object
     */
    public void setStartCap(Cap startCap) {
        this.startCap = startCap;
    }

    /**
     * Sets the Polyline's line width, in screen pixels.
     *
     * @param width float
     */
    public void setWidth(float width) {
        this.width = width;
    }


}
