package com.solviren.android.maps;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

class RotatedProjection implements ZoomProjection {

	private ZoomProjection projection;

	private MapView mapView;

	// rotates map points into view points
	private Matrix rotation;

	// rotates view points back into map points
	private Matrix inverseRotation;

	private float[] unrotateValues = new float[2];
	
	private float[] rotateValues = new float[2];
	
	Point g = null;

	private RectF rotatedBounds = new RectF();
	
	private void setPoint(float[] floatValues, Point result) {
		// Casting truncates toward zero, so -0.7 becomes 0.
		result.set((int)floatValues[0], (int)floatValues[1]);
	}

	@Override
	public int zoomToFit(BoundingBox bbox, int padx, int pady) { return this.projection.zoomToFit(bbox, padx, pady); }
	
	@Override
	public int zoomScale(int zoom) { return this.projection.zoomScale(zoom); }
	
	/**
	 * The view point is converted into map space before delegating, so rotation and the S offset
	 * are undone first.
	 */
	@Override
	public GeoPoint fromPixels(int x, int y) {
		Point p = new Point(x, y);
		p = viewToMap(p.x, p.y, p);
		return projection.fromPixels(p.x, p.y);
	}

	@Override
	public Point toPixels(GeoPoint geoPoint, Point reuse) {
		// The inverse of fromPixels: the point is projected in map space, then shifted and rotated
		// into view space.
		Point result = projection.toPixels(geoPoint, reuse);
		result = mapToView(result.x, result.y, result);
		return result;
	}

	public Point viewToMap(int x, int y, Point result) {
		if (result == null) {
			result = new Point(x, y);
		}
		else {
			result.set(x, y);
		}

		// Rotation is undone with inverseRotation before the centre shift. mapToView applies the
		// same steps in reverse order.
		if (mapView.getMapRotation() != 0) {
			unrotateValues[0] = x;
			unrotateValues[1] = y;
			inverseRotation.mapPoints(unrotateValues);
			setPoint(unrotateValues, result);
		}

		return offsetToMap(result.x, result.y, result);
	}
	
	
	Point offsetToMap(int mapX, int mapY, Point result) {
		if (result == null) {
			result = new Point(mapX, mapY);
		}
		else {
			result.set(mapX, mapY);
		}

		if (mapView.S == null) {
			return result;
		}

		// Shifts by half the map size minus S. With a width of 800 and S.x of 300, x grows by 100.
		// offsetToView undoes this.
		result.x = mapX + ((mapView.getMapWidth() >> 1) - mapView.S.x);
		result.y = mapY + ((mapView.getMapHeight() >> 1) - mapView.S.y);

		return result;
	}

	Point offsetToView(int mapX, int mapY, Point result) {
		if (result == null) {
			result = new Point(mapX, mapY);
		}
		else {
			result.set(mapX, mapY);
		}

		if (mapView.S == null) {
			return result;
		}

		// The inverse of offsetToMap. With the same numbers, x shrinks by 100.
		result.x = mapX + (mapView.S.x - (mapView.getMapWidth() >> 1));
		result.y = mapY + (mapView.S.y - (mapView.getMapHeight() >> 1));

		return result;
	}
	
	Rect offsetToView(Rect rect) {
		if (mapView.S == null) {
			return rect;
		}

		rect.offset(mapView.S.x - (mapView.getMapWidth() >> 1), mapView.S.y - (mapView.getMapHeight() >> 1));
		return rect;
	}
	
	
	
	public Point mapToView(int x, int y, Point result) {
		if (result == null) {
			result = new Point(x, y);
		}
		else {
			result.set(x, y);
		}

		result = offsetToView(x, y, result);

		if (mapView.getMapRotation() != 0) {
			rotateValues[0] = result.x;
			rotateValues[1] = result.y;
			rotation.mapPoints(rotateValues);
			setPoint(rotateValues, result);
		}

		return result;
	}

	/**
	 * mapRect gives the bounding box of the rotated corners, so a rotated rectangle can grow.
	 */
	public void unrotate(Rect rect) {
		rotatedBounds.set(rect);
		inverseRotation.mapRect(rotatedBounds);
		rotatedBounds.round(rect);
	}

	// rotation by angle around (rotx, roty); an angle of 0 clears it
	public void setRotation(float angle, int rotx, int roty) {
		Matrix forward = rotation;
		Matrix inverse = inverseRotation;

		// A zero angle resets both matrices and clears g.
		if (angle == 0) {
			forward.reset();
			inverse.reset();
			g = null;
		}
		else {
			// inverseRotation rotates by -angle, and rotation is set to its inverse, so rotation
			// turns by +angle around (rotx, roty).
			inverse.reset();
			inverse.setRotate(-angle, rotx, roty);
			forward.reset();
			inverse.invert(forward);
		}
	}

	public RotatedProjection(MapView mapView, Projection2 projection) {
		this.mapView = mapView;
		this.projection = (ZoomProjection) projection;
		rotation = new Matrix();
		inverseRotation = new Matrix();
	}

	public Projection2 getProjection() {
		return projection;
	}
}
