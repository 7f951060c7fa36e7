package com.sylerio.gsl_map_lib.control;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;

import com.sylerio.gsl_map_lib.ActionListener;
import com.sylerio.gsl_map_lib.Control;
import com.sylerio.gsl_map_lib.Coordinates;
import com.sylerio.gsl_map_lib.Event;
import com.sylerio.gsl_map_lib.Feature;
import com.sylerio.gsl_map_lib.Map;
import com.sylerio.gsl_map_lib.NameValueList;
import com.sylerio.gsl_map_lib.RenderStyle;
import com.sylerio.gsl_map_lib.layer.Vector;
import com.sylerio.gsl_map_lib.renderstyle.MarkerStyle;
import com.google.android.gms.maps.model.LatLng;

/**
 * Class to create a feature with the selected 'Style' (renderStyle and optionally selectedRenderStyle), using a
 * click/tap event on the map.
 */
public class DrawFeatures extends Control {

	/** The vector layer **/
	protected Vector layer = null;

	/** Indicates if only one feature can be added to the layer or not **/
	protected boolean singleFeatureMode = false;

	/** The Marker/Style Bitmap **/
	protected Integer featureBitmapResource = null;
	/**
	 * Decoded from featureBitmapResource only once a map is set, because decoding needs the map's
	 * context. Until then it stays null and no bitmap override is applied.
	 */
	protected Bitmap featureBitmap = null;

	/** The Selected Marker/Style Bitmap **/
	protected Integer selectedFeatureBitmapResource = null;
	protected Bitmap selectedFeatureBitmap = null;

	/** Default Style Properties **/
	protected RenderStyle featureDefaultStyle = null;
	protected Paint featureLabelDefaultStyle = null;

	/** Default Attributes Properties **/
	protected NameValueList featureAttributes = null;
	/**
	 * When true, drawFeature swaps the marker bitmaps in the feature's normal and selected styles
	 * for featureBitmap and selectedFeatureBitmap.
	 */
	protected boolean overrideFeatureStyle = false;
	/**
	 * Attributes from featureAttributes are copied onto the drawn feature only when this is true
	 * and featureAttributes is not null.
	 */
	protected boolean overrideFeatureAttributes = false;

	/** Indicates if a tap on a feature event must be ignored or not **/
	protected boolean ignoreFeatureTaps = false;

	/** A tap/click action listener **/
	protected ActionListener featureTapListener = new ActionListener() {

		/**
		 * Create a new feature with the properties specified by the setup
		 */
		public boolean actionPerformed(Event evt) {

			// Create a new feature

			if (isEnabled()) {

				// Check if a tap on a feature event must be ignored or not

				if (!ignoreFeatureTaps() || evt.getType().compareTo("featureclicked") != 0) {

					// Stays null for any other event object, and the tap is then ignored without
					// triggering any event.
					LatLng pos = null;
					// Map clicks carry a LatLng. Feature clicks carry the Feature itself, and its
					// geometry position is used instead.
					if (evt.getObject() instanceof LatLng == true) {
						pos = (LatLng) evt.getObject();
					} else if (evt.getObject() instanceof Feature == true) {
						Feature feature = (Feature) evt.getObject();
						pos = feature.getGeometry().getPosition();
					}

					if (pos != null) {
						// Build the WGS84 coordinates of the tapped point
						Coordinates location = new Coordinates(pos.longitude, pos.latitude, "EPSG:4326");

						// Trigger before features added event
						getMap().getEvents().trigger(new Event("beforedrawfeature", location));

						// Add feature
						if (getSingleFeatureMode()) {
							// Index 0 makes drawFeature move the first feature instead of
							// appending one. On an empty layer index 0 is out of range, so a new
							// feature is created.
							drawFeature(0, location);
						} else {
							// The index equals the feature count, which is always out of range, so
							// drawFeature creates a new feature.
							drawFeature(getLayer().getNumFeatures(), location);
						}

						// Trigger feature added event
						getMap().getEvents().trigger(new Event("afterdrawfeature", getLayer().getFeature(getLayer().getNumFeatures() - 1)));
					}
				}
			}

			return false;
		}

	};

	/**
	 * Creates the control in multiple features mode.
	 */
	public DrawFeatures() {
		super();

		// Initialize default properties
		initDefaults();

	}

	/**
	 * Initialize default properties.
	 */
	protected void initDefaults() {

		// Multiple features mode by default
		this.singleFeatureMode = false;

	}

	/**
	 * Set the layer and features on the specified location.
	 * 
	 * @param vector
	 *            The vector layer to be added to this control
	 */
	public DrawFeatures(Vector vector) {
		super();

		// Set layer vector pointer
		this.layer = vector;

		// Initialize default properties
		initDefaults();
	}

	/**
	 * Set the layer and features on the specified location.
	 * 
	 * @param vector
	 *            The vector layer to be added to this control.
	 * @param singleShot
	 *            If true, only one feature is kept in the layer and it is moved on each tap, otherwise features are
	 *            appended (multi select).
	 */
	public DrawFeatures(Vector vector, boolean singleShot) {
		super();

		// Initialize default properties
		initDefaults();

		// Set layer vector pointer
		this.layer = vector;
		// Must stay after initDefaults(), which resets singleFeatureMode to false. Reversing the
		// order would lose the singleShot value.
		this.singleFeatureMode = singleShot;

	}

	/**
	 * Set the layer and features on the specified location.
	 * 
	 * @param vector
	 *            The vector layer to be added to this control.
	 * @param singleShot
	 *            If true, only one feature is kept in the layer and it is moved on each tap, otherwise features are
	 *            appended (multi select).
	 * @param bitmapResId
	 *            The resource identifier of a default bitmap to draw, instead of using the vector style.
	 */
	public DrawFeatures(Vector vector, boolean singleShot, int bitmapResId) {
		super();

		// Initialize default properties
		initDefaults();

		// Set layer vector pointer
		this.layer = vector;
		this.singleFeatureMode = singleShot;
		// Decodes the bitmap now only if a map is already set. Otherwise only the resource id is
		// kept and setMap decodes it later.
		setFeatureBitmapResource(bitmapResId);

	}

	/**
	 * Set the layer and features on the specified location.
	 * 
	 * @param vector
	 *            The vector layer to be added to this control
	 * @param singleShot
	 *            If true, only one feature is kept in the layer and it is moved on each tap.
	 * @param enabled
	 *            Indicates if the control starts enabled.
	 */
	public DrawFeatures(Vector vector, boolean singleShot, boolean enabled) {
		super(enabled);

		// Initialize default properties
		initDefaults();

		// Set layer vector pointer
		this.layer = vector;
		this.singleFeatureMode = singleShot;
	}

	/**
	 * Creates the control in multiple features mode.
	 * 
	 * @param enabled
	 *            Indicates if the control starts enabled.
	 */
	public DrawFeatures(boolean enabled) {
		super(enabled);

		// Initialize default properties
		initDefaults();
	}

	/**
	 * Activates (or re-activates) the control on the map.
	 */
	@Override
	public void activate() {
		// Captured before super.activate() so the listeners are registered only when the control
		// was inactive. This stops repeated activate calls from registering them twice.
		boolean actionsAlreadyActivated = activated;

		// Make sure the layer is visible
		if (layer != null) {
			// The layer is made visible on every call, even when the control was already active.
			layer.setVisibility(true);
		}

		// Activate the control
		super.activate();

		// Do actions if the control was not already activated
		if (actionsAlreadyActivated == false && map != null) {

			// Register listeners
			getMap().getEvents().register(featureTapListener, "mapclicked");
			// Both event types go to the same listener. Feature clicks can then be filtered out
			// through ignoreFeatureTaps.
			getMap().getEvents().register(featureTapListener, "featureclicked");

		}
	}

	/**
	 * Draw a feature at the specified location and overwrites an existing feature (if it exists).
	 * 
	 * @param featureIndex
	 *            The index of the feature to be added or updated
	 * @param location
	 *            The new location where the feature will be positioned.
	 */
	public void drawFeature(int featureIndex, Coordinates location) {

		// Exit if the layer or map are not specified
		if (layer == null || map == null) {
			// Without a layer or a map (needed for its projection) nothing is drawn and no feature
			// is created.
			return;
		}

		Feature feature;
		boolean toBeAdded = false;

		// Verify input index (otherwise add a new feature)
		if (featureIndex >= 0 && featureIndex < layer.getNumFeatures()) {

			// Get existing feature (if exists, update its geometry)
			feature = layer.getFeature(featureIndex);
			// Only point features are moved. If the feature at this index has another geometry, it
			// is left unchanged and a new point feature is created instead.
			if (feature.getGeometry() instanceof com.sylerio.gsl_map_lib.geometry.Point) {

				// Just move the existing point
				feature.setGeometry(new com.sylerio.gsl_map_lib.geometry.Point(location.getX(), location.getY(), map.getProjection()));

				// Change bitmap if found
				if (feature.getRenderStyle() instanceof MarkerStyle) {
					// The bitmaps are compared by reference. Any different Bitmap object replaces
					// the whole style with the default style.
					if (featureBitmap != null) {
						if (getFeatureDefaultStyle() != null) {

							// Check if bitmap changed
							if (((MarkerStyle) feature.getRenderStyle()).getBitmap() != featureBitmap) {

								// Replace style
								feature.setRenderStyle(getFeatureDefaultStyle());

							}
						}
					}
				}

			} else {

				// Create a new feature
				feature = new Feature(new com.sylerio.gsl_map_lib.geometry.Point(location.getX(), location.getY(), map.getProjection()));
				feature.setRenderStyle(getFeatureDefaultStyle());
				getFeatureLabelDefaultStyle();
				toBeAdded = true;

			}

		} else {

			// Create a new feature
			feature = new Feature(new com.sylerio.gsl_map_lib.geometry.Point(location.getX(), location.getY(), map.getProjection()));
			feature.setRenderStyle(getFeatureDefaultStyle());
			getFeatureLabelDefaultStyle();
			toBeAdded = true;
		}

		// Bitmap replacement applies only when overrideFeatureStyle is true. Without it the
		// feature keeps the style set above.
		if (getOverrideFeatureStyle()) {
			// Update feature style
			if (featureBitmap != null && feature.getRenderStyle() instanceof MarkerStyle) {
				MarkerStyle markerStyle = ((MarkerStyle) feature.getRenderStyle());
				// The style is cloned instead of modified in place. New features all receive the
				// same featureDefaultStyle instance, so changing it would alter every feature
				// sharing it.
				if (markerStyle.getBitmap() != featureBitmap) {

					// Replaces the bitmap
					MarkerStyle newMarkerStyle = markerStyle.clone();
					newMarkerStyle.setBitmap(featureBitmap);
					feature.setRenderStyle(newMarkerStyle);

				}
			}
			// When the feature has no selected marker style, one is derived from its normal marker
			// style with the selected bitmap set.
			if (selectedFeatureBitmap != null) {
				if (feature.getSelectedRenderStyle() instanceof MarkerStyle) {
					MarkerStyle markerStyle = ((MarkerStyle) feature.getSelectedRenderStyle());
					if (markerStyle.getBitmap() != selectedFeatureBitmap) {

						// Replaces the bitmap
						MarkerStyle newMarkerStyle = markerStyle.clone();
						newMarkerStyle.setBitmap(selectedFeatureBitmap);
						feature.setSelectedRenderStyle(newMarkerStyle);

					}
				} else if (feature.getRenderStyle() instanceof MarkerStyle) {
					MarkerStyle markerStyle = ((MarkerStyle) feature.getRenderStyle());
					if (markerStyle.getBitmap() != selectedFeatureBitmap) {

						// Replaces the bitmap
						MarkerStyle newMarkerStyle = markerStyle.clone();
						newMarkerStyle.setBitmap(selectedFeatureBitmap);
						feature.setSelectedRenderStyle(newMarkerStyle);

					}
				}
			}

		}

		// Add new feature
		if (toBeAdded) {
			layer.addFeature(feature);
		}

		// Add Attributes to the current feature as defined by the properties
		if (featureAttributes != null) {
			if (getOverrideFeatureAttributes() == true) {

				// The attribute count is read once before the loop.
				for (int i = 0, AttrCount = featureAttributes.getSize(); i < AttrCount; i++) {

					feature.setAttribute(featureAttributes.getElement(i).getName(), featureAttributes.getElement(i).getValue());

				}

			}
		}

	}

	/**
	 * Get the coordinates of last feature added.
	 * 
	 * @return The coordinates of last drawn feature or null.
	 */
	public Coordinates getFeatureCoordinates() {

		if (layer != null) {
			// On an empty layer the index is -1, which fails the range check, so null is returned.
			return getFeatureCoordinates(layer.getNumFeatures() - 1);
		}

		return null;

	}

	/**
	 * Get the latitude and longitude of last feature added.
	 * 
	 * @return The position of last drawn feature or null.
	 */
	public LatLng getFeatureLatLng() {

		if (layer != null) {
			return getFeatureLatLng(layer.getNumFeatures() - 1);
		}

		return null;

	}

	/**
	 * Get the coordinates of the specified feature.
	 * 
	 * @param featureIndex
	 *            The index of the feature if more than one.
	 * @return The coordinates of the specified drawn feature or null.
	 */
	public Coordinates getFeatureCoordinates(int featureIndex) {

		if (layer != null && map != null) {

			// Verify input index
			if (featureIndex >= 0 && featureIndex < layer.getNumFeatures()) {

				// Get the feature to be translated
				Feature feature = layer.getFeature(featureIndex);
				// For a point, the min X and Y of its bounds are its own coordinates. They are
				// returned in the map projection, not necessarily WGS84.
				if (feature.getGeometry() instanceof com.sylerio.gsl_map_lib.geometry.Point) {

					// Extracts location from feature
					return new Coordinates(feature.getGeometry().getBounds().getMinX(), feature.getGeometry().getBounds().getMinY(), map
							.getProjection());

				}

			}

		}

		// No point feature found
		return null;

	}

	/**
	 * Get the latitude and longitude of the specified feature.
	 * 
	 * @param featureIndex
	 *            The index of the feature if more than one.
	 * @return The position of the specified drawn feature or null.
	 */
	public LatLng getFeatureLatLng(int featureIndex) {

		if (layer != null && map != null) {

			// Verify input index
			if (featureIndex >= 0 && featureIndex < layer.getNumFeatures()) {

				// Get the feature to be translated
				Feature feature = layer.getFeature(featureIndex);
				if (feature.getGeometry() instanceof com.sylerio.gsl_map_lib.geometry.Point) {

					// Extracts position from feature
					return feature.getGeometry().getPosition();

				}

			}

		}

		// No point feature found
		return null;

	}

	/**
	 * Get the custom attributes that will be added to the feature.
	 * 
	 * @return A list with (name,value) pairs.
	 */
	public NameValueList getFeatureAttributes() {
		return featureAttributes;
	}

	/**
	 * Get the default style that will be used to previze the feature to be drawn.
	 * 
	 * @return The render style that may be used for the drawing.
	 */
	public RenderStyle getFeatureDefaultStyle() {
		return featureDefaultStyle;
	}

	/**
	 * Get the default style that will be used to previze the feature text to be drawn.
	 * 
	 * @return The paint style that may be used for the drawing.
	 */
	public Paint getFeatureLabelDefaultStyle() {
		return featureLabelDefaultStyle;
	}

	/**
	 * Get the vector layer that will be used to add features.
	 * 
	 * @return The reference to the layer currently used or null.
	 */
	public Vector getLayer() {
		return layer;
	}

	/**
	 * Get a Boolean value indicating if the optional default user attributes must override existing feature attributes.
	 * 
	 * @return A Boolean value.
	 */
	public boolean getOverrideFeatureAttributes() {
		return overrideFeatureAttributes;
	}

	/**
	 * Get a Boolean value indicating if the default style (bitmap and selected bitmap) must override the existing feature style.
	 * 
	 * @return A Boolean value.
	 */
	public boolean getOverrideFeatureStyle() {
		return overrideFeatureStyle;
	}

	/**
	 * Get the single feature mode.
	 * 
	 * @return Indicates if features created using the control must replace the first feature in the layer or be
	 *         appended to the layer.
	 */
	public boolean getSingleFeatureMode() {
		return singleFeatureMode;
	}

	/**
	 * Indicates if a tap on a feature event must be ignored or not
	 * 
	 * @return True if the controls ignores taps on any type of feature
	 */
	public boolean ignoreFeatureTaps() {
		return ignoreFeatureTaps;
	}

	/**
	 * Set a default bitmap to be used to represent the drawn features.
	 * 
	 * @param resId
	 *            The resource identifier of the drawable.
	 */
	public void setFeatureBitmapResource(int resId) {

		this.featureBitmapResource = resId;

		// Without a map there is no context to decode with, so only the resource id is stored.
		// setMap decodes it later.
		if (map != null) {

			// Clear existing bitmap
			if (this.featureBitmap != null && !isBitmapInUse(this.featureBitmap)) {
				// The previous bitmap is recycled, unless a drawn feature still uses it, before a new one is decoded over it.
				this.featureBitmap.recycle();
			}

			// Set the new bitmap
			this.featureBitmap = BitmapFactory.decodeResource(map.getContext().getResources(), resId);

		}

	}

	/**
	 * Indicates if a feature of the layer still draws with the given bitmap.
	 */
	private boolean isBitmapInUse(Bitmap bitmap) {
		if (layer != null) {
			for (int i = 0; i < layer.getNumFeatures(); i++) {
				Feature feature = layer.getFeature(i);
				if (feature.getRenderStyle() instanceof MarkerStyle && ((MarkerStyle) feature.getRenderStyle()).getBitmap() == bitmap) {
					return true;
				}
				if (feature.getSelectedRenderStyle() instanceof MarkerStyle && ((MarkerStyle) feature.getSelectedRenderStyle()).getBitmap() == bitmap) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Overrides the default map setter to initialize control defaults.
	 */
	@Override
	public void setMap(Map map) {
		// Set the map
		super.setMap(map);

		// Initialize default properties
		featureDefaultStyle = new MarkerStyle();

		// Create bitmaps (if resources was set previously)
		if (featureBitmapResource != null && featureBitmap == null) {
			// Decodes only if no bitmap exists yet, so setting the map again does not reload it.
			// featureDefaultStyle is still replaced by a new MarkerStyle on every call.
			setFeatureBitmapResource(featureBitmapResource);
		}

	}

}
