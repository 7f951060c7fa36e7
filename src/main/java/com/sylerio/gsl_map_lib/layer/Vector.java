/*
 * Holds a layer's features and keeps them in step with the map: features added while a map is set
 * are drawn at once, and setMap draws those added earlier. Bulk loading runs through
 * VectorAsyncTask, which styles features and computes their combined extent in the background,
 * then adds them on the UI thread and fires a dataloaded event. Pending tasks stay in asyncTasks
 * until they finish or are cancelled. Hiding the layer remembers each feature's own visibility so
 * that showing it restores that, and feature touches are forwarded to SelectFeatures strategies.
 */
package com.sylerio.gsl_map_lib.layer;

import android.os.AsyncTask;

import com.sylerio.gsl_map_lib.Event;
import com.sylerio.gsl_map_lib.Extent;
import com.sylerio.gsl_map_lib.Feature;
import com.sylerio.gsl_map_lib.FeatureTypeGraphicConf;
import com.sylerio.gsl_map_lib.Layer;
import com.sylerio.gsl_map_lib.Map;
import com.sylerio.gsl_map_lib.RenderStyle;
import com.sylerio.gsl_map_lib.Strategy;
import com.sylerio.gsl_map_lib.renderstyle.MultiMarkerStyle;
import com.sylerio.gsl_map_lib.strategy.SelectFeatures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Vector extends Layer {
	/**
	 * Created on the first addFeature; most methods here treat null as an empty layer.
	 */
	protected ArrayList features;
	/**
	 * Set from the first extent given to updateBounds, reprojected to the map's projection when
	 * they differ, and grown by later ones; removeAllFeatures resets it to null.
	 */
	protected Extent featureBounds;
	/**
	 * Maps a feature id to the visibility it had when the layer was hidden; entries exist only
	 * while the layer is hidden.
	 */
	protected HashMap featureVisibility = new HashMap();
	protected List strategies;
	/**
	 * VectorAsyncTasks started by loadData that have not yet finished or been cancelled.
	 */
	protected List asyncTasks;
	
	/**
	 * Lowest and highest z-index passed to updateZIndexRange; null until the first call.
	 */
	protected Float minZIndex = null;
	protected Float maxZIndex = null;
	
	/**
	 * Per-type counts, changed only through the add and remove methods below and not clamped, so
	 * an unmatched remove makes a count negative.
	 */
	int markerFeatures = 0;
	int circleFeatures = 0;
	int polyLineFeatures = 0;
	int polygonFeatures = 0;
	
	protected boolean featureSelectionEnabled = true;
	
	protected boolean unselectFeaturesOnMapClick = true;
	
	protected boolean showMaptipEnabled = true;

	protected void addAsyncTask(VectorAsyncTask task) {
		if(asyncTasks == null) {
			asyncTasks = new ArrayList();
		}
		asyncTasks.add(task);
	}
	
	protected void removeAsyncTask(VectorAsyncTask task) {
		if(asyncTasks != null && !asyncTasks.isEmpty()) {
			asyncTasks.remove(task);
		}
		
		
	}

	/**
	 * This is the generic vector layer. Can contain any type of object, not only markers.
	 */
	public Vector() {
		super();
	}

	@Override
	protected void initialize() {
		super.initialize();
		setType("Vector");
	}
	
	public void removeAllFeatures() {
		removeAllFeatures(false);
	}
	
	public void unselectFeatures() {
		unselectFeatures(null);
	}
    
	/**
	 * This is the generic vector layer. Can contain any type of object, not only markers.
	 */
	public Vector(String name) {
		super(name);
	}
	
	public void removeAllFeatures(boolean destroy) {
		if(features != null) {
			// Iterates over a copy because removeFeature removes from features, which would break
			// iteration over the live list.
			ArrayList auxFeatures = new ArrayList(features);
			for(Feature feature:  (ArrayList<Feature>)(auxFeatures)) {
				removeFeature(feature, destroy);
			}
			auxFeatures.clear();
			// Only the bounds are reset; the type counters and z-index range keep their values.
			featureBounds = null;
		}
	}
	
	public void unselectFeatures(String id) {
		if(features != null) {
			for(Feature feature: (ArrayList<Feature>)features) {
				// A null id unselects every feature; otherwise the feature whose id matches is
				// left as it is.
				if(id == null || !id.equals(feature.getId())) {
					feature.unselect();
				}
			}
		}
	}
	
	public void addCircleFeature() {
		circleFeatures++;
	}
    
	public void addFeature(Feature feature){		
        if(features == null) {
        	features = new ArrayList();
        }
    	features.add(feature);
    	feature.setLayer(this);
    	// Drawn now only when the layer already has a map; otherwise setMap draws it later.
    	if(getMap() != null) {
    		feature.addToMap(getMap());
    	}
		getEvents().trigger(new com.sylerio.gsl_map_lib.Event("addfeature", feature));
	}		
    
	public void addMarkerFeature() {
		markerFeatures++;
	}
    
	public void addPolyLineFeature() {
		polyLineFeatures++;
	}
    
	public void addPolygonFeature() {
		polygonFeatures++;
	}

	public void addStrategy(Strategy strategy) {
		if(strategies == null) {
			strategies = new ArrayList();
		}
		// The strategy is bound to this layer before it is stored; strategies are consulted in the
		// order they were added.
		strategy.setLayer(this);
		strategies.add(strategy);
	}
	    
	public void forFeatures(FeatureIteratorListener iteratorListener) {
		if(features != null) {
			for(Feature feature: (ArrayList<Feature>)features) {
				iteratorListener.onFeatureIterate(feature);
			}
		}
	}    
    
	public int getCircleFeatures() {
		return circleFeatures;
	}
	
	public Feature getFeature(int position) {
		// Returns null for a negative or too-large position, or when no feature has been added.
		return (features != null && position >= 0 && position < features.size()) ? 
			(Feature)features.get(position) : null;
	}
    
	public Extent getFeatureBounds() {
		return featureBounds;
	}
	
	public int getMarkerFeatures() {
		return markerFeatures;
	}
	
	public Float getMaxZIndex() {
		return maxZIndex;
	}
	
	public Float getMinZIndex() {
		return minZIndex;
	}
	
	public int getNumFeatures() {
		return features != null ? features.size() : 0;
	}
	
	public int getPolyLineFeatures() {
		return polyLineFeatures;
	}
	
	public int getPolygonFeatures() {
		return polygonFeatures;
	}
	
	public boolean getShowMaptipEnabled() {
		return showMaptipEnabled;
	}
	
	public boolean getUnselectFeaturesOnMapClick() {
		return unselectFeaturesOnMapClick;
	}
	
	public boolean isFeatureSelectionEnabled() {
		return featureSelectionEnabled;
	}
	
	public boolean loadData( final List<com.sylerio.gsl_map_lib.Feature> features,
							 final String attributeName,							 
							 final HashMap<String, FeatureTypeGraphicConf> styleConfigs,
							 final String selectableAttribute,
							 final String navigableAttribute,
							 final String labelAttribute,
							 final boolean zoomToExtent) {
		// True means the task was started, not that loading finished; the result is false when
		// features is null or starting fails.
		boolean result = false;
		if(features != null) {
			try {
				new VectorAsyncTask(
					new GenericHandler() {
						@Override
						public void onHandle(Object source) {
							// Pre-execute callback, run on the UI thread before the background
							// work, which registers the task as pending.
							if(source instanceof VectorAsyncTask) {
								addAsyncTask((VectorAsyncTask)source);
							}
						}
					},
					new GenericHandler() {
						@Override
						public void onHandle(Object src) {
							try {
								Extent extent = null;
								String attributeValue;
								FeatureTypeGraphicConf styleConf;
								// For each feature, the value of attributeName picks a style
								// configuration; a feature with no value or no matching
								// configuration keeps its current styles and maptip.
								for(com.sylerio.gsl_map_lib.Feature feature: features) {
									attributeValue = (String)feature.getAttributeValue(attributeName);
									if(attributeValue != null) {
										styleConf = (FeatureTypeGraphicConf)styleConfigs.get(attributeValue);
										if(styleConf != null) {
											RenderStyle style = styleConf.getStyle();
											if(style instanceof MultiMarkerStyle) {
												// MultiMarkerStyle is cloned so each feature gets
												// its own instance rather than sharing the
												// configuration's object; other styles are shared.
												style = ((MultiMarkerStyle)style).clone();
											}
											feature.setRenderStyle(style);
											style = styleConf.getSelectedStyle();
											if(style instanceof MultiMarkerStyle) {
												style = ((MultiMarkerStyle)style).clone();
											}											
											feature.setSelectedRenderStyle(style);
											feature.setMapTipClassName(
												styleConf.getMapTipClassName()
											);
											feature.setMapTipContent(
												styleConf.getMapTipContent()
											);
										}
									}
									// Selectable, navigable and label come straight from the named
									// attributes, cast to Boolean and String.
									feature.setSelectable((Boolean)feature.getAttributeValue(selectableAttribute));
									feature.setNavigable((Boolean)feature.getAttributeValue(navigableAttribute));
									feature.setLabel((String)feature.getAttributeValue(labelAttribute));
									// Builds the union of extents in the projection of the first
									// feature that has one; an extent in another projection is
									// reprojected on a clone so the feature's own bounds stay
									// unchanged. Example: (0, 0, 10, 10) then (5, -2, 12, 8) gives
									// (0, -2, 12, 10).
									Extent featureExtent = feature.getGeometry().getBounds();
									if(featureExtent != null) {
										if(extent == null) {
											extent = featureExtent.clone();
										} else {
											if(
												featureExtent.getProjection() != null &&
												extent.getProjection() != null &&
												featureExtent.getProjection().compareTo(extent.getProjection()) != 0
											) {
												featureExtent = featureExtent.clone();
												featureExtent.changeProjection(extent.getProjection());
											}
											if(featureExtent.getMinX() < extent.getMinX()) {
												extent.setMinX(featureExtent.getMinX());
											}
											if(featureExtent.getMinY() < extent.getMinY()) {
												extent.setMinY(featureExtent.getMinY());
											}
											if(featureExtent.getMaxX() > extent.getMaxX()) {
												extent.setMaxX(featureExtent.getMaxX());
											}
											if(featureExtent.getMaxY() > extent.getMaxY()) {
												extent.setMaxY(featureExtent.getMaxY());
											}									
										}
									}
									// Each feature takes the layer's current visibility before it
									// is added.
									feature.setVisibility(visibility);
								}
								// Merges this batch into featureBounds, and when asked and the map
								// is ready, fits the map to this batch's extent alone.
								updateBounds(extent);
								if(
									zoomToExtent &&
									extent != null &&
									getMap().isMapReady()
								) {
									getMap().setExtent(extent);
								}
							} catch(Exception ex) {
								// Because the exception is caught, the post step still runs and
								// adds every feature, including those the loop never reached.
								ex.printStackTrace();
							}
						}
					},		
					new GenericHandler() {
						@Override
						public void onHandle(Object source) {
							// Post-execute callback on the UI thread: it clears the pending entry,
							// then adds every feature, which draws each one and fires addfeature,
							// and finally fires dataloaded with this layer as source.
							if(source instanceof VectorAsyncTask) {
								removeAsyncTask((VectorAsyncTask)source);
							}
							try {								
								for(Feature vectorFeature:features) {
									addFeature(vectorFeature);
								}
								if(getEvents() != null) {
									getEvents().trigger(new Event("dataloaded", Vector.this));
								}
							} catch(Exception ex) {
								ex.printStackTrace();
							}
						}
					},
					new GenericHandler() {
						@Override
						public void onHandle(Object source) {
							// AsyncTask skips onPostExecute for a cancelled task, so this is where
							// a cancelled task leaves the pending list, and its features are never
							// added.
							if(source instanceof VectorAsyncTask) {
								removeAsyncTask((VectorAsyncTask)source);
							}							
						}
					}
				).execute();
				result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	
	public void onFeatureTouched(Feature feature) {
		// Only SelectFeatures strategies receive the touch, in the order they were added.
		if(strategies !=  null) {
			for(Strategy strategy : (List<Strategy>)strategies) {
				if(strategy instanceof SelectFeatures) {					
					((SelectFeatures)strategy).onTouchFeature(feature);
				}
			}			
		}	
	}

	public void redraw() {
		if(features != null) {
			for(Feature feature: (ArrayList<Feature>)features) {
				// Removes and re-adds every feature so its map objects are rebuilt; a maptip shown
				// before is shown again.
				boolean wasMaptipShown = feature.isMapTipShown();
				feature.removeFromMap();
				feature.addToMap(getMap());
				if(wasMaptipShown ) {
					feature.showMaptip();
				}
			}
		}
	}
	
	public void removeCircleFeature() {
		circleFeatures--;
	}
	
	public void removeFeature(Feature feature, boolean destroy){
        if(features != null) {
        	// The map removal and removefeature event run even when the feature was not in the
        	// list; destroy additionally calls feature.destroy after removal.
        	features.remove(feature);
        	feature.removeFromMap();
        	if(destroy) {
        		feature.destroy();
        	}
        	getEvents().trigger(new com.sylerio.gsl_map_lib.Event("removefeature", feature));
        }		
	}
	
	public void removeMarkerFeature() {
		markerFeatures--;
	}
	
	public void removePolyLineFeature() {
		polyLineFeatures--;
	}
	
	public void removePolygonFeature() {
		polygonFeatures--;
	}
	
	@Override
	public void setMap(Map map) {
		super.setMap(map);
		// Draws features that were added before the layer had a map.
		if(features != null) {
			for(Feature feature: (ArrayList<Feature>)features) {
				feature.addToMap(map);
			}		
		}
	}
	
	@Override
	public void setVisibility(boolean visible) {
		// Returning on no change keeps a second hide from overwriting the saved visibilities with
		// all-false values.
		if(visible == visibility) {
			return;
		}
		super.setVisibility(visible);
		if(features != null) {
			try {
				for(Feature feature: (ArrayList<Feature>)features) {
					// Example: with A visible and B hidden, hiding stores A true and B false and
					// hides both; showing restores A, keeps B hidden and drops both entries. A
					// feature with no entry, such as one added while hidden, is shown.
					if(!visible) {
						featureVisibility.put(feature.getId(), feature.getVisibility());
						feature.setVisibility(visible);
					} else {
						Boolean previousVisibility = (Boolean)featureVisibility.get(feature.getId());
						if(previousVisibility == null || previousVisibility.booleanValue()) {
							feature.setVisibility(visible);
						}
						if(previousVisibility != null) {
							featureVisibility.remove(feature.getId());
						}					
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}	
	
	public void updateBounds(Extent extent) {
		// The first extent is stored as it is, or as a clone reprojected to the map's projection
		// when both projections are set and differ; later extents are merged with extend.
		if(extent != null) {
			if(featureBounds != null) {
				featureBounds.extend(extent);
			} else {
				featureBounds = extent;  
				if(							
					getMap().getProjection() != null &&
					extent.getProjection() != null &&
					!getMap().getProjection().equals(extent.getProjection())				
				) {
					featureBounds = featureBounds.clone();
					featureBounds.changeProjection(getMap().getProjection());
				}
			}
		}
	}	
	
	public void updateZIndexRange(float zindex) {
		// Example: calls with 3, 1, then 5 leave min 1 and max 5.
		minZIndex = (minZIndex == null) ? 
			Float.valueOf(zindex) : 
			Float.valueOf(
				Math.min(
					minZIndex.floatValue(), 
					zindex
				)
			);
		maxZIndex = maxZIndex == null ? 
				zindex : 
				Math.max(
					maxZIndex.floatValue(), 
					zindex
				);		
	}
	
	/**
	 * Callback for forFeatures, called once per feature in list order.
	 */
	public interface FeatureIteratorListener {
		public void onFeatureIterate(Feature feature);		
	}	
	
	/**
	 * Runs four optional callbacks. The pre, post and cancel callbacks receive the task as source;
	 * the background callback receives null.
	 */
	public static class VectorAsyncTask extends AsyncTask<Void, Void, Void> {
		
		GenericHandler preHandler; 
		GenericHandler backgroundHandler; 
		GenericHandler postHandler;
		GenericHandler cancelHandler;
		
		@Override
		protected Void doInBackground(Void... arg0) {
			if(backgroundHandler != null) {
				backgroundHandler.onHandle(null);
			}										
			return null;
		}					
		
		@Override
		protected void onPostExecute(Void result) {
			if(postHandler != null) {
				postHandler.onHandle(this);
			}	
		}
		
		VectorAsyncTask(
				GenericHandler preHandler,
				GenericHandler backgroundHandler,
				GenericHandler postHandler,
				GenericHandler cancelHandler
		) {
			this.preHandler = preHandler;
			this.backgroundHandler = backgroundHandler;
			this.postHandler = postHandler;
			this.cancelHandler = cancelHandler;
		}
		
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(cancelHandler != null) {
				cancelHandler.onHandle(this);
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(preHandler != null) {
				preHandler.onHandle(this);
			}
		}
	}
	
	/**
	 * Single-method callback used for each of the task's four stages.
	 */
	protected interface GenericHandler {		
		public void onHandle(Object source);
	}

}
