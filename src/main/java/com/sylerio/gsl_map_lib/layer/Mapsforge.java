/*
 * Wraps a Mapsforge offline map file as a tile-overlay layer. The constructors only record the
 * file path, tile size, cache, options and caching flag. setMap then builds a
 * MapsforgeTileProvider from them, and onAdd turns that provider into a tile overlay on the map,
 * shown with the layer's current visibility. Later visibility changes toggle that overlay
 * directly.
 */
package com.sylerio.gsl_map_lib.layer;

import com.sylerio.gsl_map_lib.Layer;
import com.sylerio.gsl_map_lib.Map;
import com.sylerio.gsl_map_lib.tileprovider.MapsforgeTileProvider;
import com.google.android.gms.maps.model.TileOverlayOptions;

import org.mapsforge.map.layer.cache.TileCache;

public class Mapsforge extends Layer {
	boolean cacheTiles = false;
	String filePath;
	int tileWidth;
	int tileHeight;
	TileCache tileCache;
	MapsforgeTileProvider.MapsforgeOptions options;
  
	@Override
	protected void initialize() {
		setType("Mapsforge");
		setUseDiscreteZoomLevelsOnly(true);
	}
	
    
	public Mapsforge() throws Exception {
		this(null, null, -1, -1, null, null, false);
	}
	
	public Mapsforge(String name) throws Exception {
		this(null, null, -1, -1, null, null, false);  	
	}
	
	public Mapsforge(String name, String filePath) throws Exception {
		this(name, filePath, -1, -1, null, null, false);
	}
	
	public Mapsforge(String name, String filePath, int tileWidth, int tileHeight) throws Exception {
		this(name, filePath, tileWidth, tileHeight, null, null, false);
	}
	
	public Mapsforge(
			String name, 
			String filePath, 
			int tileWidth, 
			int tileHeight,
			MapsforgeTileProvider.MapsforgeOptions options) throws Exception {
		this(name, filePath, tileWidth, tileHeight, null, options, false);
	}
	
	public Mapsforge(
			String name, 
			String filePath, 
			TileCache tileCache,
			MapsforgeTileProvider.MapsforgeOptions options,
			boolean cacheTiles) throws Exception { 
		this(name, filePath, -1, -1, tileCache, options, cacheTiles);	
	}
	
	public Mapsforge(
			String name, 
			String filePath, 
			TileCache tileCache,
			boolean cacheTiles) throws Exception { 
		this(name, filePath, -1, -1, tileCache, null, cacheTiles);	
	}
	
	public Mapsforge(
			String name, 
			String filePath, 
			TileCache tileCache,
			MapsforgeTileProvider.MapsforgeOptions options) throws Exception { 
		this(name, filePath, -1, -1, tileCache, options, false);	
	}
	
	public Mapsforge(
			String name, 
			String filePath, 
			TileCache tileCache) throws Exception { 
		this(name, filePath, -1, -1, tileCache, null, false);	
	}
	
	public Mapsforge(
			String name, 
			String filePath, 
			int tileWidth, 
			int tileHeight,
			TileCache tileCache,
			MapsforgeTileProvider.MapsforgeOptions options,
			boolean cacheTiles) throws Exception {
		super(name);
		// Name and file path are required, and the check can only come after super(name) because
		// nothing may precede the super call.
		if(name == null || filePath == null) {
			throw new Exception("Name or File path not defined");
		}
		this.filePath = filePath;
		// A negative size, such as the -1 passed by the shorter constructors, falls back to 256;
		// zero is kept as given.
		this.tileWidth = tileWidth < 0 ? 256 : tileWidth;
		this.tileHeight = tileHeight < 0 ? 256 : tileHeight;
		this.tileCache = tileCache;
		this.cacheTiles = cacheTiles;
		this.options = options;
	}
	
	@Override
	public void onAdd() {
		// Does nothing until setMap has built the tile provider. The overlay is added with the
		// layer's current visibility; later changes go through setVisibility.
		if(getTileProvider() != null) {
			setTileOverlay(
				getMap().addTileOverlay(
						new TileOverlayOptions().
							tileProvider(getTileProvider())							
				)
			);
			if(getTileOverlay() != null) {
				getTileOverlay().setVisible(visibility);
			}
		}
	}
	
	@Override
	public void setMap(Map map) {
		super.setMap(map);
		// This runs after super.setMap so the provider receives the new map through this.map. If
		// building the provider throws, the error is only printed and the previously stored
		// provider stays, so onAdd then adds nothing or reuses that one.
		try {
			setTileProvider(
				new MapsforgeTileProvider(
					this.map,
					filePath,				
					tileWidth,
					tileHeight,
					tileCache,
					options,
					cacheTiles)
			);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void setTileProvider(MapsforgeTileProvider tileProvider) {
		this.tileProvider = tileProvider;
	}
	
    
	@Override
	public void setVisibility(boolean visible) {
		if(getTileProvider() != null) {
			// The old visibility is compared before super.setVisibility stores the new value, so
			// the overlay is touched only on a real change. With no provider yet, only the stored
			// flag changes, and onAdd applies it later.
			if(visibility && !visible) {
				this.getTileOverlay().setVisible(false);			
			} else if(!visibility && visible) {
				this.getTileOverlay().setVisible(true);
			}
		}
		super.setVisibility(visible);
	}
}
