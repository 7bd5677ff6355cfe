/*
 * Stand-in for the web services the app calls, which cannot be reached from here. One HTTP server
 * on 127.0.0.1 (free port) answers in the formats the app's own code reads, looking things up in
 * its data files stubs/data/world_cities.csv and stubs/data/smallbodies.csv:
 *  - the city-file host (Location_Input_Class.fileURLDir): /cityfiles/<file> serves stubs/data/<file>;
 *  - GeoNames search (RequestGeoCoder.GEONAMES_URL + "search?&name="): XML with totalResultsCount
 *    and geoname blocks of the cities of that name;
 *  - the retired Google Maps geocoder v2 (GeoUtils.googleMapsCURL "?ll=", googleMapsAURL "?q="):
 *    KML of the nearest city, or of the named city (code 602 when none);
 *  - JPL's small-body database API (SelectPlanetoid.JPL_SERVER + "/sbdb.api"): one object, or a
 *    match list with a numeric "count";
 *  - the AstDyS object page (SelectPlanetoid.AstDyS_SERVER + "/astdys/index.php"), asteroids only;
 *  - the Minor Planet Center comet list (OrbElem.cometURL) in the columns OrbElem.parseCometLine reads.
 * start() starts it once per JVM and sets the welvonix.* system properties that those addresses
 * read, so call it before those classes load. Data files are read relative to the working
 * directory, the project root.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.Normalizer;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class WebServices {
  static final Path DATA = Paths.get("stubs", "data");
  // smallbodies.csv columns
  static final int DES = 0, SHORT = 1, FULL = 2, CODE = 3, CLASS = 4, EPOCH = 5, E = 6, A = 7, Q = 8,
      I = 9, OM = 10, W = 11, M = 12, TP = 13, H = 14, G = 15, DIAM = 16;

  /** Starts the server (once per JVM), points the app's service addresses at it, returns its base URL. */
  public static synchronized String start() throws IOException {
    String base = System.getProperty("welvonix.stubs.url");
    if (base != null) return base;
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/cityfiles/", WebServices::cityFile);
    server.createContext("/geonames/search", WebServices::geoNames);
    server.createContext("/maps/geo", WebServices::geocoder);
    server.createContext("/sbdb.api", WebServices::jpl);
    server.createContext("/astdys/index.php", WebServices::astDyS);
    server.createContext("/iau/Ephemerides/Comets/Soft02Cmt.txt", WebServices::comets);
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    System.setProperty("welvonix.cityfiles.url", base + "/cityfiles/");
    System.setProperty("welvonix.geonames.url", base + "/geonames/");
    System.setProperty("welvonix.geocoder.url", base + "/maps/geo?");
    System.setProperty("welvonix.jpl.url", base);
    System.setProperty("welvonix.astdys.url", base);
    System.setProperty("welvonix.comets.url", base + "/iau/Ephemerides/Comets/Soft02Cmt.txt");
    System.setProperty("welvonix.stubs.url", base);
    return base;
  }

  // ---- helpers ----

  static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
    byte[] b = body.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type + "; charset=UTF-8");
    ex.sendResponseHeaders(status, b.length);
    try (OutputStream os = ex.getResponseBody()) {
      os.write(b);
    }
  }

  /** Query parameter, URL-decoded, or "" when absent. */
  static String param(HttpExchange ex, String key) {
    String query = ex.getRequestURI().getRawQuery();
    if (query != null)
      for (String kv : query.split("&"))
        if (kv.startsWith(key + "="))
          return URLDecoder.decode(kv.substring(key.length() + 1), StandardCharsets.UTF_8).trim();
    return "";
  }

  /** Lower case without accents, so "zurich" finds "Zürich". */
  static String fold(String s) {
    return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
  }

  /** Data lines of a file in stubs/data, split on ';' ('#' lines skipped). */
  static List<String[]> records(String file) throws IOException {
    List<String[]> list = new ArrayList<>();
    for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8))
      if (!line.trim().isEmpty() && !line.startsWith("#"))
        list.add(line.split(";"));
    return list;
  }

  static String country(String code) {
    return new Locale("", code).getDisplayCountry(Locale.ENGLISH);
  }

  // ---- cities: file host, GeoNames, Google geocoder ----

  static void cityFile(HttpExchange ex) throws IOException {
    String name = ex.getRequestURI().getPath().substring("/cityfiles/".length());
    Path file = DATA.resolve(name);
    if (name.isEmpty() || name.contains("/") || name.contains("..") || !Files.isRegularFile(file))
      reply(ex, 404, "text/plain", "Not found: " + name);
    else
      reply(ex, 200, "text/csv", new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
  }

  /** Cities whose name (before a ", Region") is the given name; if none, those starting with it. */
  static List<String[]> findCities(String name) throws IOException {
    String q = fold(name.contains(",") ? name.substring(0, name.indexOf(',')) : name).trim();
    List<String[]> equal = new ArrayList<>(), prefix = new ArrayList<>();
    for (String[] c : records("world_cities.csv")) {
      String place = fold(c[1].split(",")[0]);
      if (place.equals(q)) equal.add(c);
      else if (!q.isEmpty() && place.startsWith(q)) prefix.add(c);
    }
    return equal.isEmpty() ? prefix : equal;
  }

  static void geoNames(HttpExchange ex) throws IOException {
    // Any non-empty user name is accepted here, whereas GeoNames itself also refuses unknown or
    // disabled accounts.
    if (param(ex, "username").isEmpty()) { // GeoNames refuses calls without a user name
      reply(ex, 200, "text/xml", "<geonames>\n<status message=\"Please add a username to each call in order for geonames"
          + " to be able to identify the calling application and count the credits usage.\" value=\"10\"/>\n</geonames>\n");
      return;
    }
    // Matching here is by exact name, or else by prefix, and every hit is returned, whereas
    // GeoNames searches names more broadly and caps the rows it returns (100 by default) while
    // totalResultsCount counts all matches.
    List<String[]> hits = findCities(param(ex, "name"));
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
        + "<geonames style=\"MEDIUM\">\n<totalResultsCount>" + hits.size() + "</totalResultsCount>\n");
    for (String[] c : hits) {
      String place = c[1].split(",")[0];
      // Every hit is tagged as a populated place (class P, code PPL), whereas GeoNames also
      // returns other feature types such as regions or mountains unless a feature class is asked
      // for.
      sb.append("<geoname>\n<toponymName>").append(place).append("</toponymName>\n<name>").append(place)
        .append("</name>\n<lat>").append(c[2]).append("</lat>\n<lng>").append(c[3]).append("</lng>\n<countryCode>")
        .append(c[0]).append("</countryCode>\n<countryName>").append(country(c[0]))
        .append("</countryName>\n<fcl>P</fcl>\n<fcode>PPL</fcode>\n</geoname>\n");
    }
    reply(ex, 200, "text/xml", sb.append("</geonames>\n").toString());
  }

  /** Geocoder v2: "ll=lat,lon" finds the nearest city, "q=name" the named one. */
  static void geocoder(HttpExchange ex) throws IOException {
    String[] city = null;
    String ll = param(ex, "ll");
    if (!ll.isEmpty()) {
      String[] latLon = ll.split(",");
      double lat = Math.toRadians(Double.parseDouble(latLon[0])), lon = Math.toRadians(Double.parseDouble(latLon[1]));
      // Google's reverse geocoding named the address at the point, but this returns the nearest
      // city on file however far away, since a start of 10 radians exceeds any great-circle
      // distance.
      double best = 10;
      for (String[] c : records("world_cities.csv")) {
        double cLat = Math.toRadians(Double.parseDouble(c[2])), cLon = Math.toRadians(Double.parseDouble(c[3]));
        double d = Math.acos(Math.min(1, Math.sin(lat) * Math.sin(cLat) + Math.cos(lat) * Math.cos(cLat) * Math.cos(lon - cLon)));
        if (d < best) {
          best = d;
          city = c;
        }
      }
    } else {
      List<String[]> hits = findCities(param(ex, "q"));
      if (!hits.isEmpty()) city = hits.get(0);
    }
    StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n"
        + "<kml xmlns=\"http://earth.google.com/kml/2.0\"><Response>\n<Status><code>" + (city == null ? 602 : 200)
        + "</code><request>geocode</request></Status>\n");
    if (city != null) {
      String[] placeRegion = city[1].split(", ");
      String place = placeRegion[0], region = placeRegion.length > 1 ? placeRegion[1] : "";
      // Accuracy is always 4 (town level) here and there is at most one Placemark, whereas
      // Google's geocoder could return several with differing accuracy.
      sb.append("<Placemark id=\"p1\">\n<address>").append(city[1]).append(", ").append(country(city[0]))
        .append("</address>\n<AddressDetails Accuracy=\"4\" xmlns=\"urn:oasis:names:tc:ciq:xsdschema:xAL:2.0\">")
        .append("<Country><CountryNameCode>").append(city[0]).append("</CountryNameCode><CountryName>")
        .append(country(city[0])).append("</CountryName>")
        .append(region.isEmpty() ? "" : "<AdministrativeArea><AdministrativeAreaName>" + region + "</AdministrativeAreaName>")
        .append("<Locality><LocalityName>").append(place).append("</LocalityName></Locality>")
        .append(region.isEmpty() ? "" : "</AdministrativeArea>")
        .append("</Country></AddressDetails>\n<Point><coordinates>").append(city[3]).append(',').append(city[2])
        .append(",0</coordinates></Point>\n</Placemark>\n");
    }
    reply(ex, 200, "application/vnd.google-earth.kml+xml", sb.append("</Response></kml>\n").toString());
  }

  // ---- small bodies: JPL, AstDyS, MPC ----

  static boolean isComet(String[] b) {
    return b[CLASS].contains("Comet");
  }

  /**
   * Bodies whose designation or name is the text (e.g. "433", "Eros", "433 Eros", "1P/Halley",
   * "Halley", "2020 F3"); if none, those whose full name contains it.
   */
  static List<String[]> findBodies(String text) throws IOException {
    String q = fold(text);
    List<String[]> equal = new ArrayList<>(), part = new ArrayList<>();
    for (String[] b : records("smallbodies.csv")) {
      String full = fold(b[FULL]), name = fold(b[SHORT]).replaceFirst("^[^ /]*[ /]", "");
      if (q.equals(fold(b[DES])) || q.equals(fold(b[SHORT])) || q.equals(full) || q.equals(name)) equal.add(b);
      else if (!q.isEmpty() && full.contains(q)) part.add(b);
    }
    return equal.isEmpty() ? part : equal;
  }

  static String jsonPair(String name, String value, String title, String units) {
    // Sigma is always null here, whereas the SBDB API reports each orbital element's uncertainty.
    return "{\"name\":\"" + name + "\",\"value\":\"" + value + "\",\"sigma\":null,\"title\":\"" + title
        + "\",\"units\":" + (units == null ? "null" : "\"" + units + "\"") + "}";
  }

  static void jpl(HttpExchange ex) throws IOException {
    List<String[]> hits = findBodies(param(ex, "sstr"));
    StringBuilder sb = new StringBuilder("{\"signature\":{\"source\":\"NASA/JPL Small-Body Database (SBDB) API\",\"version\":\"1.3\"},");
    if (hits.isEmpty()) {
      sb.append("\"message\":\"specified object was not found\"}");
    } else if (hits.size() > 1) {
      sb.append("\"code\":\"300\",\"message\":\"specified search string matched multiple records\",\"count\":")
        .append(hits.size()).append(",\"list\":[");
      for (int i = 0; i < hits.size(); i++)
        sb.append(i > 0 ? "," : "").append("{\"pdes\":\"").append(hits.get(i)[DES]).append("\",\"name\":\"")
          .append(hits.get(i)[FULL]).append("\"}");
      sb.append("]}");
    } else {
      String[] b = hits.get(0);
      boolean comet = isComet(b);
      // Only eight orbital elements are given, whereas the SBDB API also lists the period, mean
      // motion and aphelion distance.
      sb.append("\"object\":{\"shortname\":\"").append(b[SHORT]).append("\",\"fullname\":\"").append(b[FULL])
        .append("\",\"des\":\"").append(b[DES]).append("\",\"kind\":\"").append(comet ? "cn" : "an")
        .append("\",\"orbit_class\":{\"name\":\"").append(b[CLASS]).append("\",\"code\":\"").append(b[CODE])
        .append("\"}},\"orbit\":{\"epoch\":\"").append(b[EPOCH]).append("\",\"equinox\":\"J2000\",\"elements\":[")
        .append(jsonPair("e", b[E], "eccentricity", null)).append(',')
        .append(jsonPair("a", b[A], "semi-major axis", "au")).append(',')
        .append(jsonPair("q", b[Q], "perihelion distance", "au")).append(',')
        .append(jsonPair("i", b[I], "inclination; angle with respect to x-y ecliptic plane", "deg")).append(',')
        .append(jsonPair("om", b[OM], "longitude of the ascending node", "deg")).append(',')
        .append(jsonPair("w", b[W], "argument of perihelion", "deg")).append(',')
        .append(jsonPair("M", b[M], "mean anomaly", "deg")).append(',')
        .append(jsonPair("tp", b[TP], "time of perihelion passage", "TDB")).append("]},\"phys_par\":[");
      if (comet)
        sb.append(jsonPair("M1", b[H], "comet total magnitude parameter", null)).append(',')
          .append(jsonPair("K1", String.valueOf(2.5 * Double.parseDouble(b[G])), "comet total magnitude slope parameter", null));
      else
        sb.append(jsonPair("H", b[H], "absolute magnitude", null)).append(',')
          .append(jsonPair("G", b[G], "magnitude slope parameter", null));
      if (Double.parseDouble(b[DIAM]) > 0)
        sb.append(',').append(jsonPair("diameter", b[DIAM], "effective body diameter", "km"));
      sb.append("]}");
    }
    reply(ex, 200, "application/json", sb.toString());
  }

  /** AstDyS Keplerian-elements page (pc=1.1.1) of one asteroid; each value on the line after its label. */
  static void astDyS(HttpExchange ex) throws IOException {
    List<String[]> hits = new ArrayList<>();
    for (String[] b : findBodies(param(ex, "n")))
      if (!isComet(b)) hits.add(b);
    if (hits.size() != 1) {
      reply(ex, 404, "text/html", "<html><body>Object not found</body></html>");
      return;
    }
    String[] b = hits.get(0);
    String mjd = String.valueOf(Double.parseDouble(b[EPOCH]) - 2400000.5);
    String[][] rows = {{"Semimajor axis (au)", b[A]}, {"Eccentricity", b[E]}, {"Inclination (deg)", b[I]},
        {"Ascending node (deg)", b[OM]}, {"Argument of perihelion (deg)", b[W]}, {"Mean Anomaly (deg)", b[M]}};
    StringBuilder sb = new StringBuilder("<html>\n<head><title>AstDyS-2, Asteroids - Dynamic Site</title></head>\n<body>\n")
        .append("<h2><a href=\"index.php?pc=1.1.0&amp;n=").append(b[DES]).append("\" title=\"orbital summary\">")
        .append(b[SHORT]).append("</a></h2>\n<p>Keplerian elements at epoch ").append(mjd).append(" MJD</p>\n<table>\n");
    for (String[] r : rows)
      sb.append("<tr><td>").append(r[0]).append("</td>\n<td align=\"right\">&nbsp;").append(r[1]).append("</td></tr>\n");
    sb.append("</table>\n<table>\n<tr><td>Absolute Magnitude</td>\n<td align=\"right\">").append(b[H])
      .append("</td></tr>\n<tr><td>Slope parameter</td>\n<td align=\"right\">").append(b[G])
      .append("</td></tr>\n</table>\n</body>\n</html>\n");
    reply(ex, 200, "text/html", sb.toString());
  }

  /**
   * MPC comet list: name in columns 0-42, then perihelion day (fractional), month, year, M (0 at
   * perihelion), q, e, i, w, node, equinox year, H, G.
   */
  static void comets(HttpExchange ex) throws IOException {
    StringBuilder sb = new StringBuilder();
    for (String[] b : records("smallbodies.csv")) {
      if (!isComet(b)) continue;
      double days = Double.parseDouble(b[TP]) - 2440587.5;   // JD of 1970-01-01 0h
      LocalDate date = LocalDate.ofEpochDay((long) Math.floor(days));
      sb.append(String.format(Locale.US, "%-43s %7.4f %2d %4d %5.1f %10.6f %9.7f %9.4f %9.4f %9.4f 2000.0 %5.1f %4.1f\n",
          b[FULL], date.getDayOfMonth() + days - Math.floor(days), date.getMonthValue(), date.getYear(), 0.0,
          Double.parseDouble(b[Q]), Double.parseDouble(b[E]), Double.parseDouble(b[I]), Double.parseDouble(b[W]),
          Double.parseDouble(b[OM]), Double.parseDouble(b[H]), Double.parseDouble(b[G])));
    }
    reply(ex, 200, "text/plain", sb.toString());
  }
}
