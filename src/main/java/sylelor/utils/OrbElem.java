package sylelor.utils;

import android.content.SharedPreferences;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.StringTokenizer;

/**
 * Orbital elements for asteroids and comets, with utilities for
 * downloading and parsing the MPC comet data file, conversions, and
 * preference serialization.
 *
 * Notes:
 * - Angles are stored in degrees or radians depending on context; call
 *   {@link #toRadians()} to convert known angular fields to radians.
 * - Dates (e.g., epochs) are Julian Dates (JD).
 * - Diameter is kilometers (km).
 */
public class OrbElem {

  /**
   * Days per Julian century.
   */
  public static final double DAYS_PER_JULIAN_CENTURY = 36525;
  public static final String SETTING_PREFIX = "Elem";
  public static final String cometFileName0 = "comets.dat";
  /**
   * Static display labels shared by all instances, replaced by setNames().
   */
  public static String asteroidName = "Asteroid", AUName="AU";
  public static String cometName = "Comet";
  public static String yearsName="years";
  public static String magName="mag";
  public static String kilometerName="km";
  public static String cometURL = System.getProperty("welvonix.comets.url",
    "https://minorplanetcenter.net/iau/Ephemerides/Comets/Soft02Cmt.txt");
  public static String cometFileName;
  public static String epochOfOsculationName = "Epoch";
  public static String equinoxOfElementsName = "Equinox";
  public static String perihelionTimeName = "Perihelion pass";
  public static String perihelionDistanceName = "Perihelion dist";
  public static String semimajorAxisName = "Semimajor Axis";
  public static String eccentricityName = "Eccentricity";
  public static String meanAnomalyName = "Mean Anomaly";
  public static String argumentOfPerihelionName = "Argument Perih.";
  public static String longitudeOfAscendingNodeName = "Lon. Asc. Node";
  public static String inclinationName = "Inclination";
  public static String orbitalPeriodName = "Orbital Period";
  public static String absMagName = "Absolute Magn.";
  public static String dMagName = "dMag Parameter";
  public static String diameterName = "Diameter";
  public long asteroidNumber;
  public String name;
  public boolean isComet;
  public double epochOfOsculation;   // JD of epoch 
  public double perihelionTime;      // JD of perihelion passage

  public double equinoxOfElements;   // JD of equinox of elements 
  public double
    perihelionDistance,meanAnomaly,argumentOfPerihelion,
    longitudeOfAscendingNode,    inclination,
    eccentricity,absMag,   	 dMag,diameter;     // diameter (km)

  public OrbElem(boolean isComet) {
    asteroidNumber = 0;
    name = "";
    this.isComet = isComet;
    epochOfOsculation = 0;
    perihelionTime = 0;
    equinoxOfElements = 0;
    perihelionDistance = 0;
    meanAnomaly = 0;
    argumentOfPerihelion = 0;
    longitudeOfAscendingNode = 0;
    inclination = 0;
    eccentricity = 0;
    absMag = 0;
    dMag = 0;
    diameter = 0;   // (km)

  }
  public OrbElem
    (long asteroidNumber,String name,boolean isComet,double epochOfOsculation,
    double equinoxOfElements,double perihelionDistance,double meanAnomaly,
    double argumentOfPerihelion,
    double longitudeOfAscendingNode,double inclination,
    double eccentricity,double absMag,    double dMag,
    double diameter
  ) 
  {
    this.asteroidNumber = asteroidNumber;
    this.name = name;
    this.isComet = isComet;
    this.epochOfOsculation = epochOfOsculation;
    this.equinoxOfElements = equinoxOfElements;
    this.perihelionDistance = perihelionDistance;
    this.meanAnomaly = meanAnomaly;
    this.argumentOfPerihelion = argumentOfPerihelion;
    this.longitudeOfAscendingNode  =  longitudeOfAscendingNode;
    this.inclination = inclination;
    this.eccentricity = eccentricity;
    this.absMag = absMag;
    this.dMag = dMag;
    this.diameter = diameter;   // (km)
    // Must run last, since it reads epoch, q, e and M just assigned. M has to be in radians
    // already, or the result is off by a factor of about 57.
    perihelionTime = calcPerihelionJD();
  }
  /**
   * Copies perihelionTime as stored rather than recomputing it.
   */
  public OrbElem(OrbElem e2) {
    asteroidNumber = e2.asteroidNumber;
    name = e2.name;
    isComet = e2.isComet;
    epochOfOsculation = e2.epochOfOsculation;
    equinoxOfElements = e2.equinoxOfElements;
    perihelionDistance = e2.perihelionDistance;
    meanAnomaly = e2.meanAnomaly;
    argumentOfPerihelion = e2.argumentOfPerihelion;
    longitudeOfAscendingNode = e2.longitudeOfAscendingNode;
    inclination = e2.inclination;
    eccentricity = e2.eccentricity;
    absMag = e2.absMag;
    dMag = e2.dMag;
    diameter = e2.diameter;   // (km)
    perihelionTime = e2.perihelionTime;

  }
  /** Converts the angular elements from degrees to radians. */
  public void toRadians() {
    // Multiplies in place, so calling it twice scales twice. parseCometLine already stores
    // radians.
    meanAnomaly 				*= AstroUtils.RADFAKT;
    argumentOfPerihelion 		*= AstroUtils.RADFAKT;
    longitudeOfAscendingNode 	*= AstroUtils.RADFAKT;
    inclination 				*= AstroUtils.RADFAKT;
  }
  /** Reduces the orbital elements from the original equinox to the new equinox.
   *  The angular elements are expected in radians.
   *  @param JDneu   The new JD for equinox of elements
   *  @return The elements for the new equinox
   */
  public OrbElem reduceElements(double JDneu) {
    // Works on a copy so this object keeps its old equinox. Inclination, node and perihelion must
    // already be in radians, e.g. after toRadians() or parseCometLine().
    OrbElem e2 = new OrbElem(this);
    e2.equinoxOfElements = JDneu;
    // T counts Julian centuries from J2000.0 to the old equinox, t from the old to the new one.
    // For old = J2000 and t = 1, eta ≈ 46.97″ and p ≈ 5030.21″ (about 1.397°). Both are scaled
    // from arc seconds to radians.
    double
      T = (equinoxOfElements - AstroUtils.JD2000)/DAYS_PER_JULIAN_CENTURY,
      t = (JDneu - equinoxOfElements)/DAYS_PER_JULIAN_CENTURY,
      T2 = 0.000598*T,
      // 4.8481368111E-6: radians per arc second
      eta = (47.0029 - (0.06603 - T2)*T + (T2 - 0.03302 + 0.000060*t)*t)*t*4.8481368111E-6,
      pi_rad = Math.toRadians(174.876383889)
        + ((0.60622*T + 3289.4789)*T + (-869.8089 - 0.50491*T + 0.03536*t)*t)*4.8481368111E-6,
      T5 = 0.000042*T,
      p  = ((2.22226 - T5)*T + 5029.0966 + (1.11113 - T5 - 0.000006*t)*t)*t*4.8481368111E-6,
      psi = p + pi_rad,
      sinNewI = Math.sin(eta),
      newai_rad = eta;
    // With zero inclination the old node is undefined. The new plane is then tilted by eta alone,
    // so sinNewI stays sin(eta) and the node is taken as psi + π.
    if (inclination==0.0) {
      e2.longitudeOfAscendingNode = psi + Math.PI;
    } else {
      newai_rad = Math.acos(Math.cos(inclination)*Math.cos(eta)
        + Math.sin(inclination)*Math.sin(eta)*Math.cos(longitudeOfAscendingNode-pi_rad));
      sinNewI = Math.sin(newai_rad);
      e2.longitudeOfAscendingNode = 
        Math.atan2(Math.sin(inclination)*Math.sin(longitudeOfAscendingNode-pi_rad)/sinNewI, 
        (-Math.sin(eta)*Math.cos(inclination)
        + Math.cos(eta)*Math.sin(inclination)*Math.cos(longitudeOfAscendingNode-pi_rad))/sinNewI) + psi;
    }
    e2.argumentOfPerihelion  = argumentOfPerihelion 
      + Math.atan2(- Math.sin(eta)*Math.sin(longitudeOfAscendingNode-pi_rad)/sinNewI, 
      (Math.sin(inclination)*Math.cos(eta)
      - Math.cos(inclination)*Math.sin(eta)*Math.cos(longitudeOfAscendingNode-pi_rad))/sinNewI);
    e2.inclination = newai_rad;


    Log.d("WelvoNix","Reduce elements: "+DateTimeUtils.YMDStrg(equinoxOfElements,0.0)+" -> "+
    DateTimeUtils.YMDStrg(e2.equinoxOfElements,0.0));
    Log.d("WelvoNix","i:    "+String.format("%10.3f -> %10.3f",Math.toDegrees(inclination),Math.toDegrees(e2.inclination)));
    Log.d("WelvoNix","Node: "+String.format("%10.3f -> %10.3f",Math.toDegrees(longitudeOfAscendingNode),Math.toDegrees(e2.longitudeOfAscendingNode)));
    Log.d("WelvoNix","Peri: "+String.format("%10.3f -> %10.3f",Math.toDegrees(argumentOfPerihelion),Math.toDegrees(e2.argumentOfPerihelion)));

    return e2;
  }

  /**
   * Semi-major axis a in AU.
   * a = q (1 + e) / (1 - e^2)
   *
   * @return semi-major axis (AU)
   */
  public double getSemimajorAxis() {
    // Example: q = 1, e = 0.5 gives a = 1.5 / 0.75 = 2 AU. e = 1 divides by zero, and e > 1 gives
    // a negative a.
    return q2a(perihelionDistance,eccentricity);
  }

  /**
   * Orbital period in years (infinite for e >= 1).
   * Uses P = a^(3/2) with a in AU.
   *
   * @return period (years)
   */
  public double getOrbitalPeriod() {
    if (eccentricity >= 1.0) {
      return Double.POSITIVE_INFINITY;
    }
    double a = q2a(perihelionDistance,eccentricity);
    // Kepler's third law in AU and years: a = 4 gives 8 years.
    return Math.sqrt(a*a*a); // P = a^(3/2) in years
  }

  /**
   * Perihelion passage as a Julian Date (JD).
   * If |e| >= 1 or M is zero, returns the epoch JD.
   *
   * @return JD of perihelion (approximate)
   */
  public double calcPerihelionJD() {
    // M / n with n = k / a^1.5 rad per day gives the days since perihelion. For a = 1 AU and M =
    // 0.5 rad that is 0.5 / 0.0172021 ≈ 29.07 days before the epoch. An open orbit or M = 0
    // returns the epoch unchanged.
    if ((Math.abs(eccentricity)>=1.0)||
    (meanAnomaly==0.0))
      return epochOfOsculation;
    else {
      double a = getSemimajorAxis();
      // 0.01720209895: Gaussian gravitational constant
      return epochOfOsculation - 
        meanAnomaly*Math.sqrt(a*a*a)/AstroUtils.KGAUSS;
    }
  }
  /**
   * Eccentricity e.
   * @return eccentricity
   */
  public double getEccentricity() {
    return eccentricity;
  }

  /**
   * Perihelion distance q in AU.
   * @return perihelion distance (AU)
   */
  public double getPerihelionDistance() {
    return perihelionDistance;
  }

  /**
   * Mean anomaly M at epoch.
   * @return mean anomaly (deg or rad, depending on context)
   */
  public double getMeanAnomaly() {
    return meanAnomaly;
  }

  /**
   * Argument of perihelion ω.
   * @return argument of perihelion (deg or rad, depending on context)
   */
  public double getArgumentOfPerihelion() {
    return argumentOfPerihelion;
  }

  /**
   * Inclination i.
   * @return inclination (deg or rad, depending on context)
   */
  public double getInclination() {
    return inclination;
  }

  /**
   * Longitude of ascending node Ω.
   * @return node (deg or rad, depending on context)
   */
  public double getLongitudeOfAscendingNode() {
    return longitudeOfAscendingNode;
  }

  /**
   * Object name.
   * @return name
   */
  public String getName() {
    return name;
  }



  @Override
  /**
   * Human-readable, multi-line elements block.
   * Angular fields are stored in radians and shown in degrees.
   */
  public String toString() {
    return toString("\n");
  }

  /** Optionally takes over translated names
   * @param n Names in the order: comet, asteroid, epoch, equinox,
   *          perihelion time, perihelion distance, semimajor axis,
   *          eccentricity, mean anomaly, argument of perihelion, node,
   *          inclination, orbital period, absolute magnitude, dMag,
   *          diameter, AU, years, mag, km
   */
  public static void
  setNames(CharSequence[] n) {
    // Entries beyond index 19 are ignored, and fewer than 20 leave the rest unchanged. A
    // non-String entry fails its cast alone, and the other entries are still set.
    for (int i=0; i<n.length; i++) {
      try {
        switch (i) {
          case 0: cometName = (String)n[i]; break;
          case 1: asteroidName = (String)n[i]; break;
          case 2: epochOfOsculationName = (String)n[i]; break;
          case 3: equinoxOfElementsName = (String)n[i]; break;
          case 4: perihelionTimeName = (String)n[i]; break;
          case 5: perihelionDistanceName = (String)n[i]; break;
          case 6: semimajorAxisName = (String)n[i]; break;
          case 7: eccentricityName = (String)n[i]; break;
          case 8: meanAnomalyName = (String)n[i]; break;
          case 9: argumentOfPerihelionName = (String)n[i]; break;
          case 10: longitudeOfAscendingNodeName = (String)n[i]; break;
          case 11: inclinationName = (String)n[i]; break;
          case 12: orbitalPeriodName = (String)n[i]; break;
          case 13: absMagName = (String)n[i]; break;
          case 14: dMagName = (String)n[i]; break;
          case 15: diameterName = (String)n[i]; break;
          case 16: AUName = (String)n[i]; break;
          case 17: yearsName = (String)n[i]; break;
          case 18: magName = (String)n[i]; break;
          case 19: kilometerName = (String)n[i]; break;
        }
      } catch(Exception ex) {
        ex.printStackTrace();
      }
    }
  }
  /**
   * Human-readable, multi-line elements block.
   * @param newline Line terminator to use (e.g., "\n" or "\r")
   * @return formatted string
   */
  public String toString(String newline) {
    String s = asteroidName+" ";
    if (isComet)
      s = cometName+" ";
    // Number 0 means unnumbered and is not shown.
    if (asteroidNumber!=0)
      s += "("+asteroidNumber+") ";
    s += name+newline;
    try {
      // Closes the spaces around dashes in the date text.
      s += String.format("%-17s= %s",epochOfOsculationName,DateTimeUtils.zeitStrg(epochOfOsculation,0.0)).replace(" - ","-")+newline; 
      s += String.format("%-17s= %s",equinoxOfElementsName,DateTimeUtils.zeitStrg(equinoxOfElements,0.0)).replace(" - ","-")+newline;
      s += String.format("%-17s= %s",perihelionTimeName,DateTimeUtils.zeitStrg(perihelionTime,0.0)).replace(" - ","-")+newline;
      
      s += String.format("%-17s=%11.6f %s",
        perihelionDistanceName,perihelionDistance,AUName)+newline;
      if (eccentricity<1.0) {
        s += String.format("%-17s=%11.6f %s",
          semimajorAxisName,getSemimajorAxis(),AUName)+newline;
        // Fewer decimals for long periods keep the %11 field from growing. 1500 years prints as
        // "1500.000".
        String xstr = "6";
        if (getOrbitalPeriod()>=1E3)
          xstr = "3";
        if (getOrbitalPeriod()>=1E6)
          xstr = "0";

        s += String.format("%-17s=%11."+xstr+"f %s",
          orbitalPeriodName,getOrbitalPeriod(),yearsName)+newline;
      }
      s += String.format("%-17s=%11.6f",
        eccentricityName,eccentricity)+newline; 
      s += String.format("%-17s=%11.6f\u00B0",
        inclinationName,Math.toDegrees(inclination))+newline;
      // A zero mean anomaly is left out of the listing.
      if (meanAnomaly!=0.0) {
        s += String.format("%-17s=%11.6f\u00B0",
        meanAnomalyName,Math.toDegrees(meanAnomaly))+newline;
      }
      s += String.format("%-17s=%11.6f\u00B0",
        argumentOfPerihelionName,Math.toDegrees(argumentOfPerihelion))+newline;
      s += String.format("%-17s=%11.6f\u00B0",
        longitudeOfAscendingNodeName,Math.toDegrees(longitudeOfAscendingNode))+newline;
      s += String.format("%-17s=%8.3f %s",absMagName,absMag,magName)+newline;
      s += String.format("%-17s=%8.3f",dMagName,dMag);
      if (diameter>0.0) {
        s += newline+String.format("%-17s=%6.0f %s",diameterName,diameter,kilometerName);
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
    return s;
  }

  /** Preferences key prefix of the parameters for asteroid i */
  public static String settingName(int i) {
    // Example: settingName(3) = "Elem3 ", so keys look like "Elem3 name", with the trailing space
    // kept.
    return SETTING_PREFIX+i+" ";
  }
  public static double getPrefsDouble(SharedPreferences prefs, String key, double def) {
    // Raw bits in a long round-trip the double exactly. getLong throws ClassCastException if the
    // key was stored with another type.
    long l = prefs.getLong(key, Double.doubleToRawLongBits(def));
    return Double.longBitsToDouble(l);
  }
  public static double getPrefsDoubleCompat(SharedPreferences prefs, String key, double def) {
    // The double under key+"Double" wins. The float under the plain key is used only when no
    // double exists, and def is returned when neither exists.
    if (!prefs.contains(key+"Double") && prefs.contains(key)) {
      // only the old float value exists
      return prefs.getFloat(key, (float)def);
    } else {
      long l = prefs.getLong(key+"Double", Double.doubleToRawLongBits(def));
      return Double.longBitsToDouble(l);
    }
  }
  public static void putPrefsDouble(SharedPreferences.Editor edit, String key, double v) {
    edit.putLong(key, Double.doubleToRawLongBits(v));
  }
  public static void putPrefsDoubleCompat(SharedPreferences.Editor edit, String key, double v) {
    edit.putLong(key+"Double", Double.doubleToRawLongBits(v));
    // The plain key keeps a float so older readers calling getFloat still work. The exact value
    // sits under key+"Double".
    edit.putFloat(key, (float) v);   // float copy for backward compatibility
  }
  public void addToEditor(SharedPreferences.Editor edit, String setting) {
    edit.putString(setting+"name", name);
    edit.putLong(setting+"asteroidNumber", asteroidNumber);
    edit.putBoolean(setting+"isComet", isComet);

    // Use new double preferences AND provide compatibility float to older versions.
    putPrefsDoubleCompat(edit, setting+"epochOfOsculation", epochOfOsculation);
    putPrefsDoubleCompat(edit, setting+"equinoxOfElements", equinoxOfElements);
    putPrefsDoubleCompat(edit, setting+"perihelionTime", perihelionTime);
    edit.putFloat(setting+"perihelionDistance", (float)perihelionDistance); 
    edit.putFloat(setting+"meanAnomaly", (float)meanAnomaly); 
    edit.putFloat(setting+"argumentOfPerihelion", (float)argumentOfPerihelion); 
    edit.putFloat(setting+"longitudeOfAscendingNode", 
    (float)longitudeOfAscendingNode); 
    edit.putFloat(setting+"inclination", (float)inclination); 
    edit.putFloat(setting+"eccentricity", (float)eccentricity); 
    edit.putFloat(setting+"absMag", (float)absMag); 
    edit.putFloat(setting+"dMag", (float)dMag); 
    edit.putFloat(setting+"diameter", (float)diameter); 
    // Milliseconds since 1970, also refreshed alone by updateSaveTime().
    edit.putLong(setting+"SaveTime", System.currentTimeMillis());
      // Save time of last orb elem update
  }
  public void addToPreferences(SharedPreferences prefs, int i) {
    SharedPreferences.Editor edit = prefs.edit();
    addToEditor(edit, i);
    // commit() writes synchronously before returning.
    edit.commit();
  }
  public void addToEditor(SharedPreferences.Editor edit, int i) {
    addToEditor(edit, settingName(i));
  }
  public static void updateSaveTime(SharedPreferences prefs, int i) {
    SharedPreferences.Editor edit = prefs.edit();
    edit.putLong(settingName(i)+"SaveTime", System.currentTimeMillis());
    edit.commit();
  }
  /** Read the elements from the Preferences.
   *  @param prefs  Preferences for access
   *  @param setting Prefs keys prefix, e.g. as given by {@link #settingName(int)}.
   */
  public void readFromSettings(SharedPreferences prefs, String setting) {
    asteroidNumber = prefs.getLong(setting+"asteroidNumber", 0L); 
    name = prefs.getString(setting+"name", ""); 
    isComet = prefs.getBoolean(setting+"isComet", false); 
    epochOfOsculation = getPrefsDoubleCompat(prefs, setting+"epochOfOsculation", 0.0); 
    perihelionTime = getPrefsDoubleCompat(prefs, setting+"perihelionTime", 0.0); 

    equinoxOfElements = getPrefsDoubleCompat(prefs, setting+"equinoxOfElements", 0.0); 
    perihelionDistance = prefs.getFloat(setting+"perihelionDistance", 0.0F); 
    meanAnomaly = prefs.getFloat(setting+"meanAnomaly", 0.0F); 
    argumentOfPerihelion = prefs.getFloat(setting+"argumentOfPerihelion", 0.0F); 
    longitudeOfAscendingNode = prefs.getFloat(setting+"longitudeOfAscendingNode", 0.0F); 
    inclination = prefs.getFloat(setting+"inclination", 0.0F); 
    eccentricity = prefs.getFloat(setting+"eccentricity", 0.0F); 
    absMag = prefs.getFloat(setting+"absMag", 0.0F); 
    dMag = prefs.getFloat(setting+"dMag", 0.0F); 
    diameter = prefs.getFloat(setting+"diameter", 0.0F); 
  }
  public void readFromSettings(SharedPreferences prefs, int i) {
    readFromSettings(prefs, settingName(i));
  }
  /**
   * Returns the part before the last '/', without that slash: "/x/y/comets.dat" gives "/x/y". A
   * null input or one without a slash gives "".
   */
  public static String stripFileDir(String nameWithDir) {
    String res = "";
    if (nameWithDir != null && nameWithDir.contains("/")) {
      int pos = nameWithDir.lastIndexOf('/');
      res = nameWithDir.substring(0, pos);
    }
    return res;
  }
  /** Download the comet data file from the MPC server
   * @return Operation success
   */
  public static boolean readCometDat() {
    boolean res = false;
    try {
      // Create a URL for the data file
      URL url = new URL(cometURL);

      // File dir
      File dir = new File(stripFileDir(cometFileName));
      // cometFileName has no default and must be set first. The parent directory is created when
      // absent.
      if (!dir.exists()) dir.mkdirs();

      // Read all the text returned by the server
      try (BufferedReader in = new BufferedReader(new InputStreamReader(url.openStream()));
      // Create FileOutputStream for writing data
      FileOutputStream fos = new FileOutputStream(cometFileName);
      // Write the lines to the output stream
      OutputStreamWriter writer = new OutputStreamWriter(fos, "UTF-8")) {
      String str;
      while ((str = in.readLine()) != null) {
        // Every line is written with "\n", whatever terminator the server used.
        writer.write(str + "\n");
      }
      }
      res = true;
    }

    catch (IOException ex) {
    }

    // True only if the whole response was copied. Any IOException returns false.
    return res;
  } // readCometDat()


  /** Retrieves the comet name from a comet dat line.
   * @param dat Line in dat file
   * @return Comet name
   */
  public static String getCometNameFromLine(String dat) {
    // Fixed-width layout: the name fills columns 0–42. A line shorter than 43 characters throws
    // StringIndexOutOfBoundsException.
    return dat.substring(0, 43).trim();
  }

  /** Retrieves the comet epoch (JD) from a comet dat line.
   * @param dat Line in dat file
   * @return epoch
   */
  public static double getCometEpoch(String dat) {
    double epoch = 0;
    // Only the first three tokens, day (may be fractional), month and year, are used. A malformed
    // line yields 0.
    String strg = dat.substring(43);
    try {
      StringTokenizer st = new StringTokenizer(strg, " ");
      double day = Double.parseDouble(st.nextToken());
      int    month = Integer.parseInt(st.nextToken());
      int    year = Integer.parseInt(st.nextToken());
      epoch = DateTimeUtils.jdCalc(year, month, day, 0.0);
    } catch (Throwable e) {}
    return epoch;
  }

  /** Parse the data from a line from the comet dat file.
   * @param dat Line in dat file
   * @return success
   */
  public boolean parseCometLine(String dat) {
    // Any token that is missing or fails to parse throws out of here. Fields read so far stay
    // overwritten and isComet stays false. Tokens after column 43 are, in order: day, month, year,
    // M, q, e, i, ω, Ω, equinox, absMag, dMag.
    isComet = false;
    asteroidNumber = 0;
    name = getCometNameFromLine(dat);

    String strg = dat;
    try { strg = strg.substring(43); } catch (Exception ex) {}
    StringTokenizer st = new StringTokenizer(strg, " ");

    double day   = Double.parseDouble(st.nextToken());
    int    month = Integer.parseInt(st.nextToken());
    int    year  = Integer.parseInt(st.nextToken());
    epochOfOsculation = DateTimeUtils.jdCalc(year, month, day, 0.0);
    meanAnomaly  = Math.toRadians(Double.parseDouble(st.nextToken()));

    perihelionDistance = Double.parseDouble(st.nextToken());

    eccentricity = Double.parseDouble(st.nextToken());
    inclination = Math.toRadians(Double.parseDouble(st.nextToken()));
    argumentOfPerihelion = Math.toRadians(Double.parseDouble(st.nextToken()));
    longitudeOfAscendingNode = Math.toRadians(Double.parseDouble(st.nextToken()));

    double epoch = Double.parseDouble(st.nextToken());
    equinoxOfElements = DateTimeUtils.epoch2JulDat(epoch);
    absMag = Double.parseDouble(st.nextToken());
    dMag = Double.parseDouble(st.nextToken());
    diameter = 0;  // (km)
    isComet = true;
    perihelionTime = calcPerihelionJD();
    return isComet;
  } // boolean parseCometLine(String dat)


  /** Parse the comet data file.
   * @param codeName "Object name"
   * @param searchLines Number of matching lines to read; the last one is kept
   * @return success
   */
  public boolean parseCometDat(String codeName, int searchLines) {
    boolean res = true;
    // Number of requested results
    if (searchLines<=0) searchLines = 1;
    codeName = codeName.toUpperCase();
    File file = new File(cometFileName);
    boolean found = false;
    int lines = 0;
    try (BufferedReader in = new BufferedReader(new FileReader(file))) {
      String str;
      // Stops after searchLines matches, so the last matching line's elements remain. readLine
      // runs before the count check and consumes one extra line.
      while (((str=in.readLine()) != null)&&
      (lines < searchLines)) {
        // Case-insensitive substring match, so a short code can also match other names.
        if (str.toUpperCase().contains(codeName)) {
          lines ++;
          found = parseCometLine(str);
        }
      }
    }
    catch (IOException ex) { 
    }
    catch (RuntimeException ex) {  // a matching line that does not parse
      found = false;
    }

    // False when the file is missing, fewer lines matched than requested or a matching line
    // does not parse.
    if (lines < searchLines || !found) res = false;
    return res;
  } // parseCometDat()

  /**
   * Inverse of q2a: a = 2, e = 0.5 gives q = 1.
   */
  public static double a2q(double a,double e) {
    return a*(1-e*e)/(1+e);
  }
  public static double q2a(double q,double e) {
    return q*(1+e)/(1-e*e);
  }
}
