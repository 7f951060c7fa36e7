/*
 * Draws the user's position as one marker feature on the shared "userLocation" layer, creating
 * that layer on first use. Coordinates are set in EPSG:4326 and only while the marker is visible.
 * The icon bitmap comes from the facade, scaled from the configured dp size.
 */
package com.sylerio.caminossobrarbe.mapviewer;

import com.sylerio.caminossobrarbe.MapUtils;
import com.sylerio.caminossobrarbe.R;
import com.sylerio.caminossobrarbe.activity.BaseMapActivity;
import com.sylerio.gsl_map_lib.Feature;
import com.sylerio.gsl_map_lib.Layer;
import com.sylerio.gsl_map_lib.Map;
import com.sylerio.gsl_map_lib.geometry.Point;
import com.sylerio.gsl_map_lib.layer.Vector;
import com.sylerio.gsl_map_lib.renderstyle.MarkerStyle;

public class UserLocation {

	protected BaseMapActivity mapActivity;
	protected Map map;
	protected Vector layer;
	protected Feature feature;
	protected Facade facade;
	protected Integer iconResource;
	protected String anchorPosition;
	int iconSize;

	public UserLocation(BaseMapActivity mapActivity, Facade facade, int icon) {
		// The default anchor is "TOP".
		this.initialize(mapActivity, facade, icon, "TOP");
	}

	public UserLocation(BaseMapActivity mapActivity, Facade facade, int icon, String anchorPosition){
		this.initialize(mapActivity, facade, icon, anchorPosition);
	}

	public void clear(){
		// Only drops references; the feature stays on its map layer.
		this.layer = null;
		this.feature = null;
		this.mapActivity = null;
		this.facade = null;
		this.iconResource = null;
		this.anchorPosition = null;
	}

	protected void initialize(BaseMapActivity mapActivity, Facade facade, int iconResource, String anchorPosition) {
		this.mapActivity = mapActivity;
		this.facade = facade;
		if (facade == null) {return;}
		com.sylerio.gsl_map_lib.Facade mapFacade = facade.getMapFacade();
		if (mapFacade == null) {return;}
		// Pixel size comes from the dp value of map_location_size.
		this.iconSize = MapUtils.dpToPixels(mapActivity.getResources().getInteger(R.integer.map_location_size),mapActivity);
		this.map = mapFacade.getMap();
		if (this.map != null) {
			// All instances share this layer, and each adds its own feature at z-index 10.
			Layer tmp_layer = this.map.getLayerByName("userLocation");
			if (tmp_layer != null) { // layer exists
				this.layer = (Vector)tmp_layer;
			} else { // layer doesn't exist
				this.layer = new Vector("userLocation");
				this.map.addLayer(this.layer);
			}
			this.feature = new Feature(null);
			this.feature.setCenterOnClick(false);
			this.feature.setSelectable(false);
			// setIconResource needs the feature just created, and it runs before the feature is
			// added to the layer.
			this.setIconResource(iconResource);
			this.setAnchorPosition(anchorPosition);
			this.feature.setZIndex(10);
			this.layer.addFeature(this.feature);
		}
	}

	public boolean isVisible() {
		return (this.feature != null && this.feature.getVisibility());
	}

	public void setLocation(double locationx, double locationy) {
		if (isVisible()) {
			this.feature.setGeometry(new Point(locationx, locationy,"EPSG:4326"));
		}
	}

	public void setVisible(boolean visible) {
		if (this.feature != null) {
			this.feature.setVisibility(visible);
		}
	}

	public void setIconResource(int iconResource) {
		// The Integer is unboxed for the comparison, so an equal resource id does nothing; the
		// first call creates the style, later calls swap the bitmap.
		if (this.iconResource == null || this.iconResource != iconResource) {
			this.iconResource = iconResource;
			if (this.feature.getRenderStyle() == null) {
				MarkerStyle markerStyle = new MarkerStyle();
				markerStyle.setBitmap(this.facade.getScaledBitmap(iconResource, iconSize));
				this.feature.setRenderStyle(markerStyle);
			} else {
				this.feature.setMarkerIcon(this.facade.getScaledBitmap(iconResource,iconSize));
			}
		}
	}

	public void setAnchorPosition(String anchorPosition) {
		if (this.anchorPosition == null || !this.anchorPosition.equals(anchorPosition)) {
			// The anchor is only stored here.
			this.anchorPosition = anchorPosition;
		}
	}

	public Vector getLayer(){
		return this.layer;
	}

	public Point getLocation(){
		// Null while hidden.
		if (isVisible()) {
			return (Point)this.feature.getGeometry();
		}
		return null;
	}
}
