/*
 * Base for feature render styles, holding where a feature's info window attaches. An anchor style
 * picks one of the ANCHOR_POSITION presets, and setInfoWindowAnchorStyle copies its U and V into
 * the fields. The single setters can then override those values. MapTip reads U and V when it adds
 * its marker.
 */
package com.sylerio.gsl_map_lib;

public abstract class RenderStyle {

	/**
	 * -1 means no preset has been chosen.
	 */
	protected int infoWindowAnchorStyle=-1;
	/**
	 * Defaults put the info window anchor at centre top (0.5, 0).
	 */
	protected float infoWindowAnchorU=0.5f, infoWindowAnchorV=0f;
	
	public enum ANCHOR_POSITION{
		CENTER_CENTER,
		CENTER_TOP,
		CENTER_BOTTOM, 
		CUSTOM
	}
	
	@Override
	public abstract RenderStyle clone();
	
    /**
     * Maps an ANCHOR_POSITION ordinal to {U, V}; for example, 1 gives CENTER_TOP {0.5, 0.0}.
     * CUSTOM (3) and any negative value fall through to centre bottom, {0.5, 1.0}.
     */
    public static float[] getAnchorValues(int position){
    	float[] result=new float[2];

    	if (position>=0){
    		ANCHOR_POSITION ap=ANCHOR_POSITION.values()[position];
    		switch (ap){
	    		case CENTER_CENTER:
	    			result[0] = 0.5f;
	    			result[1] = 0.5f;
	    			break;
	    		case CENTER_TOP:
	    			result[0] = 0.5f;
	    			result[1] = 0.0f;
	    			break;
	    		default:
	    			result[0] = 0.5f;
	    			result[1] = 1.0f;
	    			break;
    		}

    	}
    	else {
    		result[0] = 0.5f;
			result[1] = 1.0f;
    	}
    	return result;
    	
    }
	
	public RenderStyle() {
	}
	
	public RenderStyle(RenderStyle toCopy) {
		// The style is copied first because its setter overwrites U and V with preset values.
		// Copying V and U after it keeps the source's own values, so a CUSTOM style with U 0.2
		// stays at 0.2 and does not become 0.5.
		this.setInfoWindowAnchorStyle(toCopy.getInfoWindowAnchorStyle());
		this.setInfoWindowAnchorV(toCopy.getInfoWindowAnchorV());
		this.setInfoWindowAnchorU(toCopy.getInfoWindowAnchorU());
	}
	
	public int getInfoWindowAnchorStyle() {
		return infoWindowAnchorStyle;
	}
	
	public float getInfoWindowAnchorU() {
		return infoWindowAnchorU;
	}
	
	public float getInfoWindowAnchorV() {
		return infoWindowAnchorV;
	}
	
	public void setInfoWindowAnchorStyle(int anchorStyle) {
		float[] values=getAnchorValues(anchorStyle);
		this.infoWindowAnchorStyle = anchorStyle;
		setInfoWindowAnchorU(values[0]);
		setInfoWindowAnchorV(values[1]);
	}
	
	public void setInfoWindowAnchorU(float u) {
		infoWindowAnchorU = u;
	}
	
	public void setInfoWindowAnchorV(float v) {
		infoWindowAnchorV = v;
	}

	
}
