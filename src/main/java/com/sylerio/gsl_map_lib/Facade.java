package com.sylerio.gsl_map_lib;

import com.sylerio.gsl_map_lib.layer.Vector;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class manages the a series of functionalities of the map and not just of specific classes
 * 
 *
 */
public class Facade 
{
	protected String featureTypeProperty;
	protected String labelProperty;
	protected String navigableProperty;
	protected String selectableProperty;
	protected HashMap featureTypes;	
	protected Map map;
	
	/*
	 * Constructor.
	 */
	public Facade(Map map) 
	{
		this.map = map;
	}
	
	/*
	 * Adds a list of features to the map.
	 */
	public boolean addFeatureList(ArrayList<Feature> features,String title,boolean isBaseLayer)
	{
		
		// With no map, or while the map is being destroyed, nothing is loaded and true is
		// returned.
		if(this.map!=null && this.map.isDestroyingMap()==false){
			
			// An existing layer with this title is reused; it must be a Vector, or the cast throws
			// ClassCastException.
			Layer layer = this.map.getLayerByName(title);
			Vector vectorLayer;
			if(layer != null)
			{
				vectorLayer = (Vector)layer;			
			}
			else
			{
				// The new layer is named and added to the map before data is loaded into it.
				vectorLayer = new Vector();
				vectorLayer.setName(title);
				this.map.addLayer(vectorLayer);
			}		
			// featureTypes stays null until addFeatureType has been called at least once.
			return vectorLayer.loadData(features,this.featureTypeProperty, this.featureTypes,this.selectableProperty, this.navigableProperty, this.labelProperty,isBaseLayer);
		}
		
		return true;
	}
	
	/*
	 * Adds a feature type graphic configuration to the map.
	 */
	public void addFeatureType(FeatureTypeGraphicConf featureTypeGraphicConf)
	{
		if(this.featureTypes==null)
		{
			this.featureTypes = new HashMap();
		}
		
		// A configuration with an existing name replaces the earlier one.
		this.featureTypes.put(featureTypeGraphicConf.getName(),featureTypeGraphicConf);
	}
	
	/*
	 * Destroy all the variables.
	 */
	public void destroy()
	{
		// Afterwards addFeatureList does nothing and returns true, and getFeatureType returns null
		// until a type is added again.
		this.map = null;
		this.featureTypeProperty = null;
		this.selectableProperty = null;
		this.navigableProperty = null;
		this.labelProperty = null;
		if(this.featureTypes!=null)
		{
			this.featureTypes.clear();
		}		
		this.featureTypes = null;
	}
	
	/*
	 * Gets the FeatureTypeGraphicConf based on the provided feature type name identifier.
	 */
	public FeatureTypeGraphicConf getFeatureType(String name)
	{		
		FeatureTypeGraphicConf feature = null;
		// Returns null when no types were added or the name is unknown.
		if(this.featureTypes!=null)
		{
			feature = (FeatureTypeGraphicConf)this.featureTypes.get(name);			
		}	
		return feature;
	}
	
	/*
	 * Gets the map object.
	 */
	public Map getMap() 
	{
		return this.map;
	}
	
	public boolean isLocationInExtent(final Coordinates coordinates,final Extent boundingExtent)
	{
		// Returns false while the map is being destroyed; with no map the extent is still checked.
		if(this.map!=null && this.map.isDestroyingMap()==true){
			return false;
		}
		// contains may convert the given coordinates in place to the extent's projection.
		return boundingExtent.contains(coordinates);	
	}
	
	/*
	 * Sets the name of the variable used to store the feature title. 
	 */
	public void setFeatureLabelPropertyName(String featureLabelProperty)
	{
		this.labelProperty = featureLabelProperty;
	}

	/*
	 * Sets the name of the variable used to store the information on the navigation option. 
	 */
	public void setFeatureNavigablePropertyName(String featureNavigableProperty)
	{
		this.navigableProperty = featureNavigableProperty;
	}
	
	/*
	 * Sets the name of the variable used to store the information on the selectability. 
	 */
	public void setFeatureSelectablePropertyName(String featureSelectableProperty)
	{
		this.selectableProperty = featureSelectableProperty;
	}
		
	/*
	 * Sets the name of the variable used to store the feature type names.
	 */
	public void setFeatureTypePropertyName(String featureTypeProperty)
	{
		this.featureTypeProperty = featureTypeProperty;
	}
}
