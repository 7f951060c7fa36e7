package com.solviren.android.maps;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;

class a0_2 implements z_2 {

	private z_2 a;

	private MapView b;

	// rotates map points into view points
	private Matrix c;

	// rotates view points back into map points
	private Matrix d;

	private float[] e = new float[2];
	
	private float[] f = new float[2];
	
	Point g = null;

	private RectF h = new RectF();
	
	private void e(float[] floatValues, Point result) {
		// Casting truncates toward zero, so -0.7 becomes 0.
		result.set((int)floatValues[0], (int)floatValues[1]);
	}

	@Override
	public int a(b_2 bbox, int padx, int pady) { return this.a.a(bbox, padx, pady); }
	
	@Override
	public int b(int zoom) { return this.a.b(zoom); }
	
	/**
	 * The view point is converted into map space before delegating, so rotation and the S offset
	 * are undone first.
	 */
	@Override
	public i_2 c(int x, int y) {
		Point p = new Point(x, y);
		p = f(p.x, p.y, p);
		return a.c(p.x, p.y);
	}

	@Override
	public Point d(i_2 geoPoint, Point reuse) {
		// The inverse of c: the point is projected in map space, then shifted and rotated into
		// view space.
		Point result = a.d(geoPoint, reuse);
		result = j(result.x, result.y, result);
		return result;
	}

	public Point f(int x, int y, Point result) {
		if (result == null) {
			result = new Point(x, y);
		}
		else {
			result.set(x, y);
		}

		// Rotation is undone with d before the centre shift. j applies the same steps in reverse
		// order.
		if (b.getMapRotation() != 0) {
			e[0] = x;
			e[1] = y;
			d.mapPoints(e);
			e(e, result);
		}

		return g(result.x, result.y, result);
	}
	
	
	Point g(int mapX, int mapY, Point result) {
		if (result == null) {
			result = new Point(mapX, mapY);
		}
		else {
			result.set(mapX, mapY);
		}

		if (b.S == null) {
			return result;
		}

		// Shifts by half the map size minus S. With a width of 800 and S.x of 300, x grows by 100.
		// h undoes this.
		result.x = mapX + ((b.getMapWidth() >> 1) - b.S.x);
		result.y = mapY + ((b.getMapHeight() >> 1) - b.S.y);

		return result;
	}

	Point h(int mapX, int mapY, Point result) {
		if (result == null) {
			result = new Point(mapX, mapY);
		}
		else {
			result.set(mapX, mapY);
		}

		if (b.S == null) {
			return result;
		}

		// The inverse of g. With the same numbers, x shrinks by 100.
		result.x = mapX + (b.S.x - (b.getMapWidth() >> 1));
		result.y = mapY + (b.S.y - (b.getMapHeight() >> 1));

		return result;
	}
	
	Rect i(Rect rect) {
		if (b.S == null) {
			return rect;
		}

		rect.offset(b.S.x - (b.getMapWidth() >> 1), b.S.y - (b.getMapHeight() >> 1));
		return rect;
	}
	
	
	
	public Point j(int x, int y, Point result) {
		if (result == null) {
			result = new Point(x, y);
		}
		else {
			result.set(x, y);
		}

		result = h(x, y, result);

		if (b.getMapRotation() != 0) {
			f[0] = result.x;
			f[1] = result.y;
			c.mapPoints(f);
			e(f, result);
		}

		return result;
	}

	/**
	 * mapRect gives the bounding box of the rotated corners, so a rotated rectangle can grow.
	 */
	public void k(Rect rect) {
		h.set(rect);
		d.mapRect(h);
		h.round(rect);
	}

	// rotation by angle around (rotx, roty); an angle of 0 clears it
	public void l(float angle, int rotx, int roty) {
		Matrix forward = c;
		Matrix inverse = d;

		// A zero angle resets both matrices and clears g.
		if (angle == 0) {
			forward.reset();
			inverse.reset();
			g = null;
		}
		else {
			// d rotates by -angle, and c is set to its inverse, so c rotates by +angle around
			// (rotx, roty).
			inverse.reset();
			inverse.setRotate(-angle, rotx, roty);
			forward.reset();
			inverse.invert(forward);
		}
	}

	public a0_2(MapView mapView, y_2 projection) {
		this.b = mapView;
		this.a = (z_2) projection;
		c = new Matrix();
		d = new Matrix();
	}

	public y_2 getProjection() {
		return a;
	}
}
