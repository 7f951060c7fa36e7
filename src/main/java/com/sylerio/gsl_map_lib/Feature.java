/*
 * Wraps one geometry, with its attributes and styles, and mirrors it onto a Google Map as a
 * graphic: a circle or marker for a point, a polyline for a curve, a polygon for a polygon.
 * addToMap builds the graphic from the normal or selected style and registers a "mapclicked"
 * listener. removeFromMap undoes both and tells the layer which graphic kind went away. select and
 * unselect swap styles and show or hide the map tip, while setGeometry, selectStyle and
 * setVisibility change the live graphic in place or by removing and re-adding it. Most of these
 * calls reach the map through the owning Vector layer, so a layer must be set before a graphic is
 * added.
 */
package com.sylerio.gsl_map_lib;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;

import com.sylerio.gsl_map_lib.geometry.Curve;
import com.sylerio.gsl_map_lib.geometry.Point;
import com.sylerio.gsl_map_lib.layer.Vector;
import com.sylerio.gsl_map_lib.renderstyle.CircleStyle;
import com.sylerio.gsl_map_lib.renderstyle.MarkerStyle;
import com.sylerio.gsl_map_lib.renderstyle.PolyLineStyle;
import com.sylerio.gsl_map_lib.renderstyle.PolygonStyle;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.maps.android.PolyUtil;
import com.google.maps.android.SphericalUtil;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class Feature {
	protected NameValueList attributes;
	protected String featureId;
	protected String label;

	/**
	 * renderStyle is used while not selected and selectedRenderStyle while selected; both are also
	 * entries in renderStyles.
	 */
	protected RenderStyle renderStyle, selectedRenderStyle;

	protected Geometry geometry;

	protected MapTip mapTip;
	/**
	 * Cached map tip anchor, filled lazily from the geometry's bounds center, or set to the touch
	 * point for polylines and polygons.
	 */
	protected LatLng mapTipLocationAnchor;
	/**
	 * Raw class of a custom MapTip; setMapTipContent instantiates it by reflection with (Feature,
	 * View) arguments.
	 */
	Class mapTipClass = null;

	/**
	 * One list holds every style added through setRenderStyle and setSelectedRenderStyle;
	 * styleIndex and selectedStyleIndex both index into it.
	 */
	protected List renderStyles;

	/**
	 * Live map graphics; each addToMap call fills one of them, depending on geometry and style,
	 * and removeFromMap nulls them again.
	 */
	protected Marker marker;
	protected Circle circle;
	protected Polyline polyline;
	protected Polygon polygon;

	protected boolean selectable = false;
	protected boolean visible = true;
	protected Vector layer = null;
	protected boolean touchable = true;
	protected boolean draggable = false;
	protected boolean selected = false;
	protected boolean navigable = false;
	protected boolean hideMapTipOnMapClick = true;
	protected boolean centerOnClick = false;
	protected float zIndex = 0;

	protected ActionListener mapClickListener;

	/**
	 * Keeps addToMap from registering mapClickListener a second time when it runs again, for
	 * example after a style change re-renders the feature.
	 */
	protected boolean mapClickListenerRegistered = false;

	/**
	 * -1 means no style has been chosen yet, so a first selectStyle(0) is not skipped by the
	 * equality check.
	 */
	protected int styleIndex = -1;
	protected int selectedStyleIndex = -1;

	/**
	 * Enables map click listeners only for the graphic kinds this feature currently has.
	 */
	protected void enableClickListeners(Map map) {
		if (marker != null)
			map.enableMarkerClickListener();

		if (circle != null)
			map.enableCircleClickListener();

		if (polygon != null)
			map.enablePolygonClickListener();

		if (polyline != null)
			map.enablePolylineClickListener();
	}

	/**
	 * Hit test in the order polygon, polyline, circle, marker. A polygon tests containment and a
	 * polyline tests closeness to its path within the map's polyline tolerance. A circle compares
	 * the spherical distance in meters to its radius, and a marker compares that distance to the
	 * same tolerance. Example: with a circle of radius 100, a touch 80 m from the center returns
	 * true. With no graphic the result is false. The polyline and marker branches need a layer
	 * with a map.
	 */
	protected boolean containsLocation(LatLng latLng) {
		if (polygon != null) {
			return PolyUtil.containsLocation(latLng, polygon.getPoints(),
					polygon.isGeodesic());
		} else if (polyline != null) {
			return PolyUtil.isLocationOnPath(latLng, polyline.getPoints(),
					polyline.isGeodesic(), getLayer().getMap()
							.getPolyLineTolerance());

		} else if (circle != null) {
			if (SphericalUtil.computeDistanceBetween(latLng,
					circle.getCenter()) <= circle.getRadius()) {
				return true;
			} else {
				return false;
			}
		} else if (marker != null) {
			if (SphericalUtil.computeDistanceBetween(latLng,
					marker.getPosition()) <= getLayer().getMap()
					.getPolyLineTolerance()) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	protected void createMapTip(View content) {
		mapTip = new MapTip(this, content);
	}

	/**
	 * Hides an open map tip on a "mapclicked" event when hideMapTipOnMapClick is set; the listener
	 * returns false in every case.
	 */
	protected ActionListener createMapClickListener() {
		return new ActionListener() {
			@Override
			public boolean actionPerformed(Event event) { // event=map clicked
				if (event.getType().compareTo("mapclicked") == 0) {
					if (isMapTipShown() && hideMapTipOnMapClick()) {
						hideMaptip();
					}
				}
				return false;
			}
		};
	}

	Circle getCircle() {
		return circle;
	}

	public Feature(Geometry geometry) {
		// I create always a name anyway
		String id = "feature_" + com.sylerio.gsl_map_lib.Map.defaultWidth++;
		setId(id);
		setGeometry(geometry);
	}

	/**
	 * No id is assigned here, so getId returns null until setId is called.
	 */
	public Feature(Geometry geometry, NameValueList attributes) {
		setGeometry(geometry);
		this.attributes = attributes;
	}

	protected Activity getMapActivity() {
		// Null when there is no layer or map, or when the map is being destroyed; callers then run
		// their updates directly or skip them.
		return getLayer() != null && getLayer().getMap() != null
				&& !getLayer().getMap().isDestroyingMap() ? getLayer().getMap()
				.getActivity() : null;
	}

	protected float getTopZIndex() {
		// One above the highest z-index the layer has recorded, so a layer maximum of 5 gives 6;
		// used to lift the graphic while its map tip is open.
		return getLayer().getMaxZIndex() + 1;
	}

	protected void touch() {
		touchAt(null);
	}

	/**
	 * Does nothing when the feature is not touchable. For polylines and polygons a given location
	 * becomes the map tip anchor, so the tip opens where the touch happened rather than at the
	 * bounds center. The layer is notified first and then "featureclicked" fires; any exception,
	 * such as one from a missing layer, is printed and swallowed.
	 */
	protected void touchAt(LatLng location) {
		if (getTouchable()) {
			try {
				if (location != null && (polygon != null || polyline != null)) {
					setMapTipLocationAnchor(location);
				}

				getLayer().onFeatureTouched(this);
				getLayer().getMap()
						.getEvents()
						.trigger(new Event("featureclicked", this));

			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Expects marker to be set; a failure is printed instead of thrown.
	 */
	protected void updateDraggable() {
		try {
			marker.setDraggable(draggable);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	public Feature(String featureId, Geometry geometry) {
		setId(featureId);
		setGeometry(geometry);
	}

	public Feature(String featureId, Geometry geometry, NameValueList attributes) {
		setId(featureId);
		setGeometry(geometry);
		this.attributes = attributes;
	}

	public void addRenderStyle(RenderStyle style) {
		// Creates the list on first use; a style added twice appears twice.
		if (renderStyles == null)
			renderStyles = new ArrayList();

		renderStyles.add(style);
	}

	/**
	 * A null map is ignored. The click listener is registered before the GoogleMap check, so it is
	 * registered even while the GoogleMap is not ready, and the flag keeps it to one registration.
	 * Without a geometry no graphic is built. Each branch takes options from the selected style
	 * when selected and otherwise from the normal style. It then forces visibility and z-index
	 * from this feature and reports the new z-index and graphic kind to the layer, which must be
	 * set.
	 */
	public void addToMap(com.sylerio.gsl_map_lib.Map map) {
		if (map == null) {
			return;
		}
		
		if (mapClickListener == null) {
			mapClickListener = createMapClickListener();
		}
		if (!mapClickListenerRegistered) {
			map.getEvents().register(
					mapClickListener,
					"mapclicked");
			mapClickListenerRegistered = true;
		}

		if (map.getGoogleMap() == null) {
			return;
		}

		if (getGeometry() != null) {
			if (getGeometry() instanceof Point) {
				// A point becomes a circle only when the normal style is a CircleStyle; any other
				// style, or none, gives a marker.
				if (getRenderStyle() instanceof CircleStyle) {
					CircleStyle style = selected ? (CircleStyle) getSelectedRenderStyle()
							: (CircleStyle) getRenderStyle();
					CircleOptions options = style.getCircleOptions();
					options.visible(visible);
					// LatLng takes latitude first, so the point's Y is the latitude and X the
					// longitude; a point with x=2.17 and y=41.38 is placed at LatLng(41.38, 2.17).
					options.center(new LatLng(((Point) getGeometry()).getY(),
							((Point) getGeometry()).getX()));
					options.zIndex(zIndex);

					circle = map.getGoogleMap().addCircle(options);
					// Re-applies touchability so the new graphic gets this feature as its tag and
					// the map enables the matching click listeners.
					setTouchable(touchable);
					getLayer().updateZIndexRange(circle.getZIndex());
					getLayer().addCircleFeature();
					
				} else {
					MarkerOptions options = getRenderStyle() instanceof MarkerStyle ? (selected ? ((MarkerStyle) getSelectedRenderStyle())
							.getMarkerOptions() : ((MarkerStyle) getRenderStyle())
							.getMarkerOptions())
							: new MarkerOptions();
					options.visible(visible);
					options.position(new LatLng(((Point) getGeometry()).getY(),
							((Point) getGeometry()).getX()));
					options.zIndex(zIndex);

					marker = map.getGoogleMap().addMarker(options);
					// Calling setVisibility again also pushes the flag to the marker on the UI
					// thread.
					setVisibility(getVisibility());
					setTouchable(touchable);
					setDraggable(draggable);
					getLayer().updateZIndexRange(marker.getZIndex());
					getLayer().addMarkerFeature();
				}

			} else if (getGeometry() instanceof Curve) {
				PolylineOptions options = getRenderStyle() instanceof PolyLineStyle ? (selected ? (PolyLineStyle) getSelectedRenderStyle()
						: (PolyLineStyle) getRenderStyle())
						.getPolyLineOptions() : new PolylineOptions();

				options.visible(visible);
				options.addAll(getGeometry().getPoints());
				options.zIndex(zIndex);

				polyline = map.getGoogleMap().addPolyline(options);
				setVisibility(getVisibility());
				setTouchable(touchable);
				getLayer().updateZIndexRange(polyline.getZIndex());
				getLayer().addPolyLineFeature();

				PolyLineStyle style = selected ? (PolyLineStyle) getSelectedRenderStyle()
						: (PolyLineStyle) getRenderStyle();

				// A style with a dash pattern is applied again to the new polyline, using the
				// map's activity.
				if (style != null && style.getPattern() != null) {

					style.applyStyle(polyline, map.getActivity());
				}

			} else if (getGeometry() instanceof com.sylerio.gsl_map_lib.geometry.Polygon) {
				PolygonOptions options = getRenderStyle() instanceof PolygonStyle ? (selected ? (PolygonStyle) getSelectedRenderStyle()
						: (PolygonStyle) getRenderStyle())
						.getPolygonOptions() : new PolygonOptions();

				options.visible(visible);
				options.addAll(getGeometry().getPoints());

				List<List<LatLng>> holePoints = ((com.sylerio.gsl_map_lib.geometry.Polygon) getGeometry())
						.getHolePoints();
				// Null or empty holes are skipped.
				if (holePoints != null && !holePoints.isEmpty()) {

					for (List<LatLng> hole : holePoints) {
						if (hole != null && !hole.isEmpty()) {
							options.addHole(hole);
						}
					}
				}

				options.zIndex(zIndex);

				polygon = map.getGoogleMap().addPolygon(options);
				setVisibility(getVisibility());
				setTouchable(touchable);
				getLayer().updateZIndexRange(polygon.getZIndex());
				getLayer().addPolygonFeature();

				PolygonStyle style = selected ? (PolygonStyle) getSelectedRenderStyle()
						: (PolygonStyle) getRenderStyle();

				if (style != null && style.getStrokePattern() != null) {

					style.applyStyle(polygon, map.getActivity());
				}
			}
		}
	}

	/**
	 * A null style does nothing. The style goes to the first existing graphic in the order marker,
	 * circle, polyline, polygon; if its type does not match that graphic, a new default style of
	 * the matching type is applied instead. The activity passed on is null when the map is gone.
	 */
	public void applyStyle(RenderStyle style) {
		// assign style(s) according to the type of geometries

		Activity a = getMapActivity();

		if (style != null) {
			if (marker != null) {
				if (style instanceof MarkerStyle) {
					((MarkerStyle) style).applyStyle(marker, a);
				} else {
					MarkerStyle markerStyle = new MarkerStyle();
					markerStyle.applyStyle(marker, a);
				}
			} else if (circle != null) {
				if (style instanceof CircleStyle) {
					((CircleStyle) style).applyStyle(circle, a);
				} else {
					CircleStyle circleStyle = new CircleStyle();
					circleStyle.applyStyle(circle, a);
				}
			} else if (polyline != null) {
				if (style instanceof PolyLineStyle) {
					((PolyLineStyle) style).applyStyle(polyline, a);
				} else {
					PolyLineStyle polyLineStyle = new PolyLineStyle();
					polyLineStyle.applyStyle(polyline, a);
				}
			} else if (polygon != null) {
				if (style instanceof PolygonStyle) {
					((PolygonStyle) style).applyStyle(polygon, a);
				} else {
					PolygonStyle polygonStyle = new PolygonStyle();
					polygonStyle.applyStyle(polygon, a);
				}
			}
		}
	}

	/**
	 * Only drops references and empties the attribute and style collections; taking graphics off
	 * the map and unregistering the listener are the work of removeFromMap.
	 */
	public void destroy() {
		featureId = null;
		layer = null;
		marker = null;
		circle = null;
		polyline = null;
		polygon = null;
		geometry = null;
		label = null;
		
		if (mapTip != null) {
			destroyMapTip();
		}
		
		mapTipLocationAnchor = null;
		mapClickListener = null;
		
		if (renderStyles != null) {
			renderStyles.clear();
			renderStyles = null;
		}
		
		renderStyle = null;
		selectedRenderStyle = null;
		
		if (attributes != null) {
			attributes.clear();
			attributes = null;
		}
		
	}
	
	public void destroyMapTip() {
		if (mapTip != null) {
			mapTip.destroy();
			mapTip = null;
		}
	}

	public void removeFromMap() {
		removeFromMap(true);
	}

	/**
	 * Needs a layer with a map when the listener is registered or a graphic exists. Each graphic's
	 * tag is set to false before removal, so the tag no longer points at this feature, and the
	 * layer gets the remove call for that kind. Passing false keeps the map tip content, as
	 * setGeometry does while it re-adds the graphic.
	 */
	public void removeFromMap(boolean removeMapTip) {
		if (mapClickListener != null && mapClickListenerRegistered) {
			this.getLayer()
					.getMap()
					.getEvents()
					.unregister(mapClickListener,
							"mapclicked");
			mapClickListenerRegistered = false;
		}

		if (marker != null) {
			marker.setTag(false);
			marker.remove();
			marker = null;

			getLayer().removeMarkerFeature();
		}

		if (circle != null) {
			circle.setTag(false);
			circle.remove();
			circle = null;
			getLayer().removeCircleFeature();
		}

		if (polyline != null) {
			polyline.setTag(false);
			polyline.remove();
			polyline = null;
			getLayer().removePolyLineFeature();
		}

		if (polygon != null) {
			polygon.setTag(false);
			polygon.remove();
			polygon = null;
			getLayer().removePolygonFeature();
		}
		if (removeMapTip) {
			if (getMapTip() != null) {
				getMapTip().reset(); // remove content
			}
		}
	}

	public void select() {
		select(true);
	}

	/**
	 * The tip is shown before the flag changes. The selected style is then applied to the live
	 * graphic, and "featureselected" fires only when launchEvent is true, which needs a layer with
	 * a map.
	 */
	public void select(boolean launchEvent) {
		showMaptip();

		selected = true;
		applyStyle(getSelectedRenderStyle());

		if (launchEvent) {
			getLayer()
					.getMap()
					.getEvents()
					.trigger(new Event("featureselected", this));
		}

	}

	public void setLabel(String label) {
		setLabel(label, true);
	}

	public void setLabel(String label, boolean show) {
		this.label = label;
		showLabel(show);
	}

	public void unselect() {
		unselect(true);
	}

	/**
	 * When not selected it only clears the flag, so no tip, style or event work is repeated.
	 */
	public void unselect(boolean launchEvent) {
		if (selected) {
			hideMaptip();
			applyStyle(getRenderStyle());
			if (launchEvent) {
				getLayer()
						.getMap()
						.getEvents()
						.trigger(new Event("featureunselected",
								this));
			}
		}
		selected = false;
	}

	public NameValueList getAttributeList() {
		return attributes;
	}

	public Object getAttributeValue(String name) {
		return attributes != null ? attributes.getValue(name) : null;
	}

	public boolean getCenterOnClick() {
		return centerOnClick;
	}

	public boolean getDraggable() {
		return draggable;
	}

	public Geometry getGeometry() {
		return geometry;
	}

	public String getId() {
		return featureId;
	}

	public Vector getLayer() {
		return layer;
	}

	public MapTip getMapTip() {
		return mapTip;
	}

	public View getMapTipContent() {
		return mapTip != null ? mapTip.getView() : null;
	}

	/**
	 * Computed once from the geometry's bounds center and cached; a later geometry change does not
	 * reset it, only setMapTipLocationAnchor does.
	 */
	public LatLng getMapTipLocationAnchor() {
		if (mapTipLocationAnchor == null) {
			mapTipLocationAnchor = getGeometry().getBounds().getCenterLatLng();
		}

		return mapTipLocationAnchor;
	}

	public Marker getMarker() {
		return marker;
	}

	public MarkerStyle getMarkerStyle() {
		return renderStyle instanceof MarkerStyle ? (MarkerStyle) renderStyle : null;
	}

	public boolean getNavigable() {
		return navigable;
	}

	/**
	 * Screen pixel of the marker from the map projection; null when the feature has no marker.
	 */
	public android.graphics.Point getPointScreenLocation() {
		return ((getMarker() != null) ?

		(getLayer().getMap().getGoogleMapProjection()
				.toScreenLocation(getMarker().getPosition()))

				: null);
	}

	public RenderStyle getRenderStyle() {
		return renderStyle;
	}

	public int getRenderStylesNumber() {
		return renderStyles != null ? renderStyles.size() : 0;
	}

	public boolean getSelectable() {
		return selectable;
	}

	public MarkerStyle getSelectedMarkerStyle() {
		return selectedRenderStyle instanceof MarkerStyle ? (MarkerStyle) selectedRenderStyle : null;
	}

	public RenderStyle getSelectedRenderStyle() {
		return selectedRenderStyle;
	}

	public boolean getTouchable() {
		return touchable;
	}

	public boolean getVisibility() {
		return visible;
	}

	public float getZIndex() {
		return zIndex;
	}

	public boolean hideMapTipOnMapClick() {
		return hideMapTipOnMapClick;
	}

	/**
	 * Hides the tip by removing its marker; does nothing when there is no tip or it is already
	 * hidden.
	 */
	public void hideMaptip() {
		if (mapTip != null && mapTip.isTipShown()) {
			mapTip.removeMarker();
		}
	}

	public boolean isMapTipShown() {
		return mapTip != null ? mapTip.isTipShown() : false;
	}

	public boolean isSelected() {
		return selected;
	}

	/**
	 * Puts the graphic back at the feature's own z-index, undoing the lift that showMaptip
	 * applied.
	 */
	public void onMapTipClosed() {
		if (mapTip != null) {
			mapTip.reset();
		}

		setGraphicZIndex(zIndex);
	}

	/**
	 * The index is stored even when out of range, so a later call with the same index is skipped.
	 * For a valid index the graphic is removed and re-added with the new style only while not
	 * selected, because a selected feature shows its selected style. Otherwise only the field
	 * changes, and the style is used at the next render. renderStyles must already exist.
	 */
	public void selectStyle(int styleIndex) {
		if (this.styleIndex != styleIndex) {

			this.styleIndex = styleIndex;

			if (styleIndex >= 0 && styleIndex < renderStyles.size()) {
				RenderStyle style = (RenderStyle) renderStyles.get(styleIndex);

				Map map = getLayer() != null ? getLayer().getMap() : null;

				if (map != null && !selected) {
					// unrender the older
					removeFromMap();
				}

				this.renderStyle = style;

				if (map != null && !selected) {
					// rerender
					addToMap(map);
				}
			}
		}
	}

	/**
	 * Mirror of selectStyle for the selected style: the graphic is re-rendered only while the
	 * feature is selected.
	 */
	public void selectStyleWhenSelected(int styleIndex) {
		if (selectedStyleIndex != styleIndex) {
			selectedStyleIndex = styleIndex;

			if (styleIndex >= 0 && styleIndex < renderStyles.size()) {
				RenderStyle style = (RenderStyle) renderStyles.get(styleIndex);

				Map map = getLayer() != null ? getLayer().getMap() : null;

				if (map != null && selected) {
					// unrender the older
					removeFromMap();
				}

				this.selectedRenderStyle = style;

				if (map != null && selected) {
					// rerender
					addToMap(map);
				}
			}
		}
	}

	/**
	 * Creates the attribute list on first use.
	 */
	public void setAttribute(String name, Object value) {

		if (attributes == null) {
			attributes = new NameValueList();
		}

		attributes.addValue(name, value);
	}

	public void setCenterOnClick(boolean centerOnClick) {
		this.centerOnClick = centerOnClick;
	}

	/**
	 * With a marker, the update runs on the UI thread when an activity is available and directly
	 * otherwise; without a marker only the flag is stored.
	 */
	public void setDraggable(Boolean draggable) {
		this.draggable = draggable;

		if (marker != null) {
			if (getMapActivity() != null) {
				getMapActivity().runOnUiThread(new Runnable() {
					public void run() {
						updateDraggable();
					}
				});
			} else {
				updateDraggable();
			}
		}
	}

	/**
	 * When the new geometry matches the current graphic kind, that graphic is moved in place.
	 * Otherwise the graphic is removed, keeping the map tip, and rebuilt, and the z-index saved
	 * before removal is applied again. With no graphic at all a rebuild is attempted, which needs
	 * a layer; constructors run before setLayer, so they build nothing. An open tip follows the
	 * new position.
	 */
	public void setGeometry(Geometry geometry) {
		this.geometry = geometry;

		float zIndex = this.zIndex;
		boolean reAdd = false;

		if (marker != null) {
			if (geometry instanceof Point) {
				marker.setPosition(((Point) geometry).getPosition());
			} else {
				removeFromMap(false);
				reAdd = true;
			}
		} else {
			if (circle != null) {
				if (geometry instanceof Point) {
					circle.setCenter(((Point) geometry).getPosition());
				} else {
					removeFromMap(false);
					reAdd = true;
				}
			} else if (polyline != null) {
				if (geometry instanceof Curve) {
					polyline.setPoints(geometry.getPoints());
				} else {
					removeFromMap(false);
					reAdd = true;
				}
			} else if (polygon != null) {
				if (geometry instanceof com.sylerio.gsl_map_lib.geometry.Polygon) {
					polygon.setPoints(geometry.getPoints());
				} else {
					removeFromMap(false);
					reAdd = true;
				}
			} else {
				reAdd = true;
			}
		}

		if (getLayer() != null && reAdd) {
			addToMap(getLayer().getMap());
			setZIndex(zIndex);
		}

		if (isMapTipShown()) {
			getMapTip().updateMarkerPosition();
		}
	}

	/**
	 * Changes only the first existing graphic in the order marker, circle, polyline, polygon. The
	 * stored zIndex field is left as it is, which lets showMaptip lift the graphic for a while.
	 */
	public void setGraphicZIndex(float zIndex) {
		if (marker != null) {
			marker.setZIndex(zIndex);
		} else {
			if (circle != null) {
				circle.setZIndex(zIndex);
			} else {
				if (polyline != null) {
					polyline.setZIndex(zIndex);
				} else {
					if (polygon != null) {
						polygon.setZIndex(zIndex);
					}
				}
			}
		}
	}

	public void setId(String id) {
		this.featureId = id;
	}

	public void setLayer(Vector layer) {
		this.layer = layer;
	}

	/**
	 * Takes a Class despite the name; it is used only when setMapTipContent first builds a tip.
	 */
	public void setMapTipClassName(Class<?> mapTipClassName) {
		this.mapTipClass = mapTipClassName;
	}

	/**
	 * The first call builds the tip and later calls only swap its view. A custom class needs a
	 * (Feature, View) constructor, which is made accessible even when not public. If that
	 * constructor is missing, throws, or yields something other than a MapTip, the default MapTip
	 * is built instead.
	 */
	public void setMapTipContent(View content) {
		if (mapTip == null) {
			if (mapTipClass != null) {
				try {
					@SuppressWarnings("unchecked")
					Constructor<?> c = mapTipClass.getDeclaredConstructor(Feature.class, View.class);
					c.setAccessible(true);
					Object mapTipObj = null;

					mapTipObj = c.newInstance(this, content);

					if (mapTipObj instanceof MapTip)
						mapTip = (MapTip) mapTipObj;
				} catch (NoSuchMethodException | IllegalAccessException
						| InstantiationException | InvocationTargetException e) {
					e.printStackTrace();
				}
			}

			if (mapTip == null) {
				createMapTip(content);
			}
		} else {
			mapTip.setView(content);
		}
	}

	public void setMapTipLocationAnchor(LatLng location) {
		this.mapTipLocationAnchor = location;
	}

	public void setMarkerIcon(Bitmap icon) {
		if (marker != null) {
			// Has no effect unless the feature is drawn as a marker.
			marker.setIcon(BitmapDescriptorFactory.fromBitmap(icon));
		}
	}

	public void setNavigable(boolean value) {
		navigable = value;
	}

	/**
	 * A null style is ignored. The style is appended to renderStyles and chosen by its new index;
	 * with two styles already present it becomes index 2.
	 */
	public void setRenderStyle(RenderStyle style) {
		if (style != null) {
			addRenderStyle(style);
			selectStyle(renderStyles.size() - 1);
		}
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * Uses the same list as setRenderStyle, so normal and selected styles share one index space.
	 */
	public void setSelectedRenderStyle(RenderStyle style) {
		if (style != null) {
			addRenderStyle(style);
			selectStyleWhenSelected(renderStyles.size() - 1);
		}
	}

	/**
	 * @param touchable
	 *            sets if the feature is interactive->click events (Click the
	 *            feature->touched, the feature is going to fire click events)
	 */
	public void setTouchable(boolean touchable) {
		// Click listeners are enabled only when touch is turned on; turning it off only clears
		// tags and circle clickability.
		if (touchable && getLayer() != null && getLayer().getMap() != null) {
			enableClickListeners(getLayer().getMap());
		}

		this.touchable = touchable;

		if (marker != null) {
			marker.setTag(touchable ? this : null);
		}

		if (circle != null) {
			circle.setClickable(touchable);
			circle.setTag(touchable ? this : null);
		}

		// Polygons and polylines are kept non-clickable but still get this feature as their tag
		// while touchable.
		if (polygon != null) {
			polygon.setClickable(false); // JUST MARKERS AND CIRCLES HAVE
											// SEPARATED CLICK EVENT...
			polygon.setTag(touchable ? this : null);
		}

		if (polyline != null) {
			polyline.setClickable(false); // JUST MARKERS AND CIRCLES HAVE
											// SEPARATED CLICK EVENT...
			polyline.setTag(touchable ? this : null);
		}

	}

	/**
	 * The flag is stored at once, but graphics are updated on the UI thread only when an activity
	 * is available; otherwise addToMap uses the flag in the options it builds. Hiding the feature
	 * also closes an open map tip.
	 */
	public void setVisibility(boolean visible) {
		this.visible = visible;
		Activity a = getMapActivity();
		if (a != null) {
			a.runOnUiThread(new Runnable() {
				public void run() {
					// read the current visibility when the task runs
					if (marker != null) {
						marker.setVisible(Feature.this.visible);
					}

					if (circle != null) {
						circle.setVisible(Feature.this.visible);
					}

					if (polyline != null) {
						polyline.setVisible(Feature.this.visible);
					}

					if (polygon != null) {
						polygon.setVisible(Feature.this.visible);
					}
				}
			});
		}

		if (!visible && getMapTip() != null && getMapTip().isTipShown()) {
			hideMaptip();
		}
	}

	public void setZIndex(float zIndex) {
		this.zIndex = zIndex;

		setGraphicZIndex(zIndex);
	}

	/**
	 * The label appears as the marker's snippet, and only for markers; passing false, or having a
	 * null label, clears it.
	 */
	public void showLabel(boolean show) {
		if (marker != null) {
			marker.setSnippet(show && label != null ? label : null);
		}
	}

	/**
	 * The tip is shown only when there is no layer or the layer allows tips, and the tip exists
	 * and is hidden. The graphic is first lifted one above the layer's top z-index so it stays on
	 * top while the tip is open, and onMapTipClosed restores it.
	 */
	public void showMaptip() {
		if (getLayer() == null || getLayer().getShowMaptipEnabled()) {
			if (mapTip != null && !mapTip.isTipShown()) {
				setGraphicZIndex(getTopZIndex());
				mapTip.showTip();
			}
		}
	}

}
