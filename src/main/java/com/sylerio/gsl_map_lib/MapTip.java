/*
 * Shows a feature's tip as the info window of an invisible Google Maps marker. showTip creates the
 * marker on first use at alpha 0, anchored by the feature's render style, and tags the marker with
 * this object. MapTipAdapter uses that tag to find the tip and ask it for its view or for
 * attachContainer's bubble. Later calls to showTip reuse the marker, making it visible and moving
 * it to the geometry's centre. reset and removeMarker drop the marker, while destroy also empties
 * the container and releases the feature and view.
 */
package com.sylerio.gsl_map_lib;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class MapTip {

	protected Feature feature;

	protected View view;
	protected ViewGroup container;
	protected Marker marker;
	/**
	 * A value of -1 or 0 means no background was chosen, so applyBackground falls back to the
	 * drawable named "bub_uc".
	 */
	protected int backgroundResId=-1;
	
	protected MapTip(Feature f,View tipView){
		this(f);
		setView(tipView);
	}
	
	protected MapTip(Feature f){
		feature=f;
	}
	
	private void applyBackground(){
		if(container!=null){
			if(backgroundResId<=0){
				Context c=container.getContext();
				// getIdentifier yields 0 when no such drawable exists, and
				// setBackgroundResource(0) then leaves the container with no background.
				int idx=c.getResources().getIdentifier("bub_uc", "drawable", c.getPackageName());
				container.setBackgroundResource(idx);
			}
			else{
				container.setBackgroundResource(backgroundResId);
			}
		}
	}
	
	protected void destroy(){
		reset();
		if(container!=null){
			container.removeAllViews();
		}
		container=null;
		if(view!=null){
			view=null;
		}
		view=null;
		feature=null;
	}
	
	protected View getView(){
		return view;
	}

	protected Feature getFeature() {
		return feature;
	}
	
	/**
	 * Builds the bubble container only once; each call then moves the feature's current tip
	 * content into it.
	 */
	protected ViewGroup attachContainer() {
		// if container does not exist, create it
		if(container==null){
			RelativeLayout.LayoutParams lp=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			Context c=feature.getLayer().getMap().getContext();
			container=new FrameLayout(c);
			container.setLayoutParams(lp);
			applyBackground();
		}
		
		View content=feature.getMapTipContent();
		// An Android view may have only one parent, so content still held by this container or by
		// another frame is detached before addView. The cast expects that parent to be a
		// FrameLayout.
		if(content.getParent()!=null){
			FrameLayout fl=(FrameLayout)content.getParent();
			fl.removeView(content);
		}
		container.addView(content);
		return container;
	}
	
	protected void removeMarker(){
		if(marker!=null){
			if(marker.isInfoWindowShown()){
				marker.hideInfoWindow();
			}
			if(marker!=null){
				marker.remove();
				marker=null;
			}
		}
	}
	
	protected boolean isTipShown(){
		if (marker!=null){
			return marker.isInfoWindowShown();
		}
		return false;
	}
	
	protected void reset(){
		removeMarker();
	}
	
	protected void setView(View value) {
		view = value;
	}
	
	protected void showTip() {
		Map m=feature.getLayer().getMap();
		if (marker==null){
			GoogleMap gMap=m.getGoogleMap();
			// The centre-top starting values are overwritten below: from the selected style when
			// there is one, else from the plain style, else from the CENTER_TOP preset.
			float anchorU=0.5f,anchorV=0.0f;
			RenderStyle rs;
			if(feature.getSelectedRenderStyle()==null){
				rs=feature.getRenderStyle();
			} else {
				rs=feature.getSelectedRenderStyle();
			}
			if (rs!=null){
				anchorU=rs.getInfoWindowAnchorU();
				anchorV=rs.getInfoWindowAnchorV();
			}
			else{
				float[] vals=RenderStyle.getAnchorValues(RenderStyle.ANCHOR_POSITION.CENTER_TOP.ordinal());
				anchorU=vals[0];
				anchorV=vals[1];
			}
			// Alpha 0 hides the pin itself, so only the info window is seen.
			marker=gMap.addMarker(new MarkerOptions().alpha(0).position(feature.getMapTipLocationAnchor()).infoWindowAnchor(anchorU, anchorV));
			// The tag is how MapTipAdapter links the marker back to this tip.
			marker.setTag(this);
		}
		else{
			marker.setVisible(true);
			updateMarkerPosition();
		}
		
		if(m!=null){
			// Listeners of this event run before showInfoWindow makes the adapter build the
			// window.
			Event e=new Event("onbeforeshowmaptip",feature);
			m.getEvents().trigger(e);
		}
		marker.showInfoWindow();
		
	}
	
	
	protected void updateMarkerPosition(){
		if(feature!=null){
			if(marker!=null){				
				// Moves the marker to the centre of the geometry's bounds, which can differ from
				// the map-tip location anchor used when the marker was first added.
				marker.setPosition(feature.getGeometry().getBounds().getCenterLatLng());
			}
		}
	}
	
}
