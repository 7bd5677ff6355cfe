package sylelor.utils;

import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GeoUtils {
  /**
   * Built through createLocDeg, so it carries provider "manual" and altitude 0.
   */
  public static Location defaultLoc = createLocDeg(51.483, 0, 0);
  /**
   * ERDAEQ and ERDPOL are in kilometers; ERDAEQ_M is in meters.
   */
  public static final double ERDAEQ = 6378.137;
  public static final double ERDPOL = 6356.7523;
  public static final double ERDAEQ_M = 6378137;
  private static final String googleMapsCURL = System.getProperty("welvonix.geocoder.url", "http://maps.google.com/maps/geo?") + "ll=";
  private static final String googleMapsAURL = System.getProperty("welvonix.geocoder.url", "http://maps.google.com/maps/geo?") + "q=";
  private static final String output = "&output=kml";
  /**
   * Set while getGeoRecordForCoordinate runs; its finally block clears it on every exit path.
   */
  public static boolean requestRunning = false;
  /**
   * Time in ms of the last point written. addGPX compares new points against it, and initGPXTrack
   * resets it to the current time.
   */
  public static long lastGPXTime = 0;
  /**
   * 60*60*1000 = 3,600,000 ms, which is one hour.
   */
  public static long newTrkSegTimeout = 60*60*1000;
  public static boolean isDebug = false;

 /*
  * ParseDoc
  */
  public static String ParseDoc(final Document doc, String tag) {
    // Any failure, such as a missing tag or an element without a text child, yields "".
    String strg;
    try {
      Element element = (Element) doc.getElementsByTagName(tag).item(0);
      strg = element.getFirstChild().getNodeValue();
    } catch (Throwable tr) {
      strg = "";
    }
    return strg;
  } // end of parseDoc

 /**
  * Create a new location
  */
  public static Location createLoc(double latRad, double lonRad, double alt) {
    // The inputs are radians while Location stores degrees. The provider is "manual".
    Location loc = new Location("manual");
  	loc.setLatitude(Math.toDegrees(latRad));
    loc.setLongitude(Math.toDegrees(lonRad));
    loc.setAltitude(alt);
    return loc;
  }

  public static Location createLocDeg(double latDeg, double lonDeg, double alt) {
    return createLoc(Math.toRadians(latDeg), Math.toRadians(lonDeg), alt);
  }

 /**
  * Read a location
  */
  public static Location readLoc(SharedPreferences newSettings, String page) {
    // Reading a location
    Location loc = new Location(newSettings.getString(page+"Prov", "void"));
    // Provider "void", whether stored or defaulted, means no saved location. A Location with that
    // provider is returned, never null.
    if (!loc.getProvider().equals("void")) {
      // We have something - set location data
      loc.setLatitude(newSettings.getFloat(page+"Lat", 0));
      loc.setLongitude(newSettings.getFloat(page+"Lon", 0));
      // -999 marks a missing key, so a stored value of exactly -999 reads as absent.
      if (newSettings.getFloat(page+"Alt", -999) != -999)
        loc.setAltitude(newSettings.getFloat(page+"Alt", 0));
      if (newSettings.getFloat(page+"Brg", -999) != -999)
        loc.setBearing(newSettings.getFloat(page+"Brg", 0));
      if (newSettings.getFloat(page+"Spd", -999) != -999)
        loc.setSpeed(newSettings.getFloat(page+"Spd", 0));
      loc.setTime(newSettings.getLong(page+"Time", 0));
    }
    return loc;
  }

 /**
  * Save a location
  */
  public static void saveLoc(Location locData, SharedPreferences.Editor settings, String page) {
    // Saving a current location
    if (locData != null && !locData.getProvider().equals("void")) {
      settings.putFloat(page+"Lat", (float)locData.getLatitude());
      settings.putFloat(page+"Lon", (float)locData.getLongitude());
      // Fields the Location lacks are removed, so values from an earlier save under the same page
      // are not read back with this one.
      if (locData.hasAltitude())
        settings.putFloat(page+"Alt", (float)locData.getAltitude());
      else settings.remove(page+"Alt");
      if (locData.hasBearing())
        settings.putFloat(page+"Brg", locData.getBearing());
      else settings.remove(page+"Brg");
      if (locData.hasSpeed())
        settings.putFloat(page+"Spd", locData.getSpeed());
      else settings.remove(page+"Spd");
      settings.putLong(page+"Time", locData.getTime());
      settings.putString(page+"Prov", locData.getProvider());
    } else {
      // Only the provider is reset. readLoc ignores the other keys once it sees "void".
      settings.putString(page+"Prov", "void");
    }
    // commit writes synchronously.
    settings.commit();
  }

 /*
  * distanceToLine
  */
  public static void distanceToLine(double xyz0[], double xyz1[], double xyz2[], double xyz_dist[], double xyz3[]) {
    // The arrays hold radians. loc1 is the point, loc2 to loc3 is the path, and loc0 receives the
    // foot point. Altitudes are ignored.
    Location loc0 = createLoc(0, 0, 0);
    Location loc1 = createLoc(xyz0[0], xyz0[1], 0);
    Location loc2 = createLoc(xyz1[0], xyz1[1], 0);
    Location loc3 = createLoc(xyz2[0], xyz2[1], 0);
    xyz_dist[0] = distanceToLine(loc1, loc2, loc3, loc0);
    xyz3[0] = Math.toRadians(loc0.getLatitude());
    xyz3[1] = Math.toRadians(loc0.getLongitude());
    // This is the bearing from the point toward the path, in radians.
    xyz_dist[1] = Math.toRadians(loc1.getBearing());
  }

 /**
  * calculateEndingGlobalCoordinates:
  * Returns the global coordinates of a point B given the
  * starting global coordinates of point A (latitude and
  * longitude), the azimuth from point A to point B (degrees) and the
  * distance from point A to point B (meters).
  * The ellipsoid axes are adapted to the altitude of point A.
  */
  public static Location calculateEndingGlobalCoordinates(
    Location startPoint, double startAzimuth, double metersToTravel) {
  	
  	double latitude1 = 0;
  	double latitude2 = 0;
  	double longitude2 = 0;
  	double azimuth12 = 0;  
  	double ellipsoidSemiXAxis = 0;
  	double ellipsoidSemiYAxis = 0;
  	double DELTA = 0; 

  	// This sets altitude 0 on the caller's Location when it has none.
  	if (!startPoint.hasAltitude()) startPoint.setAltitude(0);
  	// Use default Earth data, adapted to the altitude
    ellipsoidSemiXAxis = ERDAEQ_M + startPoint.getAltitude();				// earth semimajor axis in meters
    // 6356752.3 is ERDPOL times 1000, rounded to 0.1 m. Both axes are raised by the start altitude
    // in meters.
    ellipsoidSemiYAxis = 6356752.3 + startPoint.getAltitude();								// earth semiminor axis in meters
    // Flatting factor of earth
    DELTA = (ellipsoidSemiXAxis-ellipsoidSemiYAxis)/ellipsoidSemiXAxis;	     
  
    latitude1 = Math.toRadians(startPoint.getLatitude());
    
    azimuth12  = Math.toRadians(startAzimuth);
 
  	double FAZCOS = Math.cos(azimuth12);
  	double FAZSIN = Math.sin(azimuth12);
  	// This is 1 minus the flattening, about 1 - 0.0033528 at altitude 0. U holds the tangent of
  	// the reduced latitude: tan U = (1 - f) tan(lat).
  	double ONE_MINUS_DELTA = 1-DELTA;
  	double U = ONE_MINUS_DELTA*Math.tan(latitude1);
  	double COSSIG = 1/Math.sqrt(1+U*U);
  	double SINSIG = U * COSSIG;
  
  	double SIGMA = Math.atan2(U,FAZCOS);
  	double SINALP = COSSIG * FAZSIN;
  	double SINSQ = SINALP * SINALP;
  	double COSSQ = 1-SINSQ;
  	// u² = cos²α (a² - b²) / b². The A and Bb series coefficients below are built from it.
  	double USSQ = COSSQ*(ellipsoidSemiXAxis*ellipsoidSemiXAxis-ellipsoidSemiYAxis*ellipsoidSemiYAxis)/(ellipsoidSemiYAxis*ellipsoidSemiYAxis);
  	double A = 1+(USSQ/16384)*(4096+USSQ*(-768+USSQ*(320-175*USSQ)));
  	double Bb = (USSQ/1024)*(256+USSQ*(-128+(74-47*USSQ)*USSQ));
    // The axes are in meters, so metersToTravel is taken in meters. A value of 1000 starts at about
    // 1000 / 6356752 ≈ 1.57e-4 rad.
    double SIGMA1 = metersToTravel/(ellipsoidSemiYAxis*A);
    double SIGMA2 = SIGMA1;
    double SIGMA3;
    double COS2SM;
    double COS2SMSQ;
    double SINSIGM;
    double COSSIGM;
	// Iterate the angular distance on the auxiliary sphere until it converges
	do 
	{
    	SIGMA3 = SIGMA2;
    	COS2SM = Math.cos(2*SIGMA+SIGMA3);
    	COS2SMSQ = COS2SM*COS2SM;
    	SINSIGM = Math.sin(SIGMA3);
    	COSSIGM = Math.cos(SIGMA3);
    	SIGMA2 = SIGMA1+Bb*SINSIGM*(COS2SM+Bb/4*(COSSIGM*(2*COS2SMSQ-1)-Bb/6*COS2SM*(4*SINSIGM*SINSIGM-3)*(4*COS2SMSQ-3)));
    } 
  	while (!(Math.abs(SIGMA2-SIGMA3) < 1e-13));
  	double COSSIGM2 = Math.cos(2*SIGMA+SIGMA2);

  	COSSIGM = Math.cos(SIGMA2);
  	double SINSIGS = Math.sin(SIGMA2);
  	double DPHI = SINSIG*SINSIGS-COSSIG*COSSIGM*FAZCOS;
  	double DRHO = Math.sqrt(SINSQ+DPHI*DPHI);
  	DPHI = SINSIG*COSSIGM+COSSIG*SINSIGS*FAZCOS;
  
  	// Calculate the ending point in radians
  	latitude2 =  Math.atan2(DPHI,ONE_MINUS_DELTA*DRHO); 
  	double DLAM = Math.atan2(FAZSIN*SINSIGS, COSSIG*COSSIGM-SINSIG*SINSIGS*FAZCOS);
  	double C = DELTA/16*COSSQ*((4-COSSQ*3)*DELTA+4);
  	double DLAM2 = DLAM-(1-C)*DELTA*SINALP*(SIGMA2+SINSIGS*C*(COSSIGM2+C*COSSIGM*(-1+2*(COSSIGM2*COSSIGM2))));

  	// Convert to degrees and output
  	latitude2  = Math.toDegrees(latitude2);
  	// The longitude is not wrapped, so the result can lie beyond ±180 degrees.
  	longitude2 = startPoint.getLongitude()+Math.toDegrees(DLAM2);
  	
  	// The copy keeps the start point's provider, time, altitude and other fields; only latitude
  	// and longitude change.
  	Location endPoint = new Location(startPoint);
  	endPoint.setLatitude(latitude2);
  	endPoint.setLongitude(longitude2);
  	
	return endPoint;
  } 

 /*
  * distanceToLine.
  * Returns the cross-track distance (angle on the great circle) of loc0 from the
  * path loc1-loc2, stores the closest point of the path in loc3 and the bearing
  * towards it in loc0.
  */
  public static double distanceToLine(Location loc0, Location loc1, Location loc2, Location loc3) {
    // Meter distances divided by the equatorial radius become angles in radians on a sphere of
    // that radius.
    double dist12 = loc1.distanceTo(loc2) / ERDAEQ_M;
    double dist01 = loc1.distanceTo(loc0) / ERDAEQ_M;
    double dist02 = loc2.distanceTo(loc0) / ERDAEQ_M;
    double crsAng13;
    double xtArcDist;
    double angAdjust;
    double angAdjust2;
    double angAdj;
    double[] crsDistLatLon = new double[2];

    // The (cross-track) distance of loc0 from the great circle path joining loc1, loc2.
    crsAng13 = Math.acos((Math.cos(dist02) - Math.cos(dist01) * Math.cos(dist12))
        / (Math.sin(dist01) * Math.sin(dist12)));
    xtArcDist = Math.asin(Math.sin(crsAng13) * Math.sin(dist01));
    // The bearing from loc0 to the closest point on the path.
    angAdjust = Math.toRadians(loc0.bearingTo(loc1));
    angAdjust2 = Math.toRadians(loc1.bearingTo(loc2));
    angAdj = Math.toRadians(loc1.bearingTo(loc0));
    // The sign of the sine of the bearing difference tells which side of the path loc0 lies on.
    angAdjust += Math.asin(Math.cos(crsAng13) / Math.cos(xtArcDist)) * (Math.sin(angAdj-angAdjust2) < 0.D ? -1.D : 1.D);
    if (angAdjust < -Math.PI) angAdjust += 2*Math.PI;
    // Position of loc3.
    if (Math.cos(angAdjust) > 0)
      xtArcDist *= -1.D;
    // The foot point lies on the full great circle through loc1 and loc2, not necessarily between
    // them.
    distBear2Latlon(Math.toRadians(loc0.getLatitude()), Math.toRadians(loc0.getLongitude()), 
        xtArcDist, angAdjust, crsDistLatLon);
    loc3.setLatitude(Math.toDegrees(crsDistLatLon[0]));
    loc3.setLongitude(Math.toDegrees(crsDistLatLon[1]));
    // This overwrites the bearing of the caller's loc0, in degrees.
    loc0.setBearing((float) Math.toDegrees(angAdjust));
    // The result is an angle in radians; multiplied by ERDAEQ_M it gives meters.
    return xtArcDist;
  }

  /*
  * distBear2Latlon
  */
  public static void distBear2Latlon(final Location loc1, final double dist, final double bearing, final Location loc2) {
    final double[] latLon = new double[2];

    // dist is in km and is divided by the radius in km at the start altitude. For example, 10 km
    // at altitude 0 gives 10 / 6378.137 ≈ 0.001568 rad.
    distBear2Latlon(Math.toRadians(loc1.getLatitude()), Math.toRadians(loc1.getLongitude()), dist / (loc1.getAltitude()/1000 + ERDAEQ), Math.toRadians(bearing),
        latLon);
    // Provider and altitude are copied from loc1. The bearing is given in degrees.
    loc2.setProvider(loc1.getProvider());
    loc2.setLatitude(Math.toDegrees(latLon[0]));
    loc2.setLongitude(Math.toDegrees(latLon[1]));
    loc2.setAltitude(loc1.getAltitude());
  }

  public static void distBear2Latlon(final double latLon0[], final double dist, final double bearing,
      final double latLon[]) {
    // The values are read before the call writes, so latLon0 and latLon may be the same array.
    distBear2Latlon(latLon0[0], latLon0[1], dist, bearing, latLon);
  }

 /**
  * Calculate latitude & longitude of a location at a certain distance (angle on great circle)
  * and bearing.
  */
  public static void distBear2Latlon(final double lat, final double lon, final double dist,
      final double bearing, final double latLon[]) {
    double latitudeB = 0.D;
    double longiB = 0.D;
    double angDist = dist;
    double brng = bearing;

    // A negative distance is walked forward on the reversed bearing.
    if (angDist < 0.D) {
      angDist *= -1.D;
      brng += Math.PI;
    }
    // Make sure initial bearing between 0 and 2*Math.PI.
    while (brng >= 2.D * Math.PI)
      brng -= 2.D * Math.PI;
    while (brng < 0)
      brng += 2.D * Math.PI;
    latitudeB = Math.asin(Math.sin(lat) * Math.cos(angDist) + Math.cos(lat) * Math.sin(angDist)
        * Math.cos(brng));
    // Adding 3π, taking the remainder by 2π and subtracting π wraps the result into [-π, π). A raw
    // 3.5 rad becomes 3.5 - 2π ≈ -2.783.
    longiB = ((lon + Math.atan2(Math.sin(brng) * Math.sin(angDist) * Math.cos(lat), Math.cos(angDist)
        - Math.sin(lat) * Math.sin(latitudeB)) + 3.D * Math.PI) % (2 * Math.PI)) - Math.PI * 1.D;
    latLon[0] = latitudeB;
    latLon[1] = longiB;
  }

 /*
  * getAddressForCoordinate
  */
  static public String getAddressForCoordinate(double lat, double lon) {
    GeoRecord geoRecord = new GeoRecord(lat, lon);
    getGeoRecordForCoordinate(geoRecord);
    return (!geoRecord.address.equals("") ? geoRecord.address : "");
  } // end of getAddressForCoordinate

  /**
   * Not found: latitude -999.9, longitude 0 (address unknown, code 602) or -1 (no service).
   * Unreadable coordinates throw NumberFormatException, an IllegalArgumentException.
   */
  static public GeoCoordinate getCoordinateForAddress(String address) {
    GeoCoordinate coord = new GeoCoordinate(-999.9, -1);
    try {
      URL url = new URL(googleMapsAURL + URLEncoder.encode(address, "UTF-8") + output);
      Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(url.openStream());
      String code = ParseDoc(doc, "code");
      if (code.equals("200")) {
        // <coordinates> holds lon,lat,alt
        String[] lonLatAlt = ParseDoc(doc, "coordinates").split(",");
        coord = new GeoCoordinate(Double.parseDouble(lonLatAlt[1]), Double.parseDouble(lonLatAlt[0]), ParseDoc(doc, "LocalityName"));
        coord.countryName = ParseDoc(doc, "CountryName");
      } else if (code.equals("602")) {
        coord.setLon(0);
      }
    } catch (IOException | ParserConfigurationException | SAXException e) {
      Log.d("getCoordinateForAddress", "  " + e);
    }
    return coord;
  } // end of getCoordinateForAddress

  static public String getAddressForCoordinate(Location location) {
    // A null location, or a NullPointerException raised during the lookup, yields "no location".
    try {
      return getAddressForCoordinate(location.getLatitude(), location.getLongitude());
    } catch (NullPointerException e) {
    }
    return "no location";
  }


 /*
  * getCityForCoordinate
  */
  static public String getCityForCoordinate(double lat, double lon) {
    GeoRecord geoRecord = new GeoRecord(lat, lon);
    getGeoRecordForCoordinate(geoRecord);
    // The most specific name is used first, and countryName is the last resort.
    return !geoRecord.dependentLocalityName.equals("") ? geoRecord.dependentLocalityName : 
    	(!geoRecord.localityName.equals("") ? geoRecord.localityName : 
      (!geoRecord.subAdministrativeAreaName.equals("") ? geoRecord.subAdministrativeAreaName : 
        (!geoRecord.administrativeAreaName.equals("") ? geoRecord.administrativeAreaName : 
        	geoRecord.countryName)));
  } // end of getCityForCoordinate

  static public String getCityForCoordinate(Location location) {
    return getCityForCoordinate(location.getLatitude(), location.getLongitude());
  }

  static public String getLocalityForCoordinate(Location location, String xLocale) {
    return getLocalityForCoordinate(location.getLatitude(), location.getLongitude(), xLocale);
  }

 /*
  * getLocalityForCoordinate
  */
  static public String getLocalityForCoordinate(double lat, double lon, String xLocale) {
    GeoRecord geoRecord = new GeoRecord(lat, lon);
    getGeoRecordForCoordinate(geoRecord);
    // Use the most specific locality available, or xLocale if there is none.
    String address = "";
    			address = (!geoRecord.dependentLocalityName.equals("") ? geoRecord.dependentLocalityName : 
        	(!geoRecord.localityName.equals("") ? geoRecord.localityName : 
          (!geoRecord.subAdministrativeAreaName.equals("") ? geoRecord.subAdministrativeAreaName : 
        	  (!geoRecord.administrativeAreaName.equals("") ? geoRecord.administrativeAreaName : 
        			xLocale))));
    	// Clean Up this address: city, country
		if (address.equals(xLocale)) {
      address = geoRecord.countryName;
		} else {
      // The result has the form "locality, country".
      address += (", " + geoRecord.countryName);
		}
		return address;
  } // end of getLocalityForCoordinate

 /*
  * getGeoRecordForCoordinate
  */
  public static void getGeoRecordForCoordinate(Location locData, GeoRecord geoRecord) {
    geoRecord.lat = locData.getLatitude();
    geoRecord.lon = locData.getLongitude();
    getGeoRecordForCoordinate(geoRecord);
  } // end of getGeoRecordsForCoordinate

  public static void getGeoRecordForCoordinate(GeoRecord geoRecord) {
    BufferedReader in = null;
    OutputStreamWriter outputStreamWriter = null;
    String inputLine = "";
    try {
      requestRunning = true;
      // Locale.US keeps a decimal point in the query. Five decimals of a degree is about 1.1 m at
      // the equator.
      StringBuilder sb = new StringBuilder(googleMapsCURL).append(
        String.format(Locale.US, "%.5f,%.5f", geoRecord.lat, geoRecord.lon)
        ).append(output);
      Log.d("getAddressForCoordinate", "Request: " + sb.toString());
      URL url = new URL(sb.toString());
      in = new BufferedReader(new InputStreamReader(url.openStream()));
      sb = new StringBuilder();
      // A raw copy of each response is written to this file, replacing the previous one, where
      // the folder can be written.
      try {
        FileOutputStream baosOSW = new FileOutputStream(SystemUtils.writeableDir + "url.xml");
        outputStreamWriter = new OutputStreamWriter(baosOSW, "UTF-8");
      } catch (IOException e) {
        Log.d("getAddressForCoordinate", "  no copy: " + e);
      }
      // readLine strips line breaks, so the lines are joined without separators.
      inputLine = in.readLine();
      while (inputLine != null) {
        sb.append(inputLine);
        if (outputStreamWriter != null) outputStreamWriter.write(inputLine);
          inputLine = in.readLine();
      }
      DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
      // Reject DTDs and entity expansion in the downloaded document
      try {
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      } catch (ParserConfigurationException e) {
        // feature not supported by this parser
      }
      dbf.setExpandEntityReferences(false);
      DocumentBuilder db = dbf.newDocumentBuilder();
      StringReader sr = new StringReader(sb.toString());
      Document doc = db.parse(new InputSource(sr));
      sr.close();
      doc.getDocumentElement().normalize();
      Element element = (Element) doc.getElementsByTagName("code").item(0);
      // A response without a code element throws here. The generic catch handles it and leaves the
      // record's fields untouched.
      geoRecord.resultCode = element.getFirstChild().getNodeValue();
      Log.d("getAddressForCoordinate", "  Result Code: " + geoRecord.resultCode);
      requestRunning = false;
      // Fields are filled only for result code "200"; otherwise they keep their earlier values.
      // Each missing tag yields "".
      if (geoRecord.resultCode.equals("200")) {
        geoRecord.address = ParseDoc(doc, "address");
        geoRecord.localityName = ParseDoc(doc, "LocalityName");
        geoRecord.dependentLocalityName = ParseDoc(doc, "DependentLocalityName");
        geoRecord.thoroughFareName = ParseDoc(doc, "ThoroughFareName");
        geoRecord.administrativeAreaName = ParseDoc(doc, "AdministrativeAreaName");
        geoRecord.subAdministrativeAreaName = ParseDoc(doc, "SubAdministrativeAreaName");
        geoRecord.countryNameCode = ParseDoc(doc, "CountryNameCode");
        geoRecord.countryName = ParseDoc(doc, "CountryName");
      } else {
        Log.d("getAddressForCoordinate", "  Error: not resultCode 200");
      }
    } catch (ParserConfigurationException e) {
      Log.d("getAddressForCoordinate", "  ParserConfigurationException!");
    } catch (IOException e) {
      Log.d("getAddressForCoordinate", "  IOException!");
    } catch (SAXException e) {
          Log.d("getAddressForCoordinate", "  SAXException!");
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      requestRunning = false;
      try {
        if (outputStreamWriter != null) outputStreamWriter.close();
        // in stays null when the URL could not be opened, and that NullPointerException is caught.
        in.close();
      } catch (IOException e) {
        Log.d("getAddressForCoordinate", "  IOException!");
        e.printStackTrace();
      } catch (NullPointerException e) {
            Log.d("getAddressForCoordinate", "  NullPointerException!");
            e.printStackTrace();
      }
    }
  } // end of getGeoRecordForCoordinate

 /*
  * ellipsoid_XYZ.
  */
  public static void ellipsoid_XYZ(double LAT, double LON, double ALT, double SEMIMAJOR, double SEMIMINOR, double[] xyz) {
    //
    //Purpose - Compute the cartesian coordinates of a point on an ellipsoid
    //          given its latitude, longitude and elevation.
    //

    //LAT - latitude (radians) of the point on the ellipsoid.
    //LON - longitude (radians) of the point on the ellipsoid.
    //ALT - elevation of the point on the ellipsoid, divided by 1000
    //      to match the axis units (meters for axes in km).
    //SEMIMAJOR - the semimajor axis of the ellipsoid
    //      (equitorial radius for the earth)
    //SEMIMINOR - the semiminor axis of the ellipsoid
    //      (polar radius for the earth)
    //X - the x component (along equator at 0 longitude)
    //    cartesian component of the point on the
    //    ellipsoid.
    //Y - the y component (along equator at 90 deg
    //    longitude) cartesian component of the point
    //    on the ellipsoid.
    //Z - the z component (along earth's spin axis)
    //    cartesian component of the point on the
    //    elipsoid.

    //  LOCAL DECLARATIONS
    double ECSQ;          //the squared eccentricity of
                          //   the ellipse
    double a;
    double sinLat, cosLat, cosLon, sinLon;

    /*  Compute the square of the eccentricity of the ellipse. */
    a = ALT / 1000;

    // For the WGS84 values in km this is about 0.0066944.
    ECSQ = (SEMIMAJOR * SEMIMAJOR - SEMIMINOR * SEMIMINOR) / (SEMIMAJOR * SEMIMAJOR);

    /*  Compute X, Y, and Z components. */
    cosLat = Math.cos(LAT); sinLat = Math.sin(LAT);
    cosLon = Math.cos(LON); sinLon = Math.sin(LON);

    // This is the prime vertical radius, a / sqrt(1 - e² sin²lat), plus the height.
    xyz[0] = (SEMIMAJOR / Math.sqrt(1.0 - ECSQ * (sinLat * sinLat))
               + a) * cosLat * cosLon;
    xyz[1] = (SEMIMAJOR / Math.sqrt(1.0 - ECSQ * (sinLat * sinLat))
               + a) * cosLat * sinLon;
    // z uses (1 - e²) times that radius.
    xyz[2] = ((1.0 - ECSQ) * (SEMIMAJOR / Math.sqrt(1.0 -
                 ECSQ * (sinLat * sinLat))) + a) * sinLat;
    return;
  }

 /**
  * wgs84_XYZ.
  */
  public static void wgs84_XYZ(double LAT, double LON, double ALT, double xyz[]) {
    //wgs84_XYZ - Compute the cartesian coordinates of a point on a WGS84 ellipsoid
    //      given its latitude, longitude and elevation.

    ellipsoid_XYZ(LAT, LON, ALT,
        ERDAEQ,
        ERDPOL,
        xyz
    );
  }

 /*
  * getLocation.
  */
  public static Location getLocation(LocationManager locManager) {
    Location loc = null;
    try {
      // The GPS fix is queried, but its result is not used.
      locManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
      try {
        // The passive fix is tried first and the network fix only as a fallback. Any exception,
        // such as a missing permission, leaves null.
        loc = locManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
      } catch (Exception e) {
      }
      if (loc == null)
        loc = locManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    } catch (Exception e) {
    }
    return loc;
  } // end of getLocation

 /*
  * getCurrentCoordinates.
  */
  public static GeoCoordinate getCurrentCoordinates(LocationManager locMgr) {
    return getCurrentCoordinates(locMgr, new GeoCoordinate());
  }
  
  public static GeoCoordinate getCurrentCoordinates(LocationManager locMgr, GeoCoordinate loc) {
    try {
    	Criteria cr = new Criteria();
    	cr.setAccuracy(Criteria.ACCURACY_FINE);
    	try {
    		String prov = locMgr.getBestProvider(cr, true);
    		Location lastLoc = null;
    		// getBestProvider with enabledOnly true returns null when no enabled provider fits.
    		if (prov != null) {
    			lastLoc = locMgr.getLastKnownLocation(prov);
    		}
    		if(lastLoc != null) {
    			loc = new GeoCoordinate(lastLoc);
    		}
    	} catch (RuntimeException e) {
    		// we do nothing if no location service available
    	}
    } catch (Throwable t) {
    	// we do nothing if no location service available
    }
    // Without a fix, the passed-in coordinate is returned unchanged.
    return loc;
  } // end of getCurrentCoo

 /*
  * getCurrentLocation.
  */
  public static GeoCoordinate getCurrentLocation(LocationManager locationManager) {
    return getCurrentLocation(locationManager, new GeoCoordinate());
  }

  public static GeoCoordinate getCurrentLocation(LocationManager locationManager, GeoCoordinate lastLoc) {
    GeoCoordinate currentLoc;

    if(locationManager != null) {
      currentLoc = getCurrentCoordinates(locationManager, lastLoc);
      // -999.9 marks an unknown position. A known one triggers a blocking geocoding request for
      // its name.
      if(currentLoc.getLat() > -999.9) {
        currentLoc.name = getCityForCoordinate(currentLoc.getLat(), currentLoc.getLon());
      }
    } else {
      currentLoc = new GeoCoordinate(-999.9, -999.9);
    }
    return currentLoc;
  }

 /*
  * makeCoordString.
  */
  public static String makeCoordString(GeoCoordinate coo, String strg) {
    String coordStr = "----   ----";
    try {
      // Both coordinates must be above the -999.9 marker; otherwise the placeholder is shown.
      if (coo != null && coo.getLat() > -999.9 && coo.getLon() > -999.9)
        coordStr = AstroUtils.DMSStrg(coo.getLatRadians(), strg)+"  "+AstroUtils.DMSStrg(coo.getLonRadians(), strg);
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
    return coordStr;
  }

  public static String makeLocString(GeoCoordinate coo, String strg, boolean brx) {
    String locStr = "";
    try {
      // "void" counts as no name. brx adds the line break even when no name precedes it.
      if (coo.name != null && !coo.name.equals("") && !coo.name.equals("void"))
        locStr = coo.name+", ";
      if (brx)
        locStr += "\n";
      locStr += makeCoordString(coo, strg);
    } catch (NullPointerException e) {
      e.printStackTrace();
      locStr += "----   ----";
    }
    return locStr;
  }

 /*
  * makeTrkString.
  */
  static String makeTrkString(long millis) {
    double[] yrMnDyHrMnSc = new double[6];
    DateTimeUtils.jd2YMDHMS(DateTimeUtils.millis2JulDat(millis), 0., 0, yrMnDyHrMnSc);
    // Returns an opened trk element holding only its name. Callers write the segments and the
    // closing tag.
    return "<trk>\r\n"+
      String.format(Locale.US, "    <name>Track_%02.0f-%02.0f-%02.0f_%02.0f:%02.0f</name>\r\n",
        yrMnDyHrMnSc[0], yrMnDyHrMnSc[1], yrMnDyHrMnSc[2],    // Year, month, day
        yrMnDyHrMnSc[3], yrMnDyHrMnSc[4]                      // Hours:minutes
      );
  }
  /*
 * save2GPX.
 */
  static public boolean save2GPX(final String fileName, final Location locData, final String nameStr) {
    return save2GPX(fileName, locData, nameStr, "sylelor.utils.GeoUtils", "", 0);
  }

  static public boolean save2GPX(final String fileName, final Location locData, final String nameStr, 
		  final String projStr) {
    return save2GPX(fileName, locData, nameStr, projStr, "", 0);
  }

  static public boolean save2GPX(final String fileName, final Location locData, final String nameStr, 
		  final String projStr, String descStr, int sats) {
    // clear is true, so the file is replaced by a complete document holding one waypoint.
    return addGPX(fileName, locData, nameStr, false, true, projStr, descStr, sats);
  }

 /*
  * addGPX.
  */
  static public boolean addGPX(final String fileName, final Location locData, final String nameStr, 
  		final boolean track, final boolean clear, final String projStr, String descStr, int sats) {
    boolean ret = true;
    boolean result = false;
    FileWriter writer = null;
    File file = new File(fileName);
    boolean existed = file.exists();

    try {
      writer = new FileWriter(file, !clear);
      // The header is written only when the file is replaced or new. Otherwise the point is
      // appended to whatever element is open at the end of the file.
      if (clear || !existed) {
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r\n");
        writer.write("<gpx version=\"1.0\" creator=\""+projStr+"\">\r\n");
        if (track) {
          writer.write(makeTrkString(locData.getTime()));
          writer.write("  <trkseg>\r\n");
          writer.write("<!-- "+new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(
            new Date(System.currentTimeMillis()))+" -->");
          // Setting the time here keeps the gap check below from splitting the segment at its
          // first point.
          lastGPXTime = locData.getTime();
        }
      }
      if (track) {
        // A gap of more than newTrkSegTimeout between this point and the previous one, in either
        // direction, closes the segment and opens a new one.
        if (Math.abs(locData.getTime() - lastGPXTime) > newTrkSegTimeout) {
          writer.write("<!-- "+new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(
            new Date(System.currentTimeMillis()))+" -->");
          writer.write("  </trkseg>\r\n");
          writer.write("  <trkseg>\r\n");
        }
        writer.write("    <trkpt");
      } else
        writer.write("  <wpt");
      // Locale.US keeps a decimal point in the attributes. Seven decimals of a degree is about 1.1
      // cm at the equator.
      writer.write(String.format(Locale.US, "  lat=\"%.7f\" lon=\"%.7f\">\r\n", locData.getLatitude(),
          locData.getLongitude()));
      double[] yrMnDyHrMnSc = new double[6];
      DateTimeUtils.jd2YMDHMS(DateTimeUtils.millis2JulDat(locData.getTime()), 0., 0, yrMnDyHrMnSc);
      writer.write(String.format(Locale.US, 
      		"    <time>%02.0f-%02.0f-%02.0fT%02.0f:%02.0f:%02.0fZ</time>\r\n", yrMnDyHrMnSc[0],
          yrMnDyHrMnSc[1], yrMnDyHrMnSc[2], // Year, month, day
          yrMnDyHrMnSc[3], yrMnDyHrMnSc[4], yrMnDyHrMnSc[5] // Hours:minutes:seconds
          ));
      if (!nameStr.equals(""))
        writer.write(String.format("     <name>%s</name>\r\n", TextUtils.htmlEncode(nameStr)));
      if (!descStr.equals(""))
        writer.write(String.format("     <desc>%s</desc>\r\n", TextUtils.htmlEncode(descStr)));
      if (locData.hasAltitude())
        writer.write(String.format(Locale.US, "     <ele>%.1f</ele>\r\n", locData.getAltitude()));
      // Output precision of planar coordinates in meters.
      if (locData.hasAccuracy())
        writer.write(String.format(Locale.US, "     <pdop>%.0f</pdop>\r\n", locData.getAccuracy()));
      if (locData.hasSpeed())
        writer.write(String.format(Locale.US, "     <speed>%.1f</speed>\r\n", locData.getSpeed()));
      // Course of movement in degrees 0-360.
      if (locData.hasBearing())
        writer.write(String.format(Locale.US, "     <course>%.0f</course>\r\n", locData.getBearing()));
      // Number of satellites used.
      if (sats > 0
        || (locData.getProvider().equals(LocationManager.GPS_PROVIDER))) {
        writer.write(String.format(Locale.US, "    <sat>%1d</sat>\r\n", sats));
      }
      // Track points leave trkseg, trk and gpx open, and finalizeGPX closes them. A waypoint
      // closes the document at once.
      if (track) {
        writer.write("    </trkpt>\r\n");
      } else {
        writer.write("  </wpt>\r\n");
        writer.write("</gpx>\r\n");
      }
      lastGPXTime = locData.getTime();
    } catch (IOException e) {
      e.printStackTrace();
      ret = false;
    }
    // writer is null when the FileWriter could not be created. The NullPointerException is caught
    // and false is returned.
    try {
      writer.close();
      // The result is true only when both writing and closing succeeded.
      result = ret;
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } catch (NullPointerException e) {
      e.printStackTrace();
    }
    return result;
  }

  static public boolean initGPXTrack(String fileName, String projStr, boolean continueTrack) {
    File file = new File(fileName);
    FileWriter writer = null;
    boolean ret = true;

    boolean existed = file.exists();
    // Reset to now, so the first point's gap check measures from the start of the track.
    lastGPXTime = System.currentTimeMillis();
    try {
      writer = new FileWriter(file, true);
      if (!existed) {
        writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\r\n");
        writer.write("<gpx version=\"1.0\" creator=\""+projStr+"\">\r\n");
      }
      // Continuing an existing file reuses its last open trk and only adds a segment.
      if (!existed || !continueTrack) {
        writer.write("\r\n"+makeTrkString(System.currentTimeMillis()));
      }
      writer.write("\r\n  <trkseg>\r\n");
      writer.write("<!-- "+new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(
        new Date(System.currentTimeMillis()))+" -->");
     } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      writer.close();
    } catch (Exception e) {
      e.printStackTrace();
      ret = false;
    }
    return ret;
  }

 /*
  * finalizeGPX.
  */
  public static void finalizeGPX(final String fileName, final boolean track) {
    FileWriter writer = null;

    File file = new File(fileName);
    try {
      writer = new FileWriter(file, true);
      if (track) {
        writer.write("<!-- "+new SimpleDateFormat("yyyy-MM-dd_HH:mm:ss").format(
          new Date(System.currentTimeMillis()))+" -->");
        writer.write("</trkseg>\r\n");
        writer.write("</trk>\r\n");
      }
      writer.write("</gpx>\r\n");
    } catch (IOException e) {
      e.printStackTrace();
    }
    try {
      writer.close();
    } catch (Exception e) {
      e.printStackTrace();
    }
    // Repairs unbalanced or empty elements at the end of the file.
    checkGpx(fileName);
  }

 /*
  * removeGpxFooter.
  */
  public static boolean removeGpxFooter(String fileName, boolean trk, boolean trkSeg) {
  	boolean ret = false;
    try {
        RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
        // Only the last 100 bytes are scanned, so every closing tag to be cut must lie within
        // them. A shorter file is scanned from offset 0.
        long pos = raf.length() - 100;
        if (pos < 0) pos = 0;
        raf.seek(pos);
        long recEnd ;
        long end;
        String lastLines = "";
        // RandomAccessFile.readLine turns each byte into one char. For single-byte content, an
        // index into lastLines plus pos is therefore a file offset.
        while (raf.getFilePointer() <= raf.length() - 1) {
        		long recBgn = raf.getFilePointer();
            String recStr = raf.readLine();
            lastLines += recStr;
            recEnd = raf.getFilePointer();
            // Add one marker character per line separator byte, so that
            // indices into lastLines match file offsets from pos.
            if (recEnd - recBgn >= recStr.length() + 2)
            	lastLines += "?";
            if (recEnd - recBgn >= recStr.length() + 1)
            	lastLines += "!";
        }
        int posTrkpt = lastLines.toLowerCase().lastIndexOf("</trkpt>");
        int posTrkseg = lastLines.toLowerCase().lastIndexOf("</trkseg>");
        int posTrk = lastLines.toLowerCase().lastIndexOf("</trk>");
        int posGpx = lastLines.toLowerCase().lastIndexOf("</gpx>");
        if (trkSeg) {//remove the last track segment
        		// If points follow the last </trkseg>, the cut goes just after the last </trkpt>
        		// instead; 8 is the length of "</trkpt>".
        		if (posTrkseg < posTrkpt && posTrkpt > 0)
        			posTrkseg = posTrkpt + 8;
        		end = posTrkseg + pos;
        		// A tag found at index 0 of the window counts as not found, the same as -1.
        		if (posTrkseg > 0) 
        			ret = true;
        } else if (trk) {//remove the entire track
        		if (posTrk < posTrkseg && posTrkseg > 0 && posTrkpt > 0) { // need to finish the last <trkseg>
        			raf.seek(pos+posTrkpt+8);
        			raf.writeBytes("</trkseg>\r\n");
        			posTrk = posTrkpt + 19;
        		}
        		end = posTrk + pos;
        		if (posTrk > 0 && posTrk > posTrkseg) 
        			ret = true;
        } else { //remove the entire GPX
            // This cut uses the first </gpx> in the window.
            end = lastLines.toLowerCase().indexOf("</gpx>") + pos;
        		if (posGpx > 0) 
        			ret = true;
        }
        // A missing tag gives an index of -1, so end falls below pos, nothing is truncated and
        // false is returned.
        if (end > pos) {
        	// Truncating drops the footer, so later appends land inside the still-open element.
        	raf.setLength(end);
        } else {
        	ret = false;
        }
        raf.close();
        if (GeoUtils.isDebug) {
    	    // In debug mode the result is appended to the GPX file itself as an XML comment.
    	    SystemUtils.appendString("<!-- RemoveFooter trakseg: "+trkSeg+", trk: "+trk+", result: "+ret+" -->\r\n", fileName);
        }
        System.out.println("<!-- RemoveFooter trakseg: "+trkSeg+", trk: "+trk+", result: "+ret+" -->\r\n");
    } catch (Exception e) {
    	e.printStackTrace();
    	ret = false;
    }
    return ret;
  }

  public static void checkGpx(String fileName) {
    String gpxStr = "";
    
    gpxStr = SysUtils.readFile(fileName).trim();
    // Files of 10 characters or fewer after trimming are left as they are.
    if (gpxStr.length() > 10) {
        // NUL characters and segments holding only whitespace are removed first.
        gpxStr = gpxStr.replaceAll(Character.toString('\0'),  "").replaceAll("<trkseg>[\r\n ]*</trkseg>", "");
        int posTrkseg = gpxStr.lastIndexOf("<trkseg>");
        int posTrksegClose = gpxStr.lastIndexOf("</trkseg>");
        int posTrkptClose = gpxStr.lastIndexOf("</trkpt>");
        if (posTrkseg > 0 && posTrksegClose < posTrkseg) { // Check whether we have a missing </trkseg>:
          if (posTrkptClose > posTrkseg) {
            // We have an open <trkseg>, but have already data; close segment.
            posTrksegClose = posTrkptClose+8;
            // 8 is the length of "</trkpt>", so the close goes right after the last point.
            gpxStr = AstroUtils.insertString(gpxStr, "  \r\n</trkseg>", posTrksegClose);
          } else {
            // We have just an unneeded <trkseg>tag without having a <trkpt>.
            gpxStr = gpxStr.substring(0, posTrkseg) + gpxStr.substring(posTrkseg+8);
          }
        }
        int posTrk = gpxStr.lastIndexOf("<trk>");
        int posTrkClos = gpxStr.lastIndexOf("</trk>");
        posTrksegClose = gpxStr.lastIndexOf("</trkseg>");
        if (posTrk > 0 && posTrkClos < posTrk) { // Check whether we have a missing </trk>:
          if (posTrksegClose > posTrk) {
            // We have an open <trk>, but have already segments; close track.
            posTrkClos = posTrksegClose+9;
            gpxStr = AstroUtils.insertString(gpxStr, "\r\n</trk>", posTrkClos);
          } else { // We have track entry with no content whatsoever, get rid of it.
            // 5 is the length of "<trk>".
            gpxStr = gpxStr.substring(0, posTrk) + gpxStr.substring(posTrk+5);
          }
        }
        int posGpx = gpxStr.indexOf("</gpx>");
        posTrk = gpxStr.lastIndexOf("<trk>");
        int posWpt = gpxStr.lastIndexOf("<wpt");
        if (posGpx < 0) {
            gpxStr += "\r\n\r\n</gpx>";
        } else if (posGpx < (Math.max(posTrk, posWpt))) {
        	// get rid of GPX entry before TRK or WPT
            gpxStr = gpxStr.substring(0, posGpx) + gpxStr.substring(posGpx+6);
        }
        posGpx = gpxStr.indexOf("</gpx>");
        if (posGpx < 0)
            gpxStr += "\r\n\r\n</gpx>";
        // The whole file is rewritten with the repaired text.
        SysUtils.saveString(gpxStr, fileName);
    }
  }

 /*
  * pos2String
  */
  public static String pos2String(double lat, double lon, String pattern) {
    String latString = AstroUtils.DMSStrgDeg(lat, pattern);
    String lonString = AstroUtils.DMSStrgDeg(lon, pattern);
    return latString + "  " + lonString;
  }

  /**
   * Takes the degree values that Location stores.
   */
  public static String pos2String(Location loc, String pattern) {
    String latString = AstroUtils.DMSStrgDeg(loc.getLatitude(), pattern);
    String lonString = AstroUtils.DMSStrgDeg(loc.getLongitude(), pattern);
    return latString + "  " + lonString;
  }

}
