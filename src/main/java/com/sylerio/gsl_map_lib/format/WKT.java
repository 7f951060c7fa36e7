package com.sylerio.gsl_map_lib.format;

import android.util.Log;

import com.sylerio.gsl_map_lib.Format;
import com.sylerio.gsl_map_lib.Geometry;
import com.sylerio.gsl_map_lib.geometry.Collection;
import com.sylerio.gsl_map_lib.geometry.LineString;
import com.sylerio.gsl_map_lib.geometry.LinearRing;
import com.sylerio.gsl_map_lib.geometry.MultiLineString;
import com.sylerio.gsl_map_lib.geometry.MultiPoint;
import com.sylerio.gsl_map_lib.geometry.MultiPolygon;
import com.sylerio.gsl_map_lib.geometry.Point;
import com.sylerio.gsl_map_lib.geometry.Polygon;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Well-Known-Text (WKT) format for vector data (geometries).
 */
public class WKT extends Format {

    /** The WKT geometry type descriptors **/
    public enum WKTGeometryTypes {

        /** The geometry types supported by WKT specification **/
        POINT, MULTIPOINT, LINESTRING, MULTILINESTRING, POLYGON, MULTIPOLYGON, GEOMETRYCOLLECTION;

    }

    /** The Geometry types **/
    public enum GeometryTypes {

        /**
         * Geometry type
         */
        Point, MultiPoint, LineString, MultiLineString, Polygon, MultiPolygon, Collection;

    }

    /** The regular expression for a WKT geometry **/
    static String geometryPattern = "^\\s*(\\w+)\\s*\\(\\s*(.*)\\s*\\)\\s*$";

    /** The regular expression to identify whitespaces **/
    static String whitespacePattern = "\\s+";

    /** The regular expression for separators between geometry components **/
    static String componentSeparatorPattern = "\\)\\s*,\\s*\\(";

    /** The regular expression for separator between polygons **/
    static String polygonSeparatorPattern = "\\)\\s*\\)\\s*,\\s*\\(\\s*\\(";

    /** The regular expression for optional parentheses **/
    static String parenthesesPattern = "^\\s*\\(?(.*?)\\)?\\s*$";

    /**
     * Read a Geometry from a WKT string with the default projection.
     * 
     * @param strGeometry
     *            The WKT string describing the geometry
     * @return the geometry read or null
     */
    public Geometry parseGeometry(String strGeometry) {

        // A null projection falls back to internalProjection inside the two-argument overload.
        return parseGeometry(strGeometry, null);

    }

    /**
     * Read a Geometry from a WKT string.
     * 
     * @param strGeometry
     *            The WKT string describing the geometry
     * @param projection
     *            Identifies the projection (e.g. EPSG:4326) of the geometry or null to use internal one
     * @return the geometry read or null
     */
    public Geometry parseGeometry(String strGeometry, String projection) {

        // Manage null internal projection
        if (projection == null) {
            // internalProjection may itself be null. Geometries are then built without a
            // projection.
            projection = internalProjection;
        }

        // Replace newline characters with spaces
        String strGeometryClean = strGeometry.replaceAll("[\\n\\r]", " ");

        // Read geometry type and data
        Pattern geometryRegex = Pattern.compile(geometryPattern);
        // The (.*) group does not match line breaks, which is why they were replaced with spaces
        // above. Without that, multi-line WKT would not match at all. Example: "POINT (1 2)" gives
        // group 1 "POINT" and group 2 "1 2".
        Matcher matcher = geometryRegex.matcher(strGeometryClean);
        if (matcher.matches()) {

            // Extract type and data
            String geometryType = matcher.group(1).toUpperCase();
            // For nested types the inner parentheses are kept. For example "MULTIPOINT((1 2),(3
            // 4))" yields "(1 2),(3 4)".
            String geometryData = matcher.group(2);

            // Check if a supported geometry
            try {
                // valueOf throws IllegalArgumentException for any name outside WKTGeometryTypes. A
                // tagged form such as "POINT Z (1 2 3)" does not match geometryPattern at all and
                // yields null.
                switch (WKTGeometryTypes.valueOf(geometryType)) {
                case POINT:
                    return parsePoint(geometryData, projection);
                case MULTIPOINT:
                    return parseMultiPoint(geometryData, projection);
                case LINESTRING:
                    return parseLineString(geometryData, projection);
                case MULTILINESTRING:
                    return parseMultiLineString(geometryData, projection);
                case POLYGON:
                    return parsePolygon(geometryData, projection);
                case MULTIPOLYGON:
                    return parseMultiPolygon(geometryData, projection);
                case GEOMETRYCOLLECTION:
                    return parseGeometryCollection(geometryData, projection);
                }
            } catch (IllegalArgumentException ex) {
                // NumberFormatException from Double.parseDouble in parsePoint is a subclass of
                // IllegalArgumentException. It is therefore also caught here, logged as
                // unsupported, and turns into a null result.
                Log.e("[WKT]", "parseGeometry: WKT geometry not supported");
            }

        }

        // Geometry type not supported or invalid geometry
        return null;

    }

    /**
     * Extract a WKT string describing the Collection.
     * 
     * @param geometry
     *            The geometry to be transformed
     * @return The WKT string describing the geometry or null
     */
    public String extractCollection(Collection geometry) {

        // Convert geometry to extracted format
        if (geometry != null) {
            // Extract type and coordinates
            ArrayList<String> components = new ArrayList<String>();
            // Each member goes through extractGeometry, so it carries its own type prefix, e.g.
            // "POINT(1.0 2.0 3.0)".
            for (Geometry component : geometry.getComponents()) {
                String componentStr = extractGeometry(component);
                components.add(componentStr);
            }
            if (components.isEmpty() == false) {
                // ArrayList.toString gives "[a, b]". Dropping the brackets and the ", " separators
                // gives "a,b".
                String strGeometry = components.toString();
                if (strGeometry != null && strGeometry.isEmpty() == false) {
                    strGeometry = strGeometry.substring(1, strGeometry.length() - 1).replaceAll(", ", ",");
                    return strGeometry;
                }
            }
        }

        // Unknown format
        return null;

    }

    /**
     * Extract a WKT string describing the geometry.
     * 
     * @param geometry
     *            The geometry to be extracted
     * @return The WKT string describing the geometry
     */
    public String extractGeometry(Geometry geometry) {

        String result = null;

        // Convert geometry to extracted format
        if (geometry != null) {
            try {
                // Extract geometry type
                String type = geometry.getType();
                // The upper-cased type becomes the WKT keyword. "Collection" is prefixed below to
                // become "GEOMETRYCOLLECTION".
                String typeUpper = type.toUpperCase();

                // Extract the coordinates projection code (use the specified one or convert coordinates)
                String geometryCoordsProjection = geometry.getProjection();

                // Use the internal projection if the geometry has none
                if (geometryCoordsProjection == null) {
                    geometryCoordsProjection = internalProjection;
                }

                // Reproject to the external projection if it differs
                String reprojection = null;
                // Reprojection happens only when both the geometry's projection and
                // externalProjection are non-empty and they differ. Otherwise coordinates are
                // written as they are.
                if (geometryCoordsProjection != null && geometryCoordsProjection.isEmpty() == false) {
                    if (externalProjection != null && externalProjection.isEmpty() == false) {
                        if (geometryCoordsProjection.equals(externalProjection) == false) {

                            // Convert projection to external one
                            reprojection = externalProjection;

                        }
                    }
                }

                // Extract type and coordinates
                try {
                    String features = null;
                    // valueOf needs the exact case returned by getType(), e.g. "Point". Any other
                    // name throws IllegalArgumentException, caught below, and null is returned.
                    switch (GeometryTypes.valueOf(type)) {
                    case Collection:
                        typeUpper = "GEOMETRY" + typeUpper;
                        Collection collection = (Collection) geometry;
                        if (reprojection != null) {
                            // Create a cloned geometry and convert it
                            collection = (Collection) collection.clone();
                            collection.changeProjection(reprojection);
                        }
                        features = extractCollection(collection);
                        break;
                    case MultiLineString:
                        MultiLineString multilinestring = (MultiLineString) geometry;
                        if (reprojection != null) {
                            // Create a cloned geometry and convert it
                            multilinestring = (MultiLineString) multilinestring.clone();
                            multilinestring.changeProjection(reprojection);
                        }
                        features = extractMultiLineString(multilinestring);
                        break;
                    case MultiPoint:
                        MultiPoint multipoint = (MultiPoint) geometry;
                        if (reprojection != null) {
                            // Create a cloned geometry and convert it
                            multipoint = (MultiPoint) multipoint.clone();
                            multipoint.changeProjection(reprojection);
                        }
                        features = extractMultiPoint(multipoint);
                        break;
                    case MultiPolygon:
                        MultiPolygon multipolygon = (MultiPolygon) geometry;
                        if (reprojection != null) {
                            // Create a cloned geometry and convert it
                            multipolygon = (MultiPolygon) multipolygon.clone();
                            multipolygon.changeProjection(reprojection);
                        }
                        features = extractMultiPolygon(multipolygon);
                        break;
                    case LineString:
                        LineString linestring = (LineString) geometry;
                        if (reprojection != null) {
                            // Create a cloned geometry and convert it
                            linestring = (LineString) linestring.clone();
                            linestring.changeProjection(reprojection);
                        }
                        features = extractLineString(linestring);
                        break;
                    case Point:
                        Point point = (Point) geometry;
                        if (reprojection != null) {
                            // Create a cloned geometry and convert it
                            point = (Point) point.clone();
                            point.changeProjection(reprojection);
                        }
                        features = extractPoint(point);
                        break;
                    case Polygon:
                        Polygon polygon = (Polygon) geometry;
                        if (reprojection != null) {
                            // Create a cloned geometry and convert it
                            polygon = (Polygon) polygon.clone();
                            polygon.changeProjection(reprojection);
                        }
                        features = extractPolygon(polygon);
                        break;
                    }
                    if (features != null) {
                        // The keyword is placed directly before the parentheses with no space.
                        // Example: a point with x=1.5, y=2.5, z=3.0 becomes "POINT(1.5 2.5 3.0)".
                        result = typeUpper + "(" + features + ")";
                    }
                } catch (IllegalArgumentException ex) {
                    // An unknown geometry type leaves result null.
                    Log.e("[WKT]", "extractGeometry: geometry type not supported");
                    ex.printStackTrace();
                }
            } catch (Exception ex) {
                // Any other failure while reprojecting or extracting also leaves result null
                // instead of propagating.
                Log.e("[WKT]", "extractGeometry: error extracting geometry");
                ex.printStackTrace();
            }
        }

        return result;

    }

    /**
     * Extract a WKT string describing the LineString.
     * 
     * @param geometry
     *            The geometry to be transformed
     * @return The WKT string describing the geometry or null
     */
    public String extractLineString(LineString geometry) {

        // Convert geometry to extracted format
        if (geometry != null) {
            // Extract coordinates
            ArrayList<String> components = new ArrayList<String>();
            for (Geometry component : geometry.getComponents()) {
                // Every component of a LineString is cast to Point. A component of another type
                // would throw ClassCastException.
                String componentStr = extractPoint((Point) component);
                components.add(componentStr);
            }
            if (components.isEmpty() == false) {
                // Example: points "1.0 2.0 3.0" and "4.0 5.0 6.0" become "1.0 2.0 3.0,4.0 5.0
                // 6.0".
                String strGeometry = components.toString();
                if (strGeometry != null && strGeometry.isEmpty() == false) {
                    strGeometry = strGeometry.substring(1, strGeometry.length() - 1).replaceAll(", ", ",");
                    return strGeometry;
                }
            }
        }

        // Unknown format
        return null;

    }

    /**
     * Extract a WKT string describing the MultiLineString.
     * 
     * @param geometry
     *            The geometry to be transformed
     * @return The WKT string describing the geometry or null
     */
    public String extractMultiLineString(MultiLineString geometry) {

        // Convert geometry to extracted format
        if (geometry != null) {
            // Extract coordinates
            ArrayList<String> components = new ArrayList<String>();
            for (Geometry component : geometry.getComponents()) {
                String componentStr = extractLineString((LineString) component);
                // Each line is wrapped in its own parentheses, giving "(x y z,x y z),(x y z,x y
                // z)".
                componentStr = "(" + componentStr + ")";
                components.add(componentStr);
            }
            if (components.isEmpty() == false) {
                String strGeometry = components.toString();
                if (strGeometry != null && strGeometry.isEmpty() == false) {
                    strGeometry = strGeometry.substring(1, strGeometry.length() - 1).replaceAll(", ", ",");
                    return strGeometry;
                }
            }
        }

        // Unknown format
        return null;

    }

    /**
     * Extract a WKT string describing the MultiPoint.
     * 
     * @param geometry
     *            The geometry to be transformed
     * @return The WKT string describing the geometry or null
     */
    public String extractMultiPoint(MultiPoint geometry) {

        // Convert geometry to extracted format
        if (geometry != null) {
            // Extract coordinates
            ArrayList<String> components = new ArrayList<String>();
            for (Geometry featureobj : geometry.getComponents()) {
                Point feature = (Point) featureobj;
                // Null points and points that produce no text are skipped here, so they leave no
                // empty "()" entries.
                if (feature != null) {
                    String componentStr = extractPoint(feature);
                    if (componentStr != null) {
                        componentStr = "(" + componentStr + ")";
                        components.add(componentStr);
                    }
                }
            }
            if (components.isEmpty() == false) {
                String strGeometry = components.toString();
                if (strGeometry != null && strGeometry.isEmpty() == false) {
                    strGeometry = strGeometry.substring(1, strGeometry.length() - 1).replaceAll(", ", ",");
                    return strGeometry;
                }
            }
        }

        // Unknown format
        return null;

    }

    /**
     * Extract a WKT string describing the MultiPolygon.
     * 
     * @param geometry
     *            The geometry to be transformed
     * @return The WKT string describing the geometry or null
     */
    public String extractMultiPolygon(MultiPolygon geometry) {

        // Convert geometry to extracted format
        if (geometry != null) {
            // Extract coordinates
            ArrayList<String> components = new ArrayList<String>();
            for (Geometry component : geometry.getComponents()) {
                String componentStr = extractPolygon((Polygon) component);
                // extractPolygon already wraps each ring in parentheses, so each polygon ends up
                // as "((...),(...))".
                componentStr = "(" + componentStr + ")";
                components.add(componentStr);
            }
            if (components.isEmpty() == false) {
                String strGeometry = components.toString();
                if (strGeometry != null && strGeometry.isEmpty() == false) {
                    strGeometry = strGeometry.substring(1, strGeometry.length() - 1).replaceAll(", ", ",");
                    return strGeometry;
                }
            }
        }

        // Unknown format
        return null;

    }

    /**
     * Extract a WKT string describing the Point.
     * 
     * @param geometry
     *            The geometry to be transformed
     * @return The WKT string describing the geometry or null
     */
    public String extractPoint(Point geometry) {

        // Convert geometry to extracted format
        if (geometry != null) {

            // Extract x, y and z coordinates of the point
            return geometry.getX() + " " + geometry.getY() + " " + geometry.getZ();

        }

        // Unknown format
        return null;

    }

    /**
     * Extract a WKT string describing the Polygon
     * 
     * @param geometry
     *            The geometry to be transformed
     * @return The WKT string describing the geometry or null
     */
    public String extractPolygon(Polygon geometry) {

        // Convert geometry to extracted format
        if (geometry != null) {
            // Extract coordinates
            ArrayList<String> components = new ArrayList<String>();
            for (Geometry component : geometry.getComponents()) {
                // Each ring is written as a line string in its own parentheses. extractGeometry
                // then adds the outer "POLYGON(" and ")".
                String componentStr = extractLineString((LineString) component);
                componentStr = "(" + componentStr + ")";
                components.add(componentStr);
            }
            if (components.isEmpty() == false) {
                String strGeometry = components.toString();
                if (strGeometry != null && strGeometry.isEmpty() == false) {
                    strGeometry = strGeometry.substring(1, strGeometry.length() - 1).replaceAll(", ", ",");
                    return strGeometry;
                }
            }
        }

        // Unknown format
        return null;

    }

    /**
     * Extract a GeometryCollection from a WKT string.
     * 
     * @param strGeometry
     *            The WKT string describing the geometry
     * @param projection
     *            Identifies the projection (e.g. EPSG:4326) of the geometry or null to use internal one
     * @return the collection read or null
     */
    public Collection parseGeometryCollection(String strGeometry, String projection) {

        // Parse WKT string
        if (strGeometry != null && strGeometry.isEmpty() == false) {

            // Manage undefined internal projection
            if (projection == null) {
                projection = internalProjection;
            }

            // Split geometry components (a comma followed by a geometry type starts a new component)
            String[] components = strGeometry.replaceAll(",\\s*([A-Za-z])", "|$1").trim().split("\\|");

            // Parse components
            ArrayList<Geometry> componentGeometries = new ArrayList<Geometry>();
            for (String component : components) {
                Geometry componentGeometry = parseGeometry(component, projection);
                // Members that fail to parse are logged and dropped. The collection is still
                // returned, possibly with no members.
                if (componentGeometry != null) {
                    componentGeometries.add(componentGeometry);
                } else {
                    Log.e("[WKT]", "parseGeometryCollection: error parsing component");
                }
            }

            // Convert to internal format
            Collection geometry = null;
            // projection is null here only when internalProjection was null as well.
            if (projection != null) {
                geometry = new Collection(componentGeometries, projection);
            } else {
                geometry = new Collection(componentGeometries);
            }

            return geometry;

        }

        // Parse error
        return null;

    }

    /**
     * Extract a LineString from a WKT string.
     * 
     * @param strGeometry
     *            The WKT string describing the geometry
     * @param projection
     *            Identifies the projection (e.g. EPSG:4326) of the geometry or null to use internal one
     * @return the linestring read or null
     */
    public LineString parseLineString(String strGeometry, String projection) {

        // Parse WKT string
        if (strGeometry != null && strGeometry.isEmpty() == false) {

            // Manage undefined internal projection
            if (projection == null) {
                projection = internalProjection;
            }

            // Split geometry components
            String[] components = strGeometry.trim().split(",");

            // Parse components
            ArrayList<Geometry> componentGeometries = new ArrayList<Geometry>();
            for (String component : components) {
                Point componentGeometry = parsePoint(component, projection);
                // A vertex with fewer than two values is logged and dropped. A non-numeric value
                // throws NumberFormatException instead.
                if (componentGeometry != null) {
                    componentGeometries.add(componentGeometry);
                } else {
                    Log.e("[WKT]", "parseLineString: error parsing component");
                }
            }

            // Convert to internal format
            LineString geometry = null;
            if (projection != null) {
                geometry = new LineString(componentGeometries, projection);
            } else {
                geometry = new LineString(componentGeometries);
            }

            return geometry;

        }

        // Parse error
        return null;

    }

    /**
     * Extract a MultiLineString from a WKT string.
     * 
     * @param strGeometry
     *            The WKT string describing the geometry
     * @param projection
     *            Identifies the projection (e.g. EPSG:4326) of the geometry or null to use internal one
     * @return the MultiLineString read or null
     */
    public MultiLineString parseMultiLineString(String strGeometry, String projection) {

        // Parse WKT string
        if (strGeometry != null && strGeometry.isEmpty() == false) {

            // Manage undefined internal projection
            if (projection == null) {
                projection = internalProjection;
            }

            // Split geometry components
            String[] components = strGeometry.trim().split(componentSeparatorPattern);

            // Parse components
            ArrayList<Geometry> componentGeometries = new ArrayList<Geometry>();
            for (String component : components) {
                // Removes at most one leading "(" and one trailing ")" left by the split. For
                // example "(0 0,1 1" becomes "0 0,1 1".
                String componentData = component.replaceAll(parenthesesPattern, "$1");
                LineString componentGeometry = parseLineString(componentData, projection);
                if (componentGeometry != null) {
                    componentGeometries.add(componentGeometry);
                } else {
                    Log.e("[WKT]", "MultiLineString: error parsing component");
                }
            }

            // Convert to internal format
            MultiLineString geometry = null;
            if (projection != null) {
                geometry = new MultiLineString(componentGeometries, projection);
            } else {
                geometry = new MultiLineString(componentGeometries);
            }

            return geometry;

        }

        // Parse error
        return null;

    }

    /**
     * Extract a MultiPoint from a WKT string.
     * 
     * @param strGeometry
     *            The WKT string describing the geometry
     * @param projection
     *            Identifies the projection (e.g. EPSG:4326) of the geometry or null to use internal one
     * @return the multipoint read or null
     */
    public MultiPoint parseMultiPoint(String strGeometry, String projection) {

        // Parse WKT string
        if (strGeometry != null && strGeometry.isEmpty() == false) {

            // Manage undefined internal projection
            if (projection == null) {
                projection = internalProjection;
            }

            // Split geometry components
            String[] components = strGeometry.trim().split(",");

            // Parse components
            ArrayList<Geometry> componentGeometries = new ArrayList<Geometry>();
            for (String component : components) {
                String componentData = component.replaceAll(parenthesesPattern, "$1");
                Point componentGeometry = parsePoint(componentData, projection);
                if (componentGeometry != null) {
                    componentGeometries.add(componentGeometry);
                } else {
                    Log.e("[WKT]", "parseMultiPoint: error parsing component");
                }
            }

            // Convert to internal format
            MultiPoint geometry = null;
            if (projection != null) {
                geometry = new MultiPoint(componentGeometries, projection);
            } else {
                geometry = new MultiPoint(componentGeometries);
            }

            return geometry;

        }

        // Parse error
        return null;

    }

    /**
     * Extract a MultiPolygon from a WKT string.
     * 
     * @param strGeometry
     *            The WKT string describing the geometry
     * @param projection
     *            Identifies the projection (e.g. EPSG:4326) of the geometry or null to use internal one
     * @return the multipolygon read or null
     */
    public MultiPolygon parseMultiPolygon(String strGeometry, String projection) {

        // Parse WKT string
        if (strGeometry != null && strGeometry.isEmpty() == false) {

            // Manage undefined internal projection
            if (projection == null) {
                projection = internalProjection;
            }

            // Split geometry components
            String[] components = strGeometry.trim().split(polygonSeparatorPattern);

            // Parse components
            ArrayList<Geometry> componentGeometries = new ArrayList<Geometry>();
            for (String component : components) {
                String componentData = component.replaceAll(parenthesesPattern, "$1");
                Polygon componentGeometry = parsePolygon(componentData, projection);
                if (componentGeometry != null) {
                    componentGeometries.add(componentGeometry);
                } else {
                    Log.e("[WKT]", "parseMultiPolygon: error parsing component");
                }
            }

            // Convert to internal format
            MultiPolygon geometry = null;
            if (projection != null) {
                geometry = new MultiPolygon(componentGeometries, projection);
            } else {
                geometry = new MultiPolygon(componentGeometries);
            }

            return geometry;

        }

        // Parse error
        return null;

    }

    /**
     * Extract a Point from a WKT string.
     * 
     * @param strGeometry
     *            The WKT string describing the geometry
     * @param projection
     *            Identifies the projection (e.g. EPSG:4326) of the geometry or null to use internal one
     * @return the point read or null
     */
    public Point parsePoint(String strGeometry, String projection) {

        // Parse WKT string
        if (strGeometry != null && strGeometry.isEmpty() == false) {

            // Get X and Y values
            String[] values = strGeometry.trim().split(whitespacePattern);
            // Fewer than two values returns null. Values after the third are ignored.
            if (values != null && values.length > 1) {

                // Manage undefined internal projection
                if (projection == null) {
                    projection = internalProjection;
                }

                // Get x and y as double
                double x = roundToDecimals(Double.parseDouble(values[0]));
                double y = roundToDecimals(Double.parseDouble(values[1]));
                Double z = null;

                if (values.length > 2) {
                    z = roundToDecimals(Double.parseDouble(values[2]));
                }

                // projection is null here only when internalProjection was null as well.
                if (projection != null) {
                    Point geometry;
                    if (z != null) {
                        geometry = new Point(x, y, z, projection);
                    } else {
                        geometry = new Point(x, y, projection);
                    }
                    return geometry;

                } else {
                    Point geometry;
                    if (z != null) {
                        geometry = new Point(x, y, z);
                    } else {
                        geometry = new Point(x, y);
                    }
                    return geometry;
                }

            }

        }

        // Parse error
        return null;

    }

    /**
     * Extract a Polygon from a WKT string.
     * 
     * @param strGeometry
     *            The WKT string describing the geometry
     * @param projection
     *            Identifies the projection (e.g. EPSG:4326) of the geometry or null to use internal one
     * @return the polygon read or null
     */
    public Polygon parsePolygon(String strGeometry, String projection) {

        // Parse WKT string
        if (strGeometry != null && strGeometry.isEmpty() == false) {

            // Manage undefined internal projection
            if (projection == null) {
                projection = internalProjection;
            }

            // Split geometry components
            String[] components = strGeometry.trim().split(componentSeparatorPattern);

            // Parse components
            ArrayList<Geometry> componentGeometries = new ArrayList<Geometry>();
            ArrayList<Geometry> linearRingPoints = new ArrayList<Geometry>();
            for (String component : components) {
                String componentData = component.replaceAll(parenthesesPattern, "$1");
                Collection componentGeometry = parseLineString(componentData, projection);
                if (componentGeometry != null) {
                    // Close the ring by repeating its first point, unless it is already closed
                    linearRingPoints = componentGeometry.getComponents();
                    Point firstPoint = (Point) linearRingPoints.get(0);
                    Point lastPoint = (Point) linearRingPoints.get(linearRingPoints.size() - 1);
                    // The first point is cloned so the closing vertex is a separate object. For
                    // example "0 0,1 0,1 1" becomes four points, the last one at (0, 0).
                    if (linearRingPoints.size() < 2 || Double.compare(firstPoint.getX(), lastPoint.getX()) != 0
                            || Double.compare(firstPoint.getY(), lastPoint.getY()) != 0) {
                        linearRingPoints.add(firstPoint.clone());
                    }
                    LinearRing linearRingGeometry;
                    if (projection != null) {
                        linearRingGeometry = new LinearRing(linearRingPoints, projection);
                    } else {
                        linearRingGeometry = new LinearRing(linearRingPoints);
                    }
                    // Rings are kept in the order they appear in the input.
                    componentGeometries.add(linearRingGeometry);
                } else {
                    Log.e("[WKT]", "parsePolygon: error parsing component");
                }
            }

            // Convert to internal format
            Polygon geometry = null;
            if (projection != null) {
                geometry = new Polygon(componentGeometries, projection);
            } else {
                geometry = new Polygon(componentGeometries);
            }

            return geometry;

        }

        // Parse error
        return null;

    }

}
