package com.sylerio.gsl_map_lib.renderstyle;

import android.app.Activity;
import android.graphics.Color;

import com.sylerio.gsl_map_lib.RenderStyle;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.PatternItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Rendering style options for circles
 *
 * @see RenderStyle
 */

public class CircleStyle extends RenderStyle {
    /**
     * Default is opaque black, so an unconfigured circle gets a black fill that hides the map
     * beneath it.
     */
    int fillColor = Color.BLACK;                        // Fill color
    int strokeColor = Color.BLACK;                      // Stroke color
    float strokeWidth = 10;                             // Stroke width
    /**
     * Raw list of PatternItem. Null means no pattern has been set, and that null is passed as is
     * to the circle and its options.
     */
    List strokePattern;                                 // Stroke pattern

    /**
     * Defaults to 0 until set. It is passed unchanged to the Maps radius, which is in meters.
     */
    double radius;                                      // Circle radius

    /**
     * Creates a {@link CircleStyle} object
     */
    public CircleStyle() {
    }

    /**
     * Create a {@link CircleStyle} object from another object
     *
     * @param style style object to copy
     */
    public CircleStyle(CircleStyle style) {
        // The stroke pattern is rebuilt item by item, so editing the copy's list does not touch
        // this style's list. All other fields are plain values.
        super(style);
        setRadius(style.getRadius());
        setFillColor(style.getFillColor());
        setStrokeColor(style.getStrokeColor());
        setStrokeWidth(style.getStrokeWidth());
        setStrokePattern(style.copyStrokePattern());
    }

    /**
     * Returns a list containing the used rendering pattern
     *
     * @return {@link PatternItem} pattern item list
     */
    private List copyStrokePattern() {
        // Null stays null and an empty list gives an empty list. Items that are not Dash, Dot or
        // Gap are left out of the copy. For example, [Dash(20), Gap(10)] becomes new Dash(20) and
        // Gap(10) objects.
        List tmpStrokePattern = null;


        if (strokePattern != null) {
            tmpStrokePattern = new ArrayList();
            for (Object pattern : strokePattern) {
                if (pattern instanceof Dash) {
                    tmpStrokePattern.add(new Dash(((Dash) pattern).length));
                } else if (pattern instanceof Dot) {
                    tmpStrokePattern.add(new Dot());
                } else if (pattern instanceof Gap) {
                    tmpStrokePattern.add(new Gap(((Gap) pattern).length));
                }
            }

        }

        return tmpStrokePattern;
    }

    /**
     * Returns a {@link CircleStyle} copy of the current instance.
     * This method performs a very simple copy of the fields,
     * so it should be overridden when inheriting for a better cloning
     *
     * @return {@link CircleStyle}
     */
    @Override
    public CircleStyle clone() {
        return new CircleStyle(this);
    }

    /**
     * Applies the style to an object
     * This method should be called to render an object on the map.
     *
     * @param circle   {@link Circle} object to render
     * @param activity {@link Activity} object
     */
    public void applyStyle(final Circle circle, final Activity activity) {

        if (circle != null && activity != null) {
            // Map objects are changed on the UI thread. The getters are read when the runnable
            // runs, so style changes made before then are picked up.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {

                        // Only a Boolean false tag skips styling. A null tag, a true tag or a tag
                        // of any other type lets the style through.
                        if (circle.getTag() instanceof Boolean) {
                            if (!((boolean) circle.getTag()))
                                return;
                        }

                        circle.setRadius(getRadius());
                        circle.setFillColor(getFillColor());
                        circle.setStrokeColor(getStrokeColor());
                        circle.setStrokeWidth(getStrokeWidth());
                        circle.setStrokePattern(getStrokePattern());

                    } catch (Exception e) {
                        // Any exception is printed and dropped. Setters after the failing one are
                        // not called, so the circle can end up partly styled.
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Returns a CircleOptions object for the current style.
     * The CircleOptions can be used calling
     * {@link com.google.android.gms.maps.GoogleMap#addCircle(CircleOptions)} method in the
     * {@link com.google.android.gms.maps.MapView} in order to render a circle using this style.
     *
     * @return {@link CircleOptions} CircleOptions object for the current style
     */
    public CircleOptions getCircleOptions() {
        // Only the radius and the style fields are set. The caller still has to set the center
        // before adding the circle.
        CircleOptions options = new CircleOptions();
        options.radius(getRadius());
        options.fillColor(getFillColor());
        options.strokeColor(getStrokeColor());
        options.strokeWidth(getStrokeWidth());
        options.strokePattern(getStrokePattern());
        return options;
    }

    /**
     * Returns the circle render fill color
     *
     * @return fill color
     */
    public int getFillColor() {
        return fillColor;
    }

    /**
     * Returns the circle radius
     *
     * @return radius circle radius
     */
    public double getRadius() {
        return radius;
    }

    /**
     * Returns the circle render stroke color
     *
     * @return stroke color
     */
    public int getStrokeColor() {
        return strokeColor;
    }

    /**
     * Returns the circle render stroke pattern
     *
     * @return {@link PatternItem} pattern item list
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
     * Sets the fill color
     *
     * @param fillColor ARGB fill color
     */
    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    /**
     * Sets the circle radius
     *
     * @param radius circle radius
     *               **/
    public void setRadius(double radius) {
        this.radius = radius;
    }

    /**
     * Sets the stroke color
     *
     * @param strokeColor image color ARGB format
     */
    public void setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
    }

    /**
     * Sets the stroke pattern
     *
     * @param strokePattern a list containing the used rendering pattern
     */
    public void setStrokePattern(List<PatternItem> strokePattern) {
        this.strokePattern = strokePattern;
    }

    /**
     * Sets the width of the stroke
     *
     * @param strokeWidth stroke width
     */
    public void setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
    }
}
