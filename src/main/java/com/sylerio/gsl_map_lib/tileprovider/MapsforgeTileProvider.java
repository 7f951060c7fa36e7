package com.sylerio.gsl_map_lib.tileprovider;


import android.app.Activity;
import android.graphics.Bitmap;
import android.util.Log;

import com.sylerio.gsl_map_lib.Map;
import com.sylerio.gsl_map_lib.MapTileProvider;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.android.util.AndroidUtil;
import org.mapsforge.map.layer.cache.TileCache;
import org.mapsforge.map.layer.queue.Job;
import org.mapsforge.map.layer.renderer.DatabaseRenderer;
import org.mapsforge.map.layer.renderer.RendererJob;
import org.mapsforge.map.layer.renderer.TileRenderTask;
import org.mapsforge.map.model.DisplayModel;
import org.mapsforge.map.model.MapViewPosition;
import org.mapsforge.map.model.Model;
import org.mapsforge.map.reader.MapFile;
import org.mapsforge.map.reader.header.MapFileException;
import org.mapsforge.map.rendertheme.InternalRenderTheme;
import org.mapsforge.map.rendertheme.XmlRenderTheme;
import org.mapsforge.map.rendertheme.rule.RenderThemeFuture;

import org.mapsforge.core.graphics.GraphicFactory;
import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.core.model.LatLong;


import org.mapsforge.map.datastore.MapDataStore;
import org.mapsforge.map.datastore.MultiMapDataStore;

public class MapsforgeTileProvider implements MapTileProvider
{
	public static final String TAG = "MapsforgeTileProvider";
	
	private final GraphicFactory graphicFactory;
	private final MapViewPosition mapViewPosition;
	private final MapDataStore mapDataStore;
	private final DatabaseRenderer mapRenderer;
	protected final boolean transparent;
	private RenderThemeFuture renderer;
	private XmlRenderTheme renderTheme;
	private float textScale;
	int tileWidth = 256;
	int tileHeight = 256;
	String preferredLanguage = null;
	
	Map map;
	TileCache tileCache;
	Model displayModel;
	DisplayModel boundingBox;

	private final MapFile mapFileStore;
	
	/**
	 * A null or empty field falls back to the provider's defaults.
	 */
	public static class MapsforgeOptions {
		
		public String themeId = null;
		public Double overDrawFactor = null;
		public String preferredLanguage = null;
		public XmlRenderTheme renderTheme = null;
		
		void init(String themeId, Double overDraw, String preferredLanguage, XmlRenderTheme theme) {
			this.themeId = themeId;
			this.overDrawFactor = overDraw;
			this.preferredLanguage = preferredLanguage;
			this.renderTheme = theme;
		}
		
		public MapsforgeOptions() {
			init(null, null, null, null);
		}
		public MapsforgeOptions(String themeId) {
			init(themeId, null, null, null);
		}
		public MapsforgeOptions(Double overDraw) {
			init(null, overDraw, null, null);
		}
		public MapsforgeOptions(String themeId, String preferredLanguage) {
			init(themeId, null, preferredLanguage, null);
		}
		public MapsforgeOptions(Double overDraw, String preferredLanguage ) {
			init(null, overDraw, preferredLanguage, null);
		}
		public MapsforgeOptions(String themeId, Double overDraw) {
			init(themeId, overDraw, null, null);
		}
		public MapsforgeOptions(String themeId, Double overDraw, String preferredLanguage, XmlRenderTheme theme) {
			init(themeId, overDraw, preferredLanguage, theme);
		}
	}
	
	/**
	 * Declare a Mapsforge Layer. If the 'path' parameter is a directory all map files in this
	 * directory will be loaded. Only one directory is allowed.
	 */
	public MapsforgeTileProvider(Map map, String path, int tileWidth, int tileHeight) {
		this(map, path, tileWidth, tileHeight, null, null, false);
	}
	
	/**
	 * Declare a Mapsforge Layer. If the 'path' parameter is a directory all map files in this
	 * directory will be loaded. Only one directory is allowed.
	 */
	public MapsforgeTileProvider(Map map, String path, int tileWidth, int tileHeight, MapsforgeOptions mapsforgeOptions) {
		this(map, path, tileWidth, tileHeight, null, mapsforgeOptions, false);
	}
	
	public MapsforgeTileProvider(Map map, String path, int tileWidth, int tileHeight, TileCache tileCache, boolean clearCache) {
		this(map, path, tileWidth, tileHeight, tileCache, null, clearCache);
	}

	/**
	 * Declare a Mapsforge Layer. If the 'path' parameter is a directory all map files in this
	 * directory will be loaded. Only one directory is allowed.
	 */
	public MapsforgeTileProvider(Map map, String path, int tileWidth, int tileHeight, TileCache tileCache, MapsforgeOptions mapsforgeOptions, boolean clearCache) {
		
		// Every failure, including the checked Exception below, escapes unchanged through
		// sneakyThrow. The constructor declares no checked exceptions.
		try {

			this.map = map;
			Activity activity = null;
			if ( map != null )
				activity = map.getActivity();
			// A null map, map activity or path aborts construction.
			if ( map == null || activity == null || path == null ) {
				throw new Exception("Activity or File path not defined");
			} else {
				this.tileWidth = tileWidth;
				this.tileHeight = tileHeight;
			}
			
			String themeId = "InternalRenderTheme";
			// Default overdraw factor, used unless the options give one.
			double overDrawFactor = 1.2;
			
			if ( mapsforgeOptions != null ) {
				if ( mapsforgeOptions.overDrawFactor != null ) {
					overDrawFactor = mapsforgeOptions.overDrawFactor;
				}
				// An empty themeId or preferredLanguage counts as unset.
				if ( mapsforgeOptions.themeId != null && !mapsforgeOptions.themeId.isEmpty() ) {
					themeId = mapsforgeOptions.themeId;
				}
				if ( mapsforgeOptions.preferredLanguage != null && !mapsforgeOptions.preferredLanguage.isEmpty() ) {
					this.preferredLanguage = mapsforgeOptions.preferredLanguage;
				}
			}
		
			// An empty themeId or preferredLanguage counts as unset.
			if ( this.tileCache == null && tileCache == null ) {
				this.tileCache = createTileCache(activity, themeId, this.tileHeight, overDrawFactor, true);
			} else if ( tileCache != null ) {
				this.tileCache = tileCache;
			}
			
			// purge() runs on whichever cache was chosen or created above, and only when clearCache is
			// true.
			if (clearCache) {
				this.tileCache.purge();
			}			
			
			MultiMapDataStore mapDatabase = new MultiMapDataStore(MultiMapDataStore.DataPolicy.DEDUPLICATE);
			
			File dir = new File(path);
			Log.i(TAG, String.format("Looking for maps in: %s", dir.getName()));
			// A missing or unreadable path loads no maps and raises no error. Subdirectories are
			// skipped, so only one directory level is read.
			if ( dir.exists() && dir.canRead() ) {
				if ( dir.isDirectory() ) {
					for ( File f : dir.listFiles() ) {
						if ( f.isFile() ) 
							this.loadMapsforgeMap(mapDatabase, f);
					}
				} else {
					this.loadMapsforgeMap(mapDatabase, dir);
				}
			}
			
			this.graphicFactory = AndroidGraphicFactory.INSTANCE;
			this.transparent = false;

			this.displayModel = new Model();
			this.mapViewPosition = this.displayModel.mapViewPosition;
		
			// Needs this.map, which is set at the top of the constructor.
			this.updateMapPosition();
						
			this.mapDataStore = mapDatabase;
			this.mapFileStore = null;
			
			// Initialize Mapsforge for drawing the map tiles
			this.mapRenderer = new DatabaseRenderer(
					this.mapDataStore, 
					this.graphicFactory,
					this.tileCache, 
					null, 
					true,
					false,
					null);
			
			// Scale the text
			this.textScale = 1.0f;
			
			// boundingBox must be set before setXmlRenderTheme, which passes it to the render
			// theme thread.
			if ( this.boundingBox == null )
				this.boundingBox = this.displayModel.displayModel;

			// Set Render theme (use InternalRenderTheme OSMARENDER by default)
			XmlRenderTheme renderTheme = InternalRenderTheme.OSMARENDER;
			if (mapsforgeOptions != null) {
				if ( mapsforgeOptions.renderTheme != null )
					renderTheme = mapsforgeOptions.renderTheme;
			}
			// Runs last because startRenderThread reads graphicFactory and boundingBox.
			this.setXmlRenderTheme(renderTheme);
			
		} catch (Throwable e) {
			throw sneakyThrow(e);
		}
	}
	
	protected void updateMapPosition() {
		LatLng center = this.getMap().getCenter();
		this.mapViewPosition.setCenter(new LatLong(center.latitude, center.longitude));
		// The zoom level is truncated to a whole byte, so 14.7 becomes 14.
		this.mapViewPosition.setZoomLevel((byte)(int)this.getMap().getZoomLvl());
	}
	
	/**
	 * Create a Tile Cache object
	 */
	public static TileCache createTileCache(Activity activity, String themeId, int tileWidth, double overDraw, boolean persistent) {

		// A null themeId gets the same default the constructor uses.
		if ( themeId == null )
			themeId = "InternalRenderTheme";

		int capSize = Math.round(AndroidUtil.getMinimumCacheSize(activity, tileWidth, overDraw, 1.0f));

		return AndroidUtil.createExternalStorageTileCache(activity, themeId, capSize, tileWidth, persistent);
	}

	/**
	 * A file that throws MapFileException is logged and skipped. Loading goes on with the other
	 * files.
	 */
	public void loadMapsforgeMap(MultiMapDataStore mapDatabase, File mapFile) {
		try {

			// Every map file is opened with the preferred language from the options. It may be
			// null.
			mapDatabase.addMapDataStore(new MapFile(mapFile, this.getDefaultPreferredLanguage()), false, false);
			Log.i(TAG, String.format("Added map file: %s", mapFile.getName()));
			
		} catch (MapFileException e) {
			Log.w(TAG, String.format("Could not add map file: %s", mapFile.getName()));
		} 
	}
	
	/**
	 * Get the default preferred language to use in the renderer.
	 * 
	 * @return The default preferred language to use in the renderer. 
	 */
	public String getDefaultPreferredLanguage() {
		return this.preferredLanguage;
	}
	
	
	@Override
	public Tile getTile(int x, int y, int zoom)
	{
		byte[] imageData = this.renderTileBytes(x, y, zoom);
		// A null render result is returned as TileProvider.NO_TILE, not as an empty tile.
		if (imageData == null)
			return TileProvider.NO_TILE;
		else
			return new Tile(this.tileWidth, this.tileHeight, imageData);
	}

	// shared by all instances, so tiles are rendered one at a time
	final static Object renderLock = new Object();

	// number of render requests in progress
	int pendingRequests = 0;

	private byte[] renderTileBytes(int x, int y, int zoomLevel) 
	{		
		byte[] bytes;
		synchronized (renderLock)
		{
			// The counter changes only while renderLock is held. It is clamped so it never reads
			// below zero.
			++this.pendingRequests;
			bytes = renderTile(x,y,zoomLevel);
			--this.pendingRequests;
			if (this.pendingRequests < 0)
				this.pendingRequests = 0;
		}
		return bytes;
	}

	public void setXmlRenderTheme(XmlRenderTheme renderTheme)
	{
		this.renderTheme = renderTheme;
		// Each theme change builds a new RenderThemeFuture and starts a new thread for it. Jobs
		// created after this use the new one.
		this.startRenderThread();
	}

	protected void startRenderThread()
	{
		this.renderer = new RenderThemeFuture(
				this.graphicFactory,
				this.renderTheme, 
				this.boundingBox);
		
		(new Thread(this.renderer)).start();
	}

	protected RendererJob createJob(org.mapsforge.core.model.Tile key)
	{
		return new RendererJob(key, this.mapDataStore, this.renderer, this.getBoundingBox(), this.textScale, this.transparent, false);
	}

	protected byte[] renderTile(int x, int y, int tileZoom)
	{
		Set<Job> jobSet = new HashSet<Job>();
		
		// The key's last argument is tileHeight, so tiles are assumed square. The default is 256
		// by 256.
		org.mapsforge.core.model.Tile key = new org.mapsforge.core.model.Tile(x, y, (byte) tileZoom, this.tileHeight);

		RendererJob job = createJob(key);
		jobSet.add(job);

		if (tileCache != null)
			this.tileCache.setWorkingSet(jobSet);

		// A second job is built from a new key with the same x, y and zoom. The cache lookup below
		// uses this job, not the one passed to setWorkingSet().
		job = createJob(new org.mapsforge.core.model.Tile(x, y, (byte) tileZoom, this.tileHeight));

		TileBitmap tileBitmap = null;
		if ( tileCache != null )
			tileBitmap = this.tileCache.getImmediately(job);
		byte[] bytes;
		if (tileBitmap == null)
		{
			bytes = (new TileRenderTask(job, this.mapRenderer, this.tileCache)).renderToPng();
		}
		else
		{
			// re-render a cached tile only if it is stale and not already queued
			if (this.isCacheStale(key, tileBitmap) && !this.tileCache.containsKey(job))
			{
				bytes = (new TileRenderTask(job, this.mapRenderer, this.tileCache)).renderToPng();
			}
			else
			{
				bytes = this.bitmapToPng(tileBitmap);
			}
			// decrementRefCount() is called only on a bitmap that came from the cache, whichever branch produced
			// the bytes.
			tileBitmap.decrementRefCount();
		}
		return bytes;

	}

	protected byte[] bitmapToPng(TileBitmap tileBitmap) {
		ByteArrayOutputStream outputSteam = new ByteArrayOutputStream();
		// PNG is lossless, so Android ignores the quality value of 100.
		AndroidGraphicFactory.getBitmap(tileBitmap).compress(Bitmap.CompressFormat.PNG, 100, outputSteam);
		return outputSteam.toByteArray();
	}

	protected synchronized DisplayModel getBoundingBox() {
		return this.boundingBox;
	}

	protected Map getMap() {
		return this.map;
	}

	protected boolean isCacheStale(org.mapsforge.core.model.Tile key, TileBitmap bitmap) {
		// Stale when the data store's value for this key is greater than the bitmap's timestamp.
		return mapDataStore.getDataTimestamp(key) > bitmap.getTimestamp();
	}

	// rethrows any throwable unchanged without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
