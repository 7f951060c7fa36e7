package transform;

import java.util.ArrayList;

/**
 * Converts a point between geographic coordinates (EPSG:4326, degrees) and spherical Mercator
 * (EPSG:900913, metres), the two projections the map uses.
 */
public class ProjectionConverter {

	public static final String GEOGRAPHIC = "EPSG:4326";
	public static final String SPHERICAL_MERCATOR = "EPSG:900913";

	/**
	 * Earth radius of the spherical Mercator projection, in metres.
	 */
	private static final double RADIUS = 6378137.0;

	/**
	 * Returns [x, y] as two Doubles. Any other pair of projections, or a null one, throws.
	 */
	public static ArrayList convert(String fromProj, String toProj, double x, double y) throws Exception {
		double newX, newY;
		if (GEOGRAPHIC.equals(fromProj) && SPHERICAL_MERCATOR.equals(toProj)) {
			newX = Math.toRadians(x) * RADIUS;
			newY = Math.log(Math.tan(Math.PI / 4 + Math.toRadians(y) / 2)) * RADIUS;
		} else if (SPHERICAL_MERCATOR.equals(fromProj) && GEOGRAPHIC.equals(toProj)) {
			newX = Math.toDegrees(x / RADIUS);
			newY = Math.toDegrees(2 * Math.atan(Math.exp(y / RADIUS)) - Math.PI / 2);
		} else {
			throw new Exception("Unsupported conversion from " + fromProj + " to " + toProj);
		}
		ArrayList xy = new ArrayList();
		xy.add(Double.valueOf(newX));
		xy.add(Double.valueOf(newY));
		return xy;
	}
}
