/*
 * Part of the replacement REST server standing in for the app's backend, which can't be had
 * (stubs/replacementserver, see README.md there). This class makes the static documents the app
 * downloads: GPX files built from WKT geometry, and small PNG images (a route's map drawn from its
 * line, its elevation profile, plain generated pictures) encoded here without any image library.
 */
package replacementserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes GPX text and PNG bytes by hand rather than through an XML or image library, and covers
 * only what the downloads need: one GPX track made of trkpt elements, and opaque RGB pictures.
 */
final class Docs {

  private Docs() {}

  private static final Pattern GROUP = Pattern.compile("\\(([^()]*)\\)");

  /** The point lists (lon, lat) of a WKT geometry: one list per innermost parenthesised group. */
  static List<List<double[]>> parseWkt(String wkt) {
    List<List<double[]>> parts = new ArrayList<>();
    if (wkt == null) {
      return parts;
    }
    Matcher m = GROUP.matcher(wkt);
    // Unlike a real WKT reader, this ignores the geometry type word and how rings nest. Every
    // innermost parenthesised group becomes one list, and coordinates after the second are
    // dropped. So POLYGON((0 0,1 0,1 1)) and LINESTRING(0 0,1 0,1 1) give the same result, and an
    // EMPTY geometry gives no lists.
    while (m.find()) {
      List<double[]> part = new ArrayList<>();
      for (String pt : m.group(1).split(",")) {
        String[] xy = pt.trim().split("\\s+");
        if (xy.length >= 2) {
          try {
            part.add(new double[] {Double.parseDouble(xy[0]), Double.parseDouble(xy[1])});
          } catch (NumberFormatException e) {
            // a malformed point is skipped
          }
        }
      }
      if (!part.isEmpty()) {
        parts.add(part);
      }
    }
    return parts;
  }

  private static String esc(String s) {
    return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  /** A GPX 1.1 track: one segment per line of the geometry; elevations, when given, follow the points in order. */
  static byte[] gpx(String name, String wkt, double[] elevations, String time) {
    StringBuilder sb = new StringBuilder();
    sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
        .append("<gpx version=\"1.1\" creator=\"replacementserver\" xmlns=\"http://www.topografix.com/GPX/1/1\">\n")
        .append(" <metadata><name>").append(esc(name)).append("</name>");
    if (time != null) {
      sb.append("<time>").append(esc(time)).append("</time>");
    }
    sb.append("</metadata>\n <trk><name>").append(esc(name)).append("</name>\n");
    int i = 0;
    for (List<double[]> part : parseWkt(wkt)) {
      sb.append("  <trkseg>\n");
      for (double[] p : part) {
        sb.append("   <trkpt lat=\"").append(p[1]).append("\" lon=\"").append(p[0]).append("\">");
        if (elevations != null && i < elevations.length) {
          sb.append("<ele>").append(elevations[i]).append("</ele>");
        }
        sb.append("</trkpt>\n");
        i++;
      }
      sb.append("  </trkseg>\n");
    }
    sb.append(" </trk>\n</gpx>\n");
    return sb.toString().getBytes(StandardCharsets.UTF_8);
  }

  /** A simple raster: RGB pixels, lines and filled columns. */
  static final class Canvas {
    final int w, h;
    final int[] px;

    Canvas(int w, int h, int bg) {
      this.w = w;
      this.h = h;
      this.px = new int[w * h];
      java.util.Arrays.fill(px, bg);
    }

    void set(int x, int y, int c) {
      if (x >= 0 && y >= 0 && x < w && y < h) {
        px[y * w + x] = c;
      }
    }

    void dot(int x, int y, int r, int c) {
      for (int dx = -r; dx <= r; dx++) {
        for (int dy = -r; dy <= r; dy++) {
          if (dx * dx + dy * dy <= r * r) {
            set(x + dx, y + dy, c);
          }
        }
      }
    }

    void line(int x0, int y0, int x1, int y1, int c) {
      int dx = Math.abs(x1 - x0), dy = -Math.abs(y1 - y0);
      int sx = x0 < x1 ? 1 : -1, sy = y0 < y1 ? 1 : -1, err = dx + dy;
      while (true) {
        dot(x0, y0, 1, c);
        if (x0 == x1 && y0 == y1) {
          break;
        }
        int e2 = 2 * err;
        if (e2 >= dy) {
          err += dy;
          x0 += sx;
        }
        if (e2 <= dx) {
          err += dx;
          y0 += sy;
        }
      }
    }

    /**
     * Unlike a general PNG encoder, this stores rows unfiltered and writes only the IHDR, IDAT and
     * IEND chunks, with no gamma, colour profile or transparency chunk.
     */
    byte[] png() {
      try {
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
          raw.write(0);
          for (int x = 0; x < w; x++) {
            int c = px[y * w + x];
            raw.write((c >> 16) & 255);
            raw.write((c >> 8) & 255);
            raw.write(c & 255);
          }
        }
        Deflater def = new Deflater();
        def.setInput(raw.toByteArray());
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        while (!def.finished()) {
          z.write(buf, 0, def.deflate(buf));
        }
        def.end();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 137, 80, 78, 71, 13, 10, 26, 10});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        int32(ihdr, w);
        int32(ihdr, h);
        ihdr.write(new byte[] {8, 2, 0, 0, 0});
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
    }

    private static void int32(ByteArrayOutputStream o, int v) {
      o.write(v >>> 24);
      o.write(v >>> 16);
      o.write(v >>> 8);
      o.write(v);
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
      int32(out, data.length);
      byte[] t = type.getBytes(StandardCharsets.US_ASCII);
      out.write(t);
      out.write(data);
      CRC32 crc = new CRC32();
      crc.update(t);
      crc.update(data);
      int32(out, (int) crc.getValue());
    }
  }

  /** The route drawn from its WKT line on a light background, start in green, end in red. */
  static byte[] mapPng(String wkt) {
    Canvas c = new Canvas(240, 160, 0xE8F0DC);
    List<List<double[]>> parts = parseWkt(wkt);
    double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
    for (List<double[]> part : parts) {
      for (double[] p : part) {
        minX = Math.min(minX, p[0]);
        maxX = Math.max(maxX, p[0]);
        minY = Math.min(minY, p[1]);
        maxY = Math.max(maxY, p[1]);
      }
    }
    if (parts.isEmpty()) {
      return c.png();
    }
    double span = Math.max(Math.max(maxX - minX, maxY - minY), 1e-6);
    double scale = 140 / span;
    int ox = (int) (120 - (minX + maxX) / 2 * scale), oy = (int) (80 + (minY + maxY) / 2 * scale);
    for (List<double[]> part : parts) {
      for (int i = 1; i < part.size(); i++) {
        double[] a = part.get(i - 1), b = part.get(i);
        c.line(ox + (int) (a[0] * scale), oy - (int) (a[1] * scale), ox + (int) (b[0] * scale), oy - (int) (b[1] * scale), 0xC0392B);
      }
    }
    double[] s = parts.get(0).get(0);
    List<double[]> lastPart = parts.get(parts.size() - 1);
    double[] e = lastPart.get(lastPart.size() - 1);
    c.dot(ox + (int) (e[0] * scale), oy - (int) (e[1] * scale), 4, 0xB03020);
    c.dot(ox + (int) (s[0] * scale), oy - (int) (s[1] * scale), 4, 0x2E8B57);
    return c.png();
  }

  /** The elevation profile: the area under the elevations, spread evenly over the width. */
  static byte[] profilePng(double[] ele) {
    Canvas c = new Canvas(240, 120, 0xFFFFFF);
    if (ele == null || ele.length == 0) {
      return c.png();
    }
    double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
    for (double v : ele) {
      min = Math.min(min, v);
      max = Math.max(max, v);
    }
    double range = Math.max(max - min, 1);
    for (int x = 0; x < c.w; x++) {
      double t = ele.length == 1 ? 0 : (double) x / (c.w - 1) * (ele.length - 1);
      int i = Math.min((int) t, ele.length - 1);
      double v = i + 1 < ele.length ? ele[i] + (ele[i + 1] - ele[i]) * (t - i) : ele[i];
      int top = 110 - (int) ((v - min) / range * 90);
      for (int y = top; y < 112; y++) {
        c.set(x, y, y == top ? 0x1F618D : 0xAED6F1);
      }
    }
    return c.png();
  }

  /** A plain picture for a named image that was never uploaded: colour bands derived from the name. */
  static byte[] picturePng(String name) {
    int hsh = name.hashCode();
    Canvas c = new Canvas(64, 48, 0x808080 ^ (hsh & 0x7F7F7F));
    for (int y = 0; y < 48; y++) {
      for (int x = 0; x < 64; x++) {
        if (((x + y + (hsh >>> 8)) / 8) % 2 == 0) {
          c.set(x, y, 0x3A7D44 ^ ((hsh >>> 4) & 0x3F3F3F));
        }
      }
    }
    return c.png();
  }
}
