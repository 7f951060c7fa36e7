/*
 * Puts one marker feature on a named vector layer of the map, reusing the layer if the map already
 * has it or creating it, with an optional selection strategy, otherwise. initialize builds the
 * feature, sets its icon through the facade's scaled bitmaps and optionally attaches a clickable
 * maptip view. Moving and reading the point only work while the marker is visible.
 */
package com.sylerio.caminossobrarbe.mapviewer;

import android.content.Context;
import android.view.View;

import com.sylerio.caminossobrarbe.MapUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.gsl_map_lib.Feature;
import com.sylerio.gsl_map_lib.Layer;
import com.sylerio.gsl_map_lib.Map;
import com.sylerio.gsl_map_lib.geometry.Point;
import com.sylerio.gsl_map_lib.layer.Vector;
import com.sylerio.gsl_map_lib.renderstyle.MarkerStyle;
import com.sylerio.gsl_map_lib.strategy.SelectExcludingFeatures;

public class PointLocation {

	Map map;
	Vector layer;
	Feature feature;
	Context context;
	Facade facade;
	SelectExcludingFeatures selectStrategy;
	String layerName;
	/**
	 * Starts at 0, so the first updateMarkerIcon call with any other resource id applies the icon.
	 */
	int markerIconResource;
	int iconSize;

	public PointLocation(Context context, Facade facade, String layerName, int icon, Integer layout, View.OnClickListener maptipOnClickListener) {
		this(context, facade, layerName, icon, layout, null, maptipOnClickListener, null);
	}

	public PointLocation(Context context, Facade facade, String layerName, int icon,
			Integer layout, Integer markerSize, View.OnClickListener maptipOnClickListeners) {
		this(context, facade, layerName, icon, layout, markerSize, maptipOnClickListeners, null);
	}

	public PointLocation(Context context, Facade facade, String layerName, int icon,
			Integer layout, Integer markerSize, View.OnClickListener maptipOnClickListeners, SelectExcludingFeatures strategy) {
		this.selectStrategy = strategy;
		initialize(context, facade, layerName, icon, layout, markerSize, maptipOnClickListeners);
	}

	protected void initialize(Context context, Facade facade, String layerName, int icon,
			Integer layout, Integer markerSize, View.OnClickListener maptipOnClickListeners){
		this.context = context;
		this.facade = facade;
		this.layerName = layerName;
		// Without a facade, map facade or map, setup stops early and no feature exists; only the
		// visibility and location methods check for that.
		if (facade == null) {return;}
		com.sylerio.gsl_map_lib.Facade mapFacade = facade.getMapFacade();
		if (mapFacade == null) {return;}
		// markerSize is an integer resource id, not a size; its dp value, or map_location_size
		// when null, is converted to pixels.
		this.iconSize = MapUtils.dpToPixels(context.getResources().getInteger((markerSize == null) ? R.integer.map_location_size : markerSize),context);
		this.map = mapFacade.getMap();
		if (map == null) {return;}
		Layer tmp_layer = this.map.getLayerByName(this.layerName);
		// An existing layer of that name is reused with its own strategies; the given strategy is
		// added only to a newly created layer.
		if (tmp_layer != null){ // layer exists
			this.layer = (Vector)tmp_layer;
		}else{ // layer doesn't exist
			this.layer = new Vector(this.layerName);
			this.map.addLayer(this.layer);
			if (this.selectStrategy != null){
				this.layer.addStrategy(this.selectStrategy);
			}
		}
		this.feature = new Feature(null);
		// Z-index 11, one above the user-location marker's 10; the marker is not selectable and
		// does not recentre on tap.
		this.feature.setZIndex(11);
		this.feature.setCenterOnClick(false);
		this.feature.setSelectable(false);
		this.layer.addFeature(feature);
		updateMarkerIcon(icon);
		if (layout != null) {
			setMaptipLayout(layout, maptipOnClickListeners);
		}
	}

	public boolean isVisible() {
		return (this.feature!=null && this.feature.getVisibility());
	}

	public void setLocation(double locationx, double locationy, String epsg){
		// Ignored while hidden, so a hidden marker keeps its old point.
		if (isVisible()) {
			this.feature.setGeometry(new Point(locationx,locationy,epsg));
		}
	}

	public void setVisible(boolean enabled) {
		if (this.feature!=null) {
			// Any open maptip is closed before visibility changes.
			this.feature.hideMaptip();
			this.feature.setVisibility(enabled);
		}
	}
	
	public void setGeoJsonAttribute(String value){
		this.feature.setAttribute(this.context.getString(R.string.constant_wmsclient_geoJSONStringType), value);
	}

	public void setMaptipLayout(int resource, View.OnClickListener onClickListener) {
		inflateMaptip(resource, new Integer[] {2,0,0,0}, new Boolean[] {null, null, null, null, true}, onClickListener);
	}

	public void inflateMaptip(int resource, Integer[] heights, Boolean[] isTotalSize,
			View.OnClickListener onClickListener) {
		this.feature.setTouchable(true);
		View mapTipContent = View.inflate(this.context, resource, null);
		if (onClickListener != null) {
			// A click listener can read the feature from the view's default tag; the view also
			// refers to itself under the maptip_clickable_view key.
			mapTipContent.setTag(this.feature);
			mapTipContent.setClickable(true);
			mapTipContent.setOnClickListener(onClickListener);
			mapTipContent.setTag(R.id.maptip_clickable_view, mapTipContent);
		}
		this.feature.setMapTipContent(mapTipContent);
	}

	public void updateMarkerIcon(int icon) {
		if (markerIconResource != icon) {
			markerIconResource = icon;
			// The first call creates the marker style; later calls only swap its bitmap, scaled to
			// iconSize.
			if(this.feature.getRenderStyle()==null) {
				MarkerStyle markerStyle = new MarkerStyle();
				markerStyle.setBitmap(this.facade.getScaledBitmap(icon,iconSize));
				this.feature.setRenderStyle(markerStyle);
			} else {
				this.feature.setMarkerIcon(this.facade.getScaledBitmap(icon,iconSize));
			}
		}
	}

	public Vector getLayer() {
		return this.layer;
	}

	public String getLayerName() {
		return this.layerName;
	}

	public Point getLocation() {
		// Null while hidden.
		if (isVisible()){
			return (Point)this.feature.getGeometry();
		}
		return null;
	}
}
