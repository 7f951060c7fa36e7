/*
 * The replacement REST server standing in for the app's backend, which can't be had
 * (stubs/replacementserver, see README.md there). It speaks the contract the app's client
 * (api/server/Service.java and api/server/operation/*) expects under <base>/api: users with
 * password check, bearer tokens and roles, routes, plots, POIs, partner POIs, events with their
 * moderation, event photos, tracks and route comments, Last-Modified / If-Modified-Since with 304,
 * the X-sobrarbeRoutesApp-params id header, and the static documents under docs/. It keeps its
 * state in memory, starts from the plain data file data.json, and listens on 127.0.0.1 only.
 * It uses nothing but the JDK and Jackson trees, so it also runs standing alone.
 */
package replacementserver;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ReplacementServer {

  public static final int DEFAULT_PORT = 8089;
  public static final String DEFAULT_DATA = "stubs/replacementserver/data.json";
  static final String PARAMS = "X-sobrarbeRoutesApp-params";
  static final ObjectMapper JSON = new ObjectMapper();
  static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
  static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);
  static final Pattern RELATIVE = Pattern.compile("now(?:([+-]\\d+)([dhm]))?");
  static final Pattern LOGIN = Pattern.compile("^[_'.@A-Za-z0-9-]+$");
  static final String[] TABLES = {"routes", "altRoutes", "plots", "pois", "partnerPois", "events", "comments", "tracks"};
  /** The keys of posted events and tracks that are kept (the client also writes derived getters). */
  static final List<String> EVENT_KEYS = List.of("names", "descriptions", "huntingConditions", "typeId", "statusId", "startDate", "endDate",
      "plotIds", "routeIds", "closesRoute", "isHunting", "geometry", "imageUrls", "zone");
  static final List<String> TRACK_KEYS = List.of("name", "geometry", "positiveElevationGain", "negativeElevationGain", "maxAltitude",
      "averageAltitude", "averageSpeed", "speedRate", "altitudes", "accumulatedDistances", "activityIds", "distance", "time");

  private final HttpServer http;
  private final ExecutorService pool;
  private final int port;
  private final long started = System.currentTimeMillis();
  private final SecureRandom random = new SecureRandom();
  private final Map<String, ObjectNode> users = new LinkedHashMap<>();
  private final Map<String, String> tokens = new HashMap<>();
  private final Map<String, Map<Long, ObjectNode>> tables = new HashMap<>();
  private final Map<String, byte[]> uploads = new HashMap<>();
  private List<String> zoneNames = new ArrayList<>();
  private ObjectNode sponsor;
  private long clock;
  private long photoSeq;
  private boolean stopped;

  /** Starts a server on 127.0.0.1:port with the default data file (system property replacementserver.data overrides it). */
  public static ReplacementServer start(int port) throws IOException {
    return start(port, System.getProperty("replacementserver.data", DEFAULT_DATA));
  }

  public static ReplacementServer start(int port, String dataFile) throws IOException {
    return new ReplacementServer(port, Paths.get(dataFile));
  }

  /** args[0] = port (default: property replacementserver.port or 8089), args[1] = data file. */
  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("replacementserver.port", DEFAULT_PORT);
    String data = args.length > 1 ? args[1] : System.getProperty("replacementserver.data", DEFAULT_DATA);
    ReplacementServer server = start(port, data);
    Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
    System.out.println("replacement server listening on " + server.baseUrl() + " (data " + data + ")");
    new CountDownLatch(1).await();
  }

  private ReplacementServer(int port, Path data) throws IOException {
    this.port = port;
    load(JSON.readTree(Files.readAllBytes(data)));
    AtomicInteger n = new AtomicInteger();
    pool = Executors.newFixedThreadPool(4, r -> {
      Thread t = new Thread(r, "replacementserver-" + n.incrementAndGet());
      t.setDaemon(true);
      return t;
    });
    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    http.setExecutor(pool);
    http.createContext("/", this::handle);
    // The dispatcher thread takes its daemon flag from the thread that starts it.
    Thread starter = new Thread(http::start, "replacementserver-start");
    starter.setDaemon(true);
    starter.start();
    try {
      starter.join();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  /** Stops listening and ends the worker threads; a second call does nothing. */
  public synchronized void stop() {
    if (stopped) return;
    stopped = true;
    http.stop(0);
    pool.shutdownNow();
  }

  public int port() {
    return port;
  }

  public String baseUrl() {
    return "http://127.0.0.1:" + port + "/api";
  }

  // ---------------------------------------------------------------- data

  private void load(JsonNode root) {
    root.path("zones").forEach(z -> zoneNames.add(z.asText()));
    clock = started / 1000 * 1000;
    for (JsonNode u : root.path("users")) {
      ObjectNode user = JSON.createObjectNode();
      copyUserFields(u, user);
      user.put("login", u.path("login").asText());
      user.set("authorities", u.path("authorities").deepCopy());
      if (u.has("_zones")) {
        user.set("_zones", u.get("_zones").deepCopy());
      }
      setPassword(user, u.path("password").asText());
      user.put("_modified", clock);
      users.put(user.get("login").asText(), user);
    }
    if (root.path("sponsor").isObject()) {
      sponsor = (ObjectNode) root.get("sponsor").deepCopy();
    }
    for (String t : TABLES) {
      Map<Long, ObjectNode> table = new TreeMap<>();
      for (JsonNode item : root.path(t)) {
        ObjectNode o = (ObjectNode) item.deepCopy();
        o.put("_modified", clock);
        table.put(o.path("id").asLong(), o);
      }
      tables.put(t, table);
    }
    for (ObjectNode r : table("routes").values()) {
      long id = r.get("id").asLong();
      if (!r.hasNonNull("trackUrl")) r.put("trackUrl", "route-" + id + ".gpx");
      if (!r.hasNonNull("profileUrl")) r.put("profileUrl", "route-" + id + "-profile.png");
      if (!r.hasNonNull("mapUrl")) r.put("mapUrl", "route-" + id + "-map.png");
      if (!r.has("imageUrls")) r.putArray("imageUrls").add("route-" + id + ".jpg");
      if (!r.has("active")) r.put("active", true);
    }
    for (ObjectNode e : table("events").values()) {
      for (String f : new String[] {"createdDate", "startDate", "endDate"}) {
        Long ms = time(e.get(f));
        if (ms != null) e.put(f, ISO.format(Instant.ofEpochMilli(ms)));
      }
    }
    for (ObjectNode c : table("comments").values()) {
      Long ms = time(c.get("createdDate"));
      if (ms != null) c.put("createdDate", ms);
    }
    for (ObjectNode tr : table("tracks").values()) {
      Long ms = time(tr.get("date"));
      if (ms != null) tr.put("date", ISO.format(Instant.ofEpochMilli(ms)));
    }
  }

  private Map<Long, ObjectNode> table(String name) {
    return tables.get(name);
  }

  private long nextId(String name) {
    long max = 0;
    for (Long id : table(name).keySet()) max = Math.max(max, id);
    return max + 1;
  }

  /** Stamps a change: whole seconds, strictly increasing, so If-Modified-Since at second precision never misses one. */
  private void touch(ObjectNode n) {
    clock = Math.max(System.currentTimeMillis() / 1000 * 1000, clock + 1000);
    n.put("_modified", clock);
  }

  private static boolean deleted(JsonNode n) {
    return n.path("_deleted").asBoolean(false);
  }

  /** A new object holding the given keys of n, in that order. */
  private static ObjectNode pick(ObjectNode n, List<String> keys) {
    ObjectNode c = JSON.createObjectNode();
    for (String k : keys) if (n.has(k)) c.set(k, n.get(k).deepCopy());
    return c;
  }

  /** A copy without the server's own keys (those starting with '_'). */
  private static ObjectNode out(ObjectNode n) {
    ObjectNode c = n.deepCopy();
    List<String> drop = new ArrayList<>();
    c.fieldNames().forEachRemaining(f -> { if (f.startsWith("_")) drop.add(f); });
    c.remove(drop);
    return c;
  }

  /** Epoch millis of a date given as ISO-8601 text, epoch millis, or 'now', 'now+2d', 'now-5h', 'now+30m'. */
  static Long time(JsonNode n) {
    if (n == null || n.isNull() || n.isMissingNode()) return null;
    if (n.isNumber()) return n.asLong();
    String s = n.asText().trim();
    Matcher m = RELATIVE.matcher(s);
    if (m.matches()) {
      long now = System.currentTimeMillis();
      if (m.group(1) == null) return now;
      long unit = "d".equals(m.group(2)) ? 86_400_000L : "h".equals(m.group(2)) ? 3_600_000L : 60_000L;
      return now + Long.parseLong(m.group(1)) * unit;
    }
    try {
      return Instant.parse(s).toEpochMilli();
    } catch (Exception e1) {
      try {
        return OffsetDateTime.parse(s).toInstant().toEpochMilli();
      } catch (Exception e2) {
        try {
          return Long.parseLong(s);
        } catch (NumberFormatException e3) {
          return null;
        }
      }
    }
  }

  private static boolean contains(JsonNode array, long id) {
    for (JsonNode v : array) if (v.asLong() == id) return true;
    return false;
  }

  private static boolean intersects(JsonNode a, JsonNode b) {
    for (JsonNode v : a) if (contains(b, v.asLong())) return true;
    return false;
  }

  // ---------------------------------------------------------------- users and roles

  private static void copyUserFields(JsonNode from, ObjectNode to) {
    for (String f : new String[] {"email", "firstName", "lastName", "phoneNumber", "birthDate", "country", "ccaa", "bikeBrandId", "eBike"}) {
      if (from.has(f)) to.set(f, from.get(f).deepCopy());
    }
    if (from.has("gender")) {
      JsonNode g = from.get("gender");
      String v = g.isNumber() ? (g.asInt() == 0 ? "MALE" : g.asInt() == 1 ? "FEMALE" : null)
          : ("MALE".equals(g.asText()) || "FEMALE".equals(g.asText()) ? g.asText() : null);
      to.put("gender", v);
    }
    if (to.has("birthDate") && !to.get("birthDate").isNull()) {
      Long ms = time(to.get("birthDate"));
      to.put("birthDate", ms);
    }
  }

  private void setPassword(ObjectNode user, String password) {
    byte[] salt = new byte[16];
    random.nextBytes(salt);
    user.put("_salt", Base64.getEncoder().encodeToString(salt));
    user.put("_hash", hash(salt, password));
  }

  private static String hash(byte[] salt, String password) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA-256");
      md.update(salt);
      return Base64.getEncoder().encodeToString(md.digest(password.getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static boolean checkPassword(ObjectNode user, String password) {
    byte[] salt = Base64.getDecoder().decode(user.get("_salt").asText());
    return MessageDigest.isEqual(hash(salt, password).getBytes(StandardCharsets.UTF_8),
        user.get("_hash").asText().getBytes(StandardCharsets.UTF_8));
  }

  private ObjectNode findUser(String login) {
    if (login == null) return null;
    ObjectNode u = users.get(login);
    if (u != null) return u;
    for (ObjectNode o : users.values()) if (o.get("login").asText().equalsIgnoreCase(login)) return o;
    return null;
  }

  private static boolean role(ObjectNode u, String... roles) {
    for (JsonNode r : u.path("authorities")) for (String want : roles) if (r.asText().equals(want)) return true;
    return false;
  }

  private static boolean zoneManager(ObjectNode u) {
    for (JsonNode r : u.path("authorities")) if (r.asText().matches("ROLE_[A-Z]+_MANAGER")) return true;
    return false;
  }

  private static boolean manager(ObjectNode u) {
    return role(u, "ROLE_ADMIN", "ROLE_MANAGER") || zoneManager(u);
  }

  private static boolean canCreateEvent(ObjectNode u, boolean hunting) {
    return role(u, "ROLE_USER") && (!hunting || role(u, "ROLE_HUNTER", "ROLE_MANAGER", "ROLE_ADMIN"));
  }

  /** The zone codes a zone or destination manager looks after. */
  private static List<Integer> managedZones(ObjectNode u) {
    List<Integer> zones = new ArrayList<>();
    for (JsonNode r : u.path("authorities")) {
      switch (r.asText()) {
        case "ROLE_RIBAGORZA_MANAGER": zones.add(9); zones.add(14); break;
        case "ROLE_GUARA_MANAGER": zones.add(4); break;
        case "ROLE_PYRENEES_MANAGER": zones.add(12); break;
        case "ROLE_SERRABLO_MANAGER": zones.add(10); break;
        case "ROLE_JACETANIA_MANAGER": zones.add(11); break;
        case "ROLE_RIGLOS_MANAGER": zones.add(13); break;
        default: break;
      }
    }
    u.path("_zones").forEach(z -> { if (!zones.contains(z.asInt())) zones.add(z.asInt()); });
    return zones;
  }

  private ObjectNode zone(int code) {
    ObjectNode z = JSON.createObjectNode();
    z.put("id", code + 1);
    z.put("code", code);
    z.put("name", code >= 0 && code < zoneNames.size() ? zoneNames.get(code) : "Zone " + code);
    return z;
  }

  /** Whether u may approve, deny or delete this event: admins and managers always, zone managers in their zones. */
  private boolean canManage(ObjectNode u, ObjectNode ev) {
    if (role(u, "ROLE_ADMIN", "ROLE_MANAGER")) return true;
    List<Integer> zones = managedZones(u);
    JsonNode z = ev.path("zone");
    if (z.has("code") && zones.contains(z.get("code").asInt())) return true;
    for (JsonNode rid : ev.path("routeIds")) {
      ObjectNode r = table("routes").get(rid.asLong());
      if (r != null) for (JsonNode code : r.path("zoneIds")) if (zones.contains(code.asInt())) return true;
    }
    return false;
  }

  // ---------------------------------------------------------------- HTTP plumbing

  static final class Reply {
    final int status;
    byte[] body = new byte[0];
    String type;
    final Map<String, String> headers = new LinkedHashMap<>();

    Reply(int status) {
      this.status = status;
    }

    static Reply json(int status, JsonNode n) {
      Reply r = new Reply(status);
      try {
        r.body = JSON.writeValueAsBytes(n);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      r.type = "application/json;charset=UTF-8";
      return r;
    }

    static Reply bytes(int status, String type, byte[] body) {
      Reply r = new Reply(status);
      r.type = type;
      r.body = body;
      return r;
    }

    static Reply text(int status, String text) {
      return bytes(status, "text/plain;charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
    }

    Reply header(String name, Object value) {
      headers.put(name, String.valueOf(value));
      return this;
    }
  }

  /** Ends a request early with the given reply. */
  static final class Fail extends RuntimeException {
    private static final long serialVersionUID = 1L;
    final Reply reply;

    Fail(Reply reply) {
      super(null, null, false, false);
      this.reply = reply;
    }
  }

  static Fail fail(int status) {
    Reply r = new Reply(status);
    if (status == 401) r.header("WWW-Authenticate", "Bearer");
    return new Fail(r);
  }

  /** 400 with an empty JSON object, so a client reading the body as its entity type can parse it. */
  static Fail badJson() {
    return new Fail(Reply.json(400, JSON.createObjectNode()));
  }

  final class Req {
    final String method;
    final String[] seg;
    final String rest;
    final Map<String, String> query = new HashMap<>();
    final HttpExchange ex;
    final byte[] raw;
    final String login;

    Req(HttpExchange ex) throws IOException {
      this.ex = ex;
      method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
      String path = ex.getRequestURI().getPath();
      if (!path.startsWith("/api/")) throw fail(404);
      rest = path.substring(5);
      seg = rest.split("/");
      String q = ex.getRequestURI().getRawQuery();
      if (q != null) {
        for (String kv : q.split("&")) {
          int i = kv.indexOf('=');
          // A key without '=' is dropped, and a repeated key keeps its last value. URLDecoder
          // turns '+' into a space, as form encoding does, although a plain URI query keeps '+'
          // literal. So ?newerThan=now+2d arrives as "now 2d", which time() cannot read, and the
          // list is not narrowed; the plus has to be sent as %2B.
          if (i > 0) query.put(URLDecoder.decode(kv.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
        }
      }
      raw = ex.getRequestBody().readAllBytes();
      String auth = ex.getRequestHeaders().getFirst("Authorization");
      String token = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null;
      synchronized (ReplacementServer.this) {
        login = token == null ? null : tokens.get(token);
      }
    }

    ObjectNode body() {
      try {
        JsonNode n = raw.length == 0 ? null : JSON.readTree(raw);
        if (n == null || !n.isObject()) throw badJson();
        return (ObjectNode) n;
      } catch (IOException e) {
        throw badJson();
      }
    }

    ObjectNode user() {
      ObjectNode u = login == null ? null : users.get(login);
      if (u == null) throw fail(401);
      return u;
    }

    Long since() {
      String v = ex.getRequestHeaders().getFirst("If-Modified-Since");
      if (v == null) return null;
      try {
        // Only the RFC 1123 date form is read here, although HTTP also requires recipients to
        // accept the obsolete RFC 850 and asctime forms. A header in either of those forms gives
        // null, so the full reply is sent instead of 304.
        return ZonedDateTime.parse(v.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
      } catch (Exception e) {
        return null;
      }
    }

    Long number(String key) {
      try {
        return query.containsKey(key) ? Long.valueOf(query.get(key)) : null;
      } catch (NumberFormatException e) {
        throw new Fail(Reply.text(400, key));
      }
    }

    long id(int i) {
      try {
        return Long.parseLong(seg[i]);
      } catch (RuntimeException e) {
        throw fail(404);
      }
    }
  }

  private void handle(HttpExchange ex) throws IOException {
    Reply r;
    try {
      Req q = new Req(ex);
      synchronized (this) {
        r = route(q);
      }
    } catch (Fail f) {
      r = f.reply;
    } catch (RuntimeException e) {
      r = Reply.text(500, String.valueOf(e));
    }
    try {
      r.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
      if (r.type != null) ex.getResponseHeaders().set("Content-Type", r.type);
      if (r.status == 304) {
        ex.sendResponseHeaders(304, -1);
      } else if (r.body.length == 0) {
        ex.sendResponseHeaders(r.status, -1);
      } else {
        ex.sendResponseHeaders(r.status, r.body.length);
        try (OutputStream os = ex.getResponseBody()) {
          os.write(r.body);
        }
      }
    } finally {
      ex.close();
    }
  }

  private Reply route(Req q) {
    String[] s = q.seg;
    String m = q.method;
    int n = s.length;
    switch (s[0]) {
      case "authenticate": if (n == 1 && m.equals("POST")) return authenticate(q); break;
      case "register": if (n == 1 && m.equals("POST")) return register(q); break;
      case "account":
        if (n == 1 && m.equals("GET")) return getAccount(q);
        if (n == 1 && m.equals("POST")) return updateAccount(q);
        if (n == 2 && s[1].equals("zones") && m.equals("GET")) return userZones(q);
        break;
      case "zones":
        if (n == 1 && m.equals("GET")) {
          q.user();
          ArrayNode a = JSON.createArrayNode();
          for (int i = 0; i < zoneNames.size(); i++) a.add(zone(i));
          return Reply.json(200, a);
        }
        break;
      case "sponsor": if (n == 1 && m.equals("GET")) return sponsor(q); break;
      case "routes":
        if (n == 1 && m.equals("GET")) return routes(q);
        if (n == 2 && m.equals("GET")) return one(q, "routes", q.id(1));
        if (n == 3 && s[2].equals("alternatives") && m.equals("GET")) return alternatives(q);
        if (n == 3 && s[2].equals("comments") && m.equals("GET")) return routeComments(q);
        if (n == 3 && s[2].equals("comments") && m.equals("POST")) return postComment(q);
        break;
      case "route-comments": if (n == 2 && m.equals("DELETE")) return deleteComment(q); break;
      case "plots": if (n == 1 && m.equals("GET")) return list(q, table("plots").values(), x -> true, true, true); break;
      case "pois": if (n == 1 && m.equals("GET")) return list(q, table("pois").values(), x -> x.path("active").asBoolean(true), true, true); break;
      case "partner-pois": if (n == 1 && m.equals("GET")) return list(q, table("partnerPois").values(), x -> x.path("active").asBoolean(true), true, true); break;
      case "events":
        if (n == 1 && m.equals("GET")) return events(q);
        if (n == 1 && m.equals("POST")) return postEvent(q);
        if (n == 2 && s[1].equals("active") && m.equals("GET")) return activeEvents();
        if (n == 2 && s[1].equals("expired") && m.equals("GET")) return expiredEvents(q);
        if (n == 2 && s[1].equals("can-create") && m.equals("POST")) return canCreate(q);
        if (n == 2 && m.equals("GET")) return one(q, "events", q.id(1));
        if (n == 2 && m.equals("DELETE")) return deleteEvent(q);
        if (n == 3 && s[2].equals("photos") && m.equals("POST")) return postPhoto(q);
        if (n == 3 && (s[2].equals("approve") || s[2].equals("deny")) && m.equals("POST")) return manageEvent(q, s[2].equals("approve"));
        break;
      case "users":
        if (n == 3 && m.equals("GET")) {
          String table = s[2].equals("route-comments") ? "comments" : s[2].equals("events") ? "events" : s[2].equals("tracks") ? "tracks" : null;
          if (table != null) return userList(q, s[1], table);
        }
        break;
      case "tracks":
        if (n == 1 && m.equals("POST")) return postTrack(q);
        if (n == 3 && s[2].equals("delete") && m.equals("POST")) return deleteTrack(q);
        if (n == 3 && s[1].equals("gpx") && m.equals("GET")) return trackGpx(s[2]);
        break;
      case "docs": if (n >= 2 && m.equals("GET")) return doc(q.rest.substring(5)); break;
      default: return Reply.text(404, "no such resource");
    }
    return Reply.text(404, "no such operation: " + m + " /api/" + q.rest);
  }

  /**
   * A list read with Last-Modified: the stamp is the newest change in scope (deletions count). With If-Modified-Since
   * not older than it, 304. Incremental lists then hold only items changed after If-Modified-Since (or ?newerThan=).
   */
  private Reply list(Req q, Collection<ObjectNode> scope, Predicate<ObjectNode> visible, boolean incremental, boolean lastModified) {
    long stamp = started / 1000 * 1000;
    for (ObjectNode o : scope) stamp = Math.max(stamp, o.path("_modified").asLong());
    Long since = lastModified ? q.since() : null;
    if (since != null && stamp / 1000 <= since / 1000) {
      return new Reply(304).header("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(stamp)));
    }
    Long newer = q.query.containsKey("newerThan") ? time(JSON.getNodeFactory().textNode(q.query.get("newerThan"))) : since;
    ArrayNode a = JSON.createArrayNode();
    for (ObjectNode o : scope) {
      if (deleted(o) || !visible.test(o)) continue;
      if (incremental && newer != null && o.path("_modified").asLong() / 1000 <= newer / 1000) continue;
      a.add(out(o));
    }
    Reply r = Reply.json(200, a);
    if (lastModified) r.header("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(stamp)));
    return r;
  }

  private Reply one(Req q, String table, long id) {
    ObjectNode o = table(table).get(id);
    if (o == null || deleted(o)) throw fail(404);
    return Reply.json(200, out(o)).header("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(o.path("_modified").asLong())));
  }

  // ---------------------------------------------------------------- users

  private Reply authenticate(Req q) {
    ObjectNode b = q.body();
    ObjectNode u = findUser(b.path("username").asText(null));
    String pw = b.path("password").asText(null);
    if (u == null || pw == null || !checkPassword(u, pw)) throw fail(401);
    byte[] t = new byte[24];
    random.nextBytes(t);
    String token = Base64.getUrlEncoder().withoutPadding().encodeToString(t);
    // Tokens are only ever added here. No logout, expiry or password change removes one, and all
    // of them are lost when the server stops.
    tokens.put(token, u.get("login").asText());
    return Reply.json(200, JSON.createObjectNode().put("id_token", token));
  }

  private Reply register(Req q) {
    ObjectNode b = q.body();
    String login = b.path("login").asText("");
    String email = b.path("email").asText("").trim();
    if (!LOGIN.matcher(login).matches() || findUser(login) != null) return Reply.text(400, "login");
    if (email.isEmpty() || !email.contains("@") || emailTaken(email, null)) return Reply.text(400, "email");
    String pw = b.path("password").asText("");
    if (pw.length() < 4) return Reply.text(400, "password");
    ObjectNode u = JSON.createObjectNode();
    u.put("login", login);
    copyUserFields(b, u);
    u.put("email", email);
    u.putArray("authorities").add("ROLE_USER");
    setPassword(u, pw);
    touch(u);
    users.put(login, u);
    return new Reply(201);
  }

  private boolean emailTaken(String email, ObjectNode except) {
    for (ObjectNode o : users.values()) if (o != except && o.path("email").asText().equalsIgnoreCase(email)) return true;
    return false;
  }

  private Reply getAccount(Req q) {
    ObjectNode u = q.user();
    long stamp = u.path("_modified").asLong();
    Long since = q.since();
    String lm = HTTP_DATE.format(Instant.ofEpochMilli(stamp));
    if (since != null && stamp / 1000 <= since / 1000) return new Reply(304).header("Last-Modified", lm);
    return Reply.json(200, out(u)).header("Last-Modified", lm);
  }

  private Reply updateAccount(Req q) {
    ObjectNode u = q.user();
    ObjectNode b = q.body();
    if (b.hasNonNull("login") && !b.get("login").asText().equalsIgnoreCase(u.get("login").asText())) throw fail(403);
    if (b.hasNonNull("email")) {
      String email = b.get("email").asText().trim();
      if (email.isEmpty() || !email.contains("@") || emailTaken(email, u)) return Reply.text(400, "email");
    }
    copyUserFields(b, u);
    String pw = b.path("password").asText("");
    if (!pw.isEmpty()) setPassword(u, pw);
    touch(u);
    return new Reply(200);
  }

  private Reply userZones(Req q) {
    ObjectNode u = q.user();
    ArrayNode a = JSON.createArrayNode();
    for (int code : managedZones(u)) a.add(zone(code));
    return Reply.json(200, a).header("Last-Modified", HTTP_DATE.format(Instant.ofEpochMilli(u.path("_modified").asLong())));
  }

  private Reply sponsor(Req q) {
    if (sponsor == null) return Reply.text(404, "no sponsor");
    ObjectNode s = JSON.createObjectNode();
    String icon = sponsor.path("iconUrl").asText("");
    if (!icon.isEmpty() && !icon.startsWith("http")) {
      String host = q.ex.getRequestHeaders().getFirst("Host");
      icon = "http://" + (host != null ? host : "localhost:" + port) + "/api/docs/" + icon;
    }
    s.put("name", sponsor.path("name").asText(null));
    s.put("iconUrl", icon);
    s.put("webUrl", sponsor.path("webUrl").asText(null));
    return Reply.json(200, s);
  }

  private Reply userList(Req q, String login, String table) {
    ObjectNode u = q.user();
    ObjectNode who = findUser(login);
    if (who == null) throw fail(404);
    if (who != u && !role(u, "ROLE_ADMIN", "ROLE_MANAGER")) throw fail(403);
    String name = who.get("login").asText();
    List<ObjectNode> mine = new ArrayList<>();
    for (ObjectNode o : table(table).values()) if (name.equals(o.path("createdBy").asText())) mine.add(o);
    String status = q.query.get("status");
    return list(q, mine, o -> status == null || status.equalsIgnoreCase(o.path("status").asText()), false, true);
  }

  // ---------------------------------------------------------------- routes, comments

  private Reply routes(Req q) {
    List<Integer> zones = new ArrayList<>();
    if (q.query.containsKey("zone")) zones.add(q.number("zone").intValue());
    return list(q, table("routes").values(), r -> {
      if (zones.isEmpty()) return true;
      for (JsonNode z : r.path("zoneIds")) if (zones.contains(z.asInt())) return true;
      return false;
    }, true, true);
  }

  private Reply alternatives(Req q) {
    long id = q.id(1);
    if (!table("routes").containsKey(id)) throw fail(404);
    ArrayNode a = JSON.createArrayNode();
    for (ObjectNode o : table("altRoutes").values()) if (!deleted(o) && o.path("routeId").asLong() == id) a.add(out(o));
    return Reply.json(200, a);
  }

  private Reply routeComments(Req q) {
    long id = q.id(1);
    if (!table("routes").containsKey(id)) throw fail(404);
    String status = q.query.getOrDefault("status", "APPROVED");
    ArrayNode a = JSON.createArrayNode();
    for (ObjectNode c : table("comments").values()) {
      if (!deleted(c) && c.path("route").path("id").asLong() == id && ("ALL".equalsIgnoreCase(status) || status.equalsIgnoreCase(c.path("status").asText()))) {
        a.add(out(c));
      }
    }
    return Reply.json(200, a);
  }

  private Reply postComment(Req q) {
    ObjectNode u = q.user();
    long routeId = q.id(1);
    if (!table("routes").containsKey(routeId)) throw fail(404);
    ObjectNode b = q.body();
    String body = b.path("body").asText("").trim();
    if (body.isEmpty()) throw badJson();
    ObjectNode c = JSON.createObjectNode();
    long id = nextId("comments");
    c.put("id", id);
    c.put("createdBy", u.get("login").asText());
    c.put("createdDate", System.currentTimeMillis());
    c.put("body", body);
    c.put("status", "APPROVED");
    c.putNull("denialReason");
    c.putObject("route").put("id", routeId);
    touch(c);
    table("comments").put(id, c);
    return Reply.json(201, out(c)).header(PARAMS, id);
  }

  private Reply deleteComment(Req q) {
    ObjectNode u = q.user();
    long id = q.id(1);
    ObjectNode c = table("comments").get(id);
    if (c == null || deleted(c)) throw fail(404);
    if (!u.get("login").asText().equals(c.path("createdBy").asText()) && !manager(u)) throw fail(403);
    c.put("_deleted", true);
    touch(c);
    return new Reply(200).header(PARAMS, id);
  }

  // ---------------------------------------------------------------- events

  private boolean ended(ObjectNode e, long now) {
    Long end = time(e.get("endDate"));
    return end != null && end < now;
  }

  private boolean live(ObjectNode e) {
    String st = e.path("status").asText();
    return !deleted(e) && ("APPROVED".equals(st) || "PENDING".equals(st));
  }

  private Reply events(Req q) {
    long now = System.currentTimeMillis();
    String status = q.query.getOrDefault("status", "APPROVED,PENDING").toUpperCase(Locale.ROOT);
    boolean withExpired = "true".equals(q.query.get("expired"));
    String user = q.query.get("user");
    Long route = q.number("route");
    return list(q, table("events").values(), e -> (status.equals("ALL") || List.of(status.split(",")).contains(e.path("status").asText()))
        && (withExpired || !ended(e, now))
        && (user == null || user.equals(e.path("createdBy").asText()))
        && (route == null || contains(e.path("routeIds"), route)), true, true);
  }

  private Reply activeEvents() {
    long now = System.currentTimeMillis();
    ArrayNode a = JSON.createArrayNode();
    for (ObjectNode e : table("events").values()) if (live(e) && !ended(e, now)) a.add(e.get("id").asLong());
    return Reply.json(200, a);
  }

  /** Ids of live events whose end has passed; the list changes when an event does or when an end date passes. */
  private Reply expiredEvents(Req q) {
    long now = System.currentTimeMillis();
    long stamp = started / 1000 * 1000;
    ArrayNode a = JSON.createArrayNode();
    for (ObjectNode e : table("events").values()) {
      stamp = Math.max(stamp, e.path("_modified").asLong());
      if (live(e) && ended(e, now)) {
        a.add(e.get("id").asLong());
        stamp = Math.max(stamp, time(e.get("endDate")));
      }
    }
    String lm = HTTP_DATE.format(Instant.ofEpochMilli(stamp));
    Long since = q.since();
    if (since != null && stamp / 1000 <= since / 1000) return new Reply(304).header("Last-Modified", lm);
    return Reply.json(200, a).header("Last-Modified", lm);
  }

  /** Checks the posted event's dates and returns them as [start, end] (either may be null). */
  private static Long[] dates(ObjectNode b) {
    Long start = time(b.get("startDate")), end = time(b.get("endDate"));
    if ((b.hasNonNull("startDate") && start == null) || (b.hasNonNull("endDate") && end == null)) throw badJson();
    if (start != null && end != null && end < start) throw badJson();
    return new Long[] {start, end};
  }

  private Reply postEvent(Req q) {
    ObjectNode u = q.user();
    ObjectNode b = q.body();
    boolean hunting = b.path("isHunting").asBoolean(false);
    if (!canCreateEvent(u, hunting)) throw fail(403);
    Long[] d = dates(b);
    long id = nextId("events");
    ObjectNode e = JSON.createObjectNode().put("id", id);
    e.setAll(pick(b, EVENT_KEYS));
    if (d[0] != null) e.put("startDate", ISO.format(Instant.ofEpochMilli(d[0])));
    if (d[1] != null) e.put("endDate", ISO.format(Instant.ofEpochMilli(d[1])));
    e.put("createdBy", u.get("login").asText());
    e.put("createdDate", ISO.format(Instant.now()));
    e.put("status", manager(u) ? "APPROVED" : "PENDING");
    e.putNull("denialReason");
    e.put("isHunting", hunting);
    if (!e.hasNonNull("typeId")) e.put("typeId", 9);
    for (String f : new String[] {"routeIds", "plotIds", "imageUrls"}) if (!e.path(f).isArray()) e.putArray(f);
    JsonNode z = e.path("zone");
    if (z.isObject() && z.hasNonNull("code")) e.set("zone", zone(z.get("code").asInt()));
    touch(e);
    table("events").put(id, e);
    return Reply.json(201, out(e)).header(PARAMS, id);
  }

  /** 200 when the hunting event may be published; 403 when a live hunting event overlaps it in time on a shared plot or route. */
  private Reply canCreate(Req q) {
    ObjectNode u = q.user();
    ObjectNode b = q.body();
    if (!canCreateEvent(u, b.path("isHunting").asBoolean(false))) return Reply.text(400, "role");
    Long[] d = dates(b);
    long self = b.path("id").asLong(0);
    List<String> conflicts = new ArrayList<>();
    for (ObjectNode e : table("events").values()) {
      if (!live(e) || !e.path("isHunting").asBoolean(false) || e.get("id").asLong() == self) continue;
      Long s = time(e.get("startDate")), en = time(e.get("endDate"));
      boolean overlap = (d[0] == null || en == null || d[0] <= en) && (s == null || d[1] == null || s <= d[1]);
      boolean shared = intersects(b.path("plotIds"), e.path("plotIds")) || intersects(b.path("routeIds"), e.path("routeIds"));
      if (overlap && shared) conflicts.add(e.get("id").asText());
    }
    if (!conflicts.isEmpty()) return Reply.text(403, String.join(",", conflicts)).header(PARAMS, conflicts.get(0));
    return new Reply(200);
  }

  private ObjectNode ownEvent(Req q, ObjectNode u) {
    ObjectNode e = table("events").get(q.id(1));
    if (e == null || deleted(e)) throw fail(404);
    if (!u.get("login").asText().equals(e.path("createdBy").asText()) && !canManage(u, e)) throw fail(403);
    return e;
  }

  private Reply postPhoto(Req q) {
    ObjectNode u = q.user();
    ObjectNode e = ownEvent(q, u);
    ObjectNode b = q.body();
    byte[] data;
    try {
      data = Base64.getMimeDecoder().decode(b.path("data").asText(""));
    } catch (IllegalArgumentException ex) {
      throw badJson();
    }
    if (data.length == 0) throw badJson();
    // The app always sends JPEG data whatever data_content_type says, so the bytes' signature decides.
    String ext = isJpeg(data) ? ".jpg" : b.path("data_content_type").asText("").endsWith("png") ? ".png" : ".jpg";
    long pid = ++photoSeq;
    String name = "event-" + e.get("id").asLong() + "-photo-" + pid + ext;
    uploads.put(name, data);
    if (!e.path("imageUrls").isArray()) e.putArray("imageUrls");
    ((ArrayNode) e.get("imageUrls")).add(name);
    touch(e);
    return new Reply(201).header(PARAMS, pid);
  }

  private static boolean isJpeg(byte[] d) {
    return d.length > 2 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8;
  }

  private Reply deleteEvent(Req q) {
    ObjectNode e = ownEvent(q, q.user());
    e.put("_deleted", true);
    touch(e);
    return new Reply(200).header(PARAMS, e.get("id").asLong());
  }

  private Reply manageEvent(Req q, boolean approve) {
    ObjectNode u = q.user();
    ObjectNode e = table("events").get(q.id(1));
    if (e == null || deleted(e)) throw fail(404);
    if (!canManage(u, e)) throw fail(403);
    ObjectNode b = q.raw.length == 0 ? JSON.createObjectNode() : q.body();
    e.put("status", approve ? "APPROVED" : "DENIED");
    if (approve) e.putNull("denialReason");
    else e.put("denialReason", b.path("denialReason").asText(""));
    touch(e);
    return Reply.json(200, out(e)).header(PARAMS, e.get("id").asLong());
  }

  // ---------------------------------------------------------------- tracks

  private Reply postTrack(Req q) {
    ObjectNode u = q.login == null ? null : users.get(q.login);
    ObjectNode b = q.body();
    if (Docs.parseWkt(b.path("geometry").asText(null)).isEmpty()) throw badJson();
    long id = nextId("tracks");
    ObjectNode t = JSON.createObjectNode().put("id", id);
    t.setAll(pick(b, TRACK_KEYS));
    if (u != null) t.put("createdBy", u.get("login").asText());
    else t.putNull("createdBy");
    Long date = time(b.get("date"));
    t.put("date", ISO.format(Instant.ofEpochMilli(date != null ? date : System.currentTimeMillis())));
    long routeId = b.path("route").path("id").asLong(0);
    if (routeId != 0) t.putObject("route").put("id", routeId);
    else t.putNull("route");
    touch(t);
    table("tracks").put(id, t);
    return Reply.json(201, out(t)).header(PARAMS, id);
  }

  private Reply deleteTrack(Req q) {
    ObjectNode u = q.user();
    ObjectNode t = table("tracks").get(q.id(1));
    if (t == null || deleted(t)) throw fail(404);
    if (!u.get("login").asText().equals(t.path("createdBy").asText()) && !role(u, "ROLE_ADMIN")) throw fail(403);
    t.put("_deleted", true);
    touch(t);
    return Reply.json(200, out(t)).header(PARAMS, t.get("id").asLong());
  }

  private static double[] numbers(JsonNode a) {
    if (!a.isArray()) return null;
    double[] d = new double[a.size()];
    for (int i = 0; i < d.length; i++) d[i] = a.get(i).asDouble();
    return d;
  }

  private Reply trackGpx(String file) {
    if (!file.endsWith(".gpx")) throw fail(404);
    long id;
    try {
      id = Long.parseLong(file.substring(0, file.length() - 4));
    } catch (NumberFormatException e) {
      throw fail(404);
    }
    ObjectNode t = table("tracks").get(id);
    if (t == null || deleted(t)) throw fail(404);
    byte[] gpx = Docs.gpx(t.path("name").asText("track " + id), t.path("geometry").asText(), numbers(t.path("altitudes")), t.path("date").asText(null));
    return Reply.bytes(200, "application/gpx+xml", gpx);
  }

  // ---------------------------------------------------------------- documents

  private boolean referenced(String name) {
    if (sponsor != null && name.equals(sponsor.path("iconUrl").asText())) return true;
    for (String t : new String[] {"routes", "pois", "partnerPois", "events"}) {
      for (ObjectNode o : table(t).values()) {
        for (JsonNode img : o.path("imageUrls")) if (name.equals(img.asText().trim())) return true;
      }
    }
    return false;
  }

  private Reply doc(String name) {
    byte[] up = uploads.get(name);
    if (up != null) return Reply.bytes(200, name.endsWith(".png") ? "image/png" : "image/jpeg", up);
    for (ObjectNode r : table("routes").values()) {
      if (deleted(r)) continue;
      String title = r.path("names").path("es").asText(r.path("code").asText());
      double[] ele = numbers(r.path("_elevations"));
      if (name.equals(r.path("trackUrl").asText())) return Reply.bytes(200, "application/gpx+xml", Docs.gpx(title, r.path("geometry").asText(), ele, null));
      if (name.equals(r.path("mapUrl").asText())) return Reply.bytes(200, "image/png", Docs.mapPng(r.path("geometry").asText()));
      if (name.equals(r.path("profileUrl").asText())) return Reply.bytes(200, "image/png", Docs.profilePng(ele));
    }
    if (referenced(name)) return Reply.bytes(200, "image/png", Docs.picturePng(name));
    return Reply.text(404, "no such document");
  }
}
