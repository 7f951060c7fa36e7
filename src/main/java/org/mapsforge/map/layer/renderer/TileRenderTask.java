package org.mapsforge.map.layer.renderer;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

import org.mapsforge.core.graphics.TileBitmap;
import org.mapsforge.map.android.graphics.AndroidGraphicFactory;
import org.mapsforge.map.layer.cache.TileCache;

/**
 * The project's own helper (not part of mapsforge): renders one RendererJob's tile with a
 * DatabaseRenderer, stores the bitmap in the tile cache and hands back the tile as PNG bytes.
 * It does for a single tile what mapsforge's MapWorkerPool does for a map view. It lives in this
 * package because DatabaseRenderer.removeTileInProgress(Tile) is package-private.
 */
public class TileRenderTask {

	private final RendererJob job;
	private final DatabaseRenderer renderer;
	private final TileCache tileCache;

	/**
	 * @param job the tile to render
	 * @param renderer the renderer that draws it
	 * @param tileCache where the rendered bitmap is stored; may be null
	 */
	public TileRenderTask(RendererJob job, DatabaseRenderer renderer, TileCache tileCache) {
		this.job = job;
		this.renderer = renderer;
		this.tileCache = tileCache;
	}

	/**
	 * Renders the tile, puts it into the cache and returns it as PNG bytes.
	 *
	 * @return the PNG bytes, or null when the renderer produced no bitmap (e.g. the render theme
	 *         failed or the tile lies outside the map and the theme has no outside background)
	 */
	public byte[] renderToPng() {
		this.job.renderThemeFuture.incrementRefCount();
		TileBitmap bitmap = null;
		try {
			bitmap = this.renderer.executeJob(this.job);
			if (bitmap == null) {
				return null;
			}
			if (this.tileCache != null) {
				this.tileCache.put(this.job, bitmap);
			}
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// PNG is lossless, so Android ignores the quality value of 100.
			AndroidGraphicFactory.getBitmap(bitmap).compress(Bitmap.CompressFormat.PNG, 100, outputStream);
			return outputStream.toByteArray();
		} finally {
			this.renderer.removeTileInProgress(this.job.tile);
			if (bitmap != null) {
				bitmap.decrementRefCount();
			}
			this.job.renderThemeFuture.decrementRefCount();
		}
	}
}
