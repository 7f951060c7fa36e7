/*
 * Holds the graphic setup for a named feature type: a normal and a selected render style, plus a
 * map tip class and content view, all plain fields set through constructors or setters.
 */
package com.sylerio.gsl_map_lib;

import android.view.ViewGroup;

public class FeatureTypeGraphicConf {

	protected Class mapTipClass = null;
	protected ViewGroup mapTipContent;
	protected String name;
	protected RenderStyle style;
	protected RenderStyle selectedStyle;

	public FeatureTypeGraphicConf(String name) {
		super();
		this.name = name;
	}

	public FeatureTypeGraphicConf(String name, RenderStyle style) {
		super();
		this.name = name;
		setStyle(style);
	}

	public FeatureTypeGraphicConf(String name, RenderStyle style, RenderStyle selectedStyle) {
		super();
		this.name = name;
		setStyle(style);
		setSelectedStyle(selectedStyle);
	}

	/**
	 * Returns the raw class in the form that Feature.setMapTipClassName accepts.
	 */
	public Class<?> getMapTipClassName() {
		return mapTipClass;
	}

	public ViewGroup getMapTipContent() {
		return mapTipContent;
	}

	public String getName() {
		return name;
	}

	public RenderStyle getSelectedStyle() {
		return selectedStyle;
	}

	public RenderStyle getStyle() {
		return style;
	}

	public void setMapTipContent(ViewGroup mapTipContent) {
		this.mapTipContent = mapTipContent;
	}

	public void setSelectedStyle(RenderStyle selectedStyle) {
		this.selectedStyle = selectedStyle;
	}

	public void setStyle(RenderStyle style) {
		this.style = style;
	}

}
