/*
 * Static helpers for astronomical calculation and display: formatting angles as degree or hour
 * strings, wrapping and differencing angles, pulling numbers out of free text, converting between
 * polar and Cartesian vectors, and coordinate transforms (ecliptic to equatorial to horizon,
 * topocentric shift, precession, nutation, refraction). Angles are radians unless a method says
 * otherwise, and polar arrays hold longitude, latitude and distance in that order. The transforms
 * are built from the conversion helpers and from frac, realMod and the wrapping methods. The
 * vector conversions and several transforms write into arrays the caller supplies. The only shared
 * mutable state is the static locale, which all string formatting reads.
 */
package sylelor.utils;

import java.util.Locale;
import java.util.StringTokenizer;

public class AstroUtils {
    public static final String TAG = "AstroUtils";
    public static final double TLIGHT = 0.00577551831; // time for light to travel 1 AU in days
    public static final double AE = 149597870.691; // Astronomical unit in km (sun distance)
    public static final double DEGFAKT = 180d / Math.PI;
    public static final double RADFAKT = Math.PI / 180;
    public static final double LIGHTSPEED = 299792.458; // km/sec
    public static final double JD1950 = 2433282.423;
    public static final double JD2000 = 2451545.0;
    public static final double EPS2000 = 23.439291111; // ecliptic in 2000
    public static final double KGAUSS = 0.01720209895; // Gaussian gravity constant
    public static final double LUNATIONTIME = 29.530588861;
    public static final double ERDAEQ = 6378.137;   // Earth equatorial radius in km
    public static final double ERDPOL = 6356.752300;// Earth polar radius in km
    public static final double R_EARTH = 6367.4446499999995;   // approximate Earth-radius (mean of equatorial and polar radius)
    public static final double MONDENTF = 380000.0; // approximate Earth-moon distance in km
    public static final double R_MOON = 1735.0;     // mean Moon radius
    public static final double R_SUN = 695500.0;    // mean Sun radius
    public static final double TWO_PI = Math.PI * 2.0;
    public static final double HALF_PI = Math.PI / 2.0;
    /**
     * Read on every degreeStrg call, both for String.format's decimal separator and to drop zero
     * padding for Arabic-language locales; reassigning it changes the output of every later
     * caller.
     */
    public static Locale locale = Locale.getDefault();

    // Converts an angle in degrees to a degrees:minutes string
    // "dm<n>" ... degrees:minutes
    // "dms<n>" ... degrees:minutes:seconds
    // otherwise degrees only; the last character gives the number of decimals
    public static String DMSStrgDeg(double angle, String format) {
        return DMSStrg(angle * RADFAKT, format);
    }

    /**
     * Negative values get "-", non-negative values below 100 degrees get "+", and 100 degrees or
     * more get no sign. Because the magnitude is passed on, degreeStrg's signum factor is +1 here.
     * Example: -12.5 degrees with "dm1" in an English locale gives "-12° 30.0'".
     */
    public static String DMSStrg(double angle, String format) {
        return (angle >= 0 ?
                (angle >= Math.toRadians(100) ? "" : "+") : "-")
                + degreeStrg(Math.abs(angle), "\u00B0", "'", "\"", format);
    }

    // Converts a radial value to hour:minutes string
    // "dm<n>" ... hour:minutes
    // "dms<n>" ... hour:minutes:seconds
    // otherwise hour only; the last character gives the number of decimals
    public static String HMSStrg(double angle, String format) {
        // Dividing radians by 15 before degreeStrg converts to degrees yields hours, so pi radians
        // (180 degrees) becomes 12h. Unlike DMSStrg, no sign is prefixed.
        return degreeStrg(angle/15, "h", "m", "s", format);
    }

    // Converts a radial value to a degree/hour:minutes string
    // "dm<n>" ... degrees:minutes
    // "dms<n>" ... degrees:minutes:seconds
    // otherwise degrees/hour only; the last character gives the number of decimals
    public static String degreeStrg(double angle, String unit1, String unit2, String unit3, String format) {
        double absAngle = Math.abs(Math.toDegrees(angle));
        String forceDigits;
        // The zero flag pads minutes and seconds with leading zeros. It is left out when the
        // locale's language starts with "ar".
        if (locale.getLanguage().startsWith("ar")) {
            forceDigits = " %";
        } else {
            forceDigits = " %0";
        }
        // "dms" must be tested before "dm", since every "dms" format also starts with "dm".
        if (format.startsWith("dms")) {
            // "dms" ... degrees:minutes:seconds
            double genau = Math.pow(10, format.charAt(format.length() - 1) - '0') * 3600;
            // After rounding, a tenth of one unit is added so the floor calls below do not lose a
            // whole minute or second when the rounded value is stored just under an integer.
            absAngle = Math.round(absAngle * genau) / genau + 0.1 / genau; // Rundung
        }
        else if (format.startsWith("dm")) {
            // "dm" ... degrees:minutes
            double genau = Math.pow(10, format.charAt(format.length() - 1) - '0') * 60;
            absAngle = Math.round(absAngle * genau) / genau + 0.1 / genau; // Rundung
        }
        int beforePoint;
        // Width is 2 without decimals, otherwise decimals plus 3 for two digits and the point. One
        // decimal gives "%04.1f".
        int afterPoint = format.charAt(format.length() - 1) - '0';
        if (afterPoint == 0)
            beforePoint = 2;
        else
            beforePoint = afterPoint + 3;
        String st;
        if (format.startsWith("dm")) {
            double deg1 = Math.floor(absAngle);
            double min1 = (absAngle - deg1) * 60;
            if (format.startsWith("dms")) {
                double sec1 = (min1 - Math.floor(min1)) * 60;
                // min2 is min1 with its fraction removed; that fraction is printed as sec1
                // instead.
                double min2 = min1 - sec1 / 60;
                st = String.format(locale, "%2.0f" + unit1 + forceDigits + "2.0f" + unit2 + forceDigits
                        + beforePoint + "." + afterPoint + "f" + unit3,
                        Math.signum(angle) * deg1, min2, sec1);
            } else {
                // Example, "dm1" at 12.5 degrees: rounded to 12.500167, deg1 = 12, min1 = 30.01,
                // printed "12° 30.0'".
                st = String.format(locale, "%2.0f" + unit1 + forceDigits + beforePoint + "." + afterPoint + "f" + unit2,
                        Math.signum(angle) * deg1, min1);
            }
        } else {
            // The degrees-only branch prints the signed, unrounded Math.toDegrees(angle); the
            // rounding above does not apply.
            st = String.format(locale, "%" + beforePoint + "." + afterPoint + "f" + unit1+"", Math.toDegrees(angle));
        }
        return st;
    }

    public static double realMod(double a, double mod) {
        if (mod != 0d) {
            // frac uses floor, so the result follows the sign of mod: realMod(-1, 24) = 24 *
            // frac(-1/24) = 23. A zero modulus returns 0 instead of dividing.
            return mod * (frac(a/mod));
        }
        else {
            return 0;
        }
    }

    public static double roundFloat(double x, double Genauigkeit) {
        if (Genauigkeit != 0) {
            // Rounds to the nearest multiple of Genauigkeit, e.g. roundFloat(3.14159, 0.01) = 314
            // * 0.01. A zero step returns x unchanged.
            return Math.round(x / Genauigkeit)* Genauigkeit;
        } else {
            return x;
        }
    }

    public static String stripHTML(String text) {
        // Only the exact tags <P>, <p>, <BR> and <br> become newlines. They must be replaced
        // before the catch-all removal below deletes them.
        String t = text.replaceAll("<P>","\n");
        t = t.replaceAll("<p>","\n");
        t = t.replaceAll("<BR>","\n");
        t = t.replaceAll("<br>","\n");
        // The non-greedy match removes each tag on its own, so text between tags survives.
        t = t.replaceAll("\\<.*?>","");
        t = t.replaceAll("&nbsp;"," ");
        // &amp; is decoded last, so "&amp;nbsp;" ends as the literal "&nbsp;", not a space.
        t = t.replaceAll("&amp;","&");
        t = t.trim();
        return t;
    }

    public static String insertString(String text, String insert, int position) {
        // position must lie in 0..text.length(), or substring throws
        // StringIndexOutOfBoundsException.
        return text.substring(0, position) + insert + text.substring(position);
    }

    public static double firstVal(String zeile) {
        double wert = 0;
        // Spaces and '=' both split tokens. In "x = 3.5 km" the first parsable token gives 3.5; a
        // line with none returns 0.
        StringTokenizer Tokens = new StringTokenizer(zeile, " =");
        boolean fertig = false;
        while (Tokens.hasMoreElements() && (!fertig)) {
            try {
                wert = Double.parseDouble(Tokens.nextToken());
                fertig = true;
            } catch (Exception e) { }
        }
        return wert;
    }

    // trennt ab dem ersten Leerzeichen
    public static double getNumeric(String text) {
        // Splits at the first '/' and parses both sides recursively. "3/4" gives 0.75 and "8/4/2"
        // gives 8 / (4/2) = 4. A zero or unparsable denominator returns the numerator alone.
        if (text.contains("/")) {
            double v1 = AstroUtils.getNumeric(text.substring(0,text.indexOf("/")));
            double v2 = AstroUtils.getNumeric(text.substring(text.indexOf("/") + 1));

            return (v2 != 0 ? v1 / v2 : v1);
        } else {
            // Everything except digits, '.', ',', '+' and '-' becomes a space, and the first run
            // is kept. Comma reads as the decimal point, so "about 12,5 km" gives 12.5. Text that
            // still fails, such as "1.234,5", returns 0.
            String ziffer = text.replaceAll("[^\\d.,+-]"," ");
            ziffer = ziffer.trim();
            if (ziffer.contains(" "))
                ziffer = ziffer.substring(0, ziffer.indexOf(" "));
            ziffer = ziffer.replace(",", ".");
            ziffer = ziffer.replace("+", "");
            try {
                return Double.valueOf(ziffer);
            } catch (Throwable t) {
            }
        }
        return 0d;
    }

    /**
     * Same extraction as getNumeric's non-fraction branch, but '/' becomes a space, so "3/4"
     * yields 3.
     */
    public static double getNumericDecimal(String text) {
        String ziffer = text.replaceAll("[^\\d.,+-]"," ");
        ziffer = ziffer.trim();
        if (ziffer.contains(" "))
            ziffer = ziffer.substring(0, ziffer.indexOf(" "));
        ziffer = ziffer.replace(",", ".");
        ziffer = ziffer.replace("+", "");
        try {
            return Double.valueOf(ziffer);
        } catch (Throwable t) {
        }
        return 0d;
    }

    public static int getNumericInt(String text) {
        // The cast truncates toward zero: "-2.7" gives -2.
        return (int) AstroUtils.getNumeric(text);
    }

    // Winkelabstand zwischen zwei Positionswinkeln
    double Winkelabstand (double A1, double A2) {
        // Folds the difference into 0..pi: 350 and 10 degrees differ by 340, which becomes 360 -
        // 340 = 20. This method is not static, so it needs an instance.
        double Abstand = Math.abs(A1 - A2);
        while (Abstand > Math.PI) {
            Abstand = Math.abs(TWO_PI - Abstand);
        }
        return Abstand;
    }

    // Winkelabstand zwischen 2 Punkten
    // Ergebnis: angle in radian, posAngle
    // alle Angaben in Radian
    public static AnglePair angularSeparation(double lon1, double lat1, double lon2, double lat2) {

        // Point 2 becomes a unit vector at longitude relative to point 1. Its x and z components
        // are turned in their plane by -lat1, which puts point 1 at longitude 0, latitude 0 of the
        // new frame.
        double[] hp = new double[] { (lon2-lon1), lat2, 1 };
        double[] ap1 = new double[3];
        polarToCartesian3(hp, ap1);
        double[] ap2 = new double[] { ap1[0], ap1[2] };
        double[] pp2 = new double[2];
        cartesianToPolar2(ap2, pp2);
        pp2[0] -= lat1;
        polarToCartesian2(pp2, ap2);
        ap1[0] = ap2[0];
        ap1[2] = ap2[1];
        cartesianToPolar3(ap1, hp);

        // With point 1 at the origin, cos d = cos(lon) * cos(lat) of point 2 in that frame.
        double angle = Math.acos (Math.cos(hp[0]) * Math.cos(hp[1]));
        double posAngle;
        // Coincident points get position angle 0, which also avoids dividing by sin(0).
        if (angle == 0) {
            posAngle = 0;
        }
        else {
            // Gives 0 when point 2 lies toward increasing frame latitude and pi/2 toward
            // increasing longitude. Negative frame longitudes are mirrored below, so pi/2 becomes
            // 3 pi/2.
            posAngle = AstroUtils.HALF_PI - Math.asin (Math.sin(hp[1]) / Math.sin(angle));
        }
        if (latAngle(hp[0]) < 0) {
            posAngle = TWO_PI - posAngle;
        }
        posAngle = longAngle (posAngle);
        return new AnglePair(angle, posAngle);
    }

    public static void cartesianToPolar3(double x, double y, double z, double[] pp) {
        // Latitude uses atan2, so a point on the z axis gives +-pi/2 without dividing by zero.
        pp[0] = cartesianToPolarLon(x,y);
        pp[1] = Math.atan2(z, Math.sqrt(x*x + y*y));
        pp[2] = Math.sqrt(x*x + y*y + z*z);
    }

    public static void cartesianToPolar3(double[] pk, double[] pp) {
        // All three inputs are read before any output is written, so pk and pp may be the same
        // array.
        cartesianToPolar3(pk[0], pk[1], pk[2], pp);
    }

    public static void cartesianToPolar2(double[] pk, double[] pp) {
        // Output order is angle, then radius. pp must differ from pk, because pp[0] is written
        // before pk[0] is read again.
        pp[0] = cartesianToPolarLon(pk[0], pk[1]);
        pp[1] = Math.sqrt (pk[0]*pk[0] + pk[1]*pk[1]);
    }

    public static double cartesianToPolarLon(double x, double y) {
        return Math.atan2(y,x);
    }

    public static double cartesianToPolarLat(double x, double y, double z) {
        // Divides directly: on the z axis the quotient is infinite and atan gives +-pi/2; at the
        // origin the result is NaN.
        return Math.atan(z / Math.sqrt(x*x + y*y));
    }

    public static void polarToCartesian3(double lon, double lat, double r, double[] pk) {
        polarToCartesian3(new double[]{lon, lat, r}, pk);
    }

    public static void polarToCartesian3(double[] hp, double[] pk) {
        // hp is still read while pk fills, so they must be distinct arrays.
        pk[0] = hp[2] * Math.cos(hp[1]) * Math.cos(hp[0]);
        pk[1] = hp[2] * Math.cos(hp[1]) * Math.sin(hp[0]);
        pk[2] = hp[2] * Math.sin(hp[1]);
    }

    public static void polarToCartesian2(double[] pp, double[] pk) {
        pk[0] = pp[1] * Math.cos(pp[0]);
        pk[1] = pp[1] * Math.sin(pp[0]);
    }


    public static double azimutOfRise(double declination, double latitude) {
        double azimut = -999;
        // sin(pi/2 - latitude) equals cos(latitude), which is 0 at a pole, so the sentinel -999
        // remains.
        double dummy = Math.sin (AstroUtils.HALF_PI - latitude);
        if (dummy != 0) {
            dummy = Math.sin(declination) / dummy;
            // A ratio beyond 1 in magnitude has no asin, so -999 is returned. Declination 0 gives
            // asin(0) = 0 and an azimuth of pi/2 at any non-polar latitude.
            if(Math.abs(dummy) <= 1) {
                // Aufgang
                azimut = AstroUtils.HALF_PI - Math.asin (dummy);
            }
        }
        return azimut;
    }

    public static void eclipticalToEquatorial(double[] ekl, double eps, double[] Aequs) {
        Aequs[1] = Math.asin (Math.sin(ekl[1]) * Math.cos(eps) + Math.cos(ekl[1]) * Math.sin(eps) * Math.sin(ekl[0]));
        double alpha = -Math.sin(ekl[1]) * Math.sin(eps) + Math.cos(ekl[1]) * Math.cos(eps) * Math.sin(ekl[0]);
        // alpha and beta are cos(dec) times sin(ra) and times (1 + cos(ra)), so atan(alpha/beta)
        // is half the right ascension. Doubling gives -pi..pi without a quadrant test, and beta =
        // 0 is exactly pi.
        double beta = Math.cos (Aequs[1]) + Math.cos(ekl[1]) * Math.cos(ekl[0]);
        if (beta == 0) {       // tan = +- 90 Grad
            Aequs[0] = Math.PI;
        }
        else {
            Aequs[0] = Math.atan (alpha / beta) * 2d;      // mit Korrektur!
        }
    }

    public static void equatorialToAzimutal(double[] psi, double lat, double[] AzAlt) {
        AzAlt[1] = Math.asin(Math.sin(lat) * Math.sin(psi[1]) + Math.cos(lat) * Math.cos(psi[1]) * Math.cos(psi[0]));
        AzAlt[0] = Math.atan((Math.cos(AzAlt[1]) + Math.cos(lat) * Math.sin(psi[1]) - Math.sin(lat) * Math.cos(psi[1]) * Math.cos(psi[0])) / (Math.cos(psi[1]) * Math.sin(psi[0])));
        // Same half-angle form: the arctangent is doubled, then negative results are moved into
        // 0..2 pi.
        AzAlt[0] *= 2d;      // mit Korrektur!
        while (AzAlt[0] < 0) AzAlt[0] += AstroUtils.TWO_PI;
    }

    public static double sternzeit(double jd, double longitude) {   // liefert die Sternzeit in h
        // longitude is in degrees and becomes hours through /15. The first term adds about 0.0657
        // h per day counted from the reference Julian date.
        double mzonen = 0.06570982237 * (jd - 2443873.5) + 6.604441111 + (longitude / 15);
        // Julian days begin at noon, so adding 0.5 makes the fraction count from midnight.
        // Example: jd = 2443873.5 at longitude 0 gives 6.604441 + 0.00024 = 6.6047 h.
        mzonen = mzonen + (jd + 0.50001 - Math.floor (jd + 0.50001)) * 24;
        // realMod keeps the result in 0..24 for earlier dates and western longitudes.
        return realMod(mzonen, 24);
    }

    public static void topozReduktion(double[] psi, double jd, double longitude, double lat) {
        double[] ap = new double[3];
        double[] ea = new double[3];
        polarToCartesian3(psi, ap);
        // longitude and lat are in degrees here. The observer sits at local sidereal time on a
        // sphere of fixed radius, so psi[2] must be in that radius's unit. Subtracting the
        // observer vector and converting back overwrites psi.
        polarToCartesian3(Math.toRadians(sternzeit(jd, longitude) * 15), Math.toRadians(lat), 4.2563738511707793E-05, ea);
        ap[0] -= ea[0];
        ap[1] -= ea[1];
        ap[2] -= ea[2];
        cartesianToPolar3(ap, psi);
    }

    public static void redEcl(double[] eklQuell, double[] eklZiel, double jdAlt, double jdNeu) {
        AnglePair pair = new AnglePair();
        // Both source angles are read before eklZiel is written, so the two arrays may be the
        // same.
        pair = redEcl(eklQuell[0], eklQuell[1], jdAlt, jdNeu);
        eklZiel[0] = pair.lon;
        eklZiel[1] = pair.lat;
        eklZiel[2] = eklQuell[2];           // Abstand unverändert
    }

    public static AnglePair redEcl(double lon, double lat, double jdAlt, double jdNeu) {
        // Both are Julian centuries of 36525 days: T0 from J2000 to the start date, t across the
        // interval.
        double T0 = (jdAlt - JD2000) / 36525;
        double t = (jdNeu - jdAlt) / 36525;

        // precession angles, arcsec -> rad
        double ta = 0.000598 * T0;
        // Each rotation angle is a polynomial in T0 and t with coefficients in arcseconds,
        // converted to radians by 4.8481368111E-06.
        double i = (47.0029 - (0.06603 - ta) * T0 + (ta + -0.03302 + 6e-05 * t) * t) * t * 4.8481368111E-06;
        double p = Math.toRadians(174.876383889)
                + ((0.60622 * T0 + 3289.4789) * T0 + (-869.8089 - 0.50491 * T0 + 0.03536 * t) * t) * 4.8481368111E-06;
        double q2 = 4.2E-5 * T0;
        double q = ((2.22226 - q2) * T0 + 5029.0966 + (1.11113 - q2 - 6e-06 * t) * t) * t * 4.8481368111E-06;
        double r = p - lon;

        double beta = Math.asin( Math.cos(i) * Math.sin(lat) + Math.sin(i) * Math.cos(lat) * Math.sin(r) );
        double betaL = Math.atan2((Math.cos(i) * Math.cos(lat) * Math.sin(r) - Math.sin(i) * Math.sin(lat)),  Math.cos(lat) * Math.cos(r));

        // The returned longitude is not wrapped and may leave 0..2 pi; the latitude comes from
        // asin.
        return new AnglePair(p + q - betaL, beta);
    }

    public static AnglePair redEqu(double ra, double dec, double jd1, double jd2) {
        double T0 = (jd1 - JD2000) / 36525.;
        double T = (jd2 - jd1) / 36525.;
        // pr, z and k are in arcseconds; /3600 gives degrees before conversion to radians.
        double pr = (1.397*T0 + 2306.218)*T + sqr(T)*0.302 + 0.018*T*T*T;
        double z = sqr(T)*0.793 + pr;
        z = Math.toRadians(z/3600);
        double k = (2004.311 - T0*0.853)*T - sqr(T)*0.427 - 0.042*T*T*T;
        double j = Math.toRadians(k/3600);
        double m = Math.toRadians(pr/3600);

        // The position, shifted by m in right ascension, is rotated by j about the y axis. Adding
        // z then gives a right ascension that is returned unwrapped.
        double x=Math.cos(j)*Math.cos(dec)*Math.cos(ra+m)-Math.sin(j)*Math.sin(dec);
        double y=Math.cos(dec)*Math.sin(ra+m);
        double e=Math.sin(j)*Math.cos(dec)*Math.cos(ra+m)+Math.cos(j)*Math.sin(dec);

        double [] pq = new double[3];
        cartesianToPolar3(x,y,e,pq);
        return new AnglePair(pq[0] + z, pq[1]);
    }


    public static void nutat_Aeq(double jd, double[] psi) {
        double T = (jd-JD2000)/36525d;

        double[] psix =new double[3];
        polarToCartesian3(psi, psix);

        // Each argument is reduced by frac in revolutions and scaled by 2 pi, so it stays in 0..2
        // pi for any date.
        double l = AstroUtils.TWO_PI * AstroUtils.frac(0.993133 + T * 99.997306);
        double l2 = AstroUtils.TWO_PI * AstroUtils.frac(0.827362 + T * 1236.853087);
        double f = AstroUtils.TWO_PI * AstroUtils.frac(0.259089 + T * 1342.227826);
        double psiNut = AstroUtils.TWO_PI * AstroUtils.frac(0.347346 - T* 5.372447);
        // At T = 0 this equals EPS2000 in radians.
        double eps = 0.4090928 - 0.00022696 * T;
        double nutPsi = -17.20 * Math.sin(psiNut) - 1.319 * Math.sin(2 * (f-l2+psiNut))
                - .227 * Math.sin(2 * (f + psiNut)) + .206 * Math.sin(2 * psiNut)
                + .143 * Math.sin(l);
        double nuteps = 9.203 * Math.cos(psiNut) + .574 * Math.cos(2 * (f-l2+psiNut))
                + .098 * Math.cos(2 * (f + psiNut)) - .09 * Math.cos(2 * psiNut);
        nutPsi /= 206264.8062; //arcsec -> rad
        nuteps /= 206264.8062;
        double a = nutPsi * Math.cos(eps);
        double b = nutPsi * Math.sin(eps);

        // The components are copied first because each update needs the original values of the
        // others.
        double z = psix[2];
        double y = psix[1];
        double x = psix[0];
        psix[0] += -(b*z+a*y);
        psix[1] += a*x-nuteps*z;
        psix[2] += b*x+nuteps*y;

        cartesianToPolar3(psix, psi);
    }

    /**
     * Applies only the nutation in longitude, using the same series as nutat_Aeq. An edit to one
     * series must be mirrored in the other.
     */
    public static double nutat_Ekl(double jd, double ekl) {
        double T = (jd - JD2000) / 36525d;

        double l = AstroUtils.TWO_PI * AstroUtils.frac(0.993133 + T * 99.997306);
        double l2 = AstroUtils.TWO_PI * AstroUtils.frac(0.827362 + T * 1236.853087);
        double f = AstroUtils.TWO_PI * AstroUtils.frac(0.259089 + T * 1342.227826);
        double psiNut = AstroUtils.TWO_PI * AstroUtils.frac(0.347346 - T * 5.372447);

        double nutPsi = -17.20 * Math.sin(psiNut) - 1.319 * Math.sin(2 * (f - l2 + psiNut))
                - .227 * Math.sin(2 * (f + psiNut)) + .206 * Math.sin(2 * psiNut)
                + .143 * Math.sin(l);
        nutPsi /= 206264.8062; //arcsec -> rad
        return ekl + (nutPsi);
    }

    public static double refraction(double alt) {
        // alt and the result are radians. At alt = 0 the tangent argument is 0.03518, giving 1.02
        // / 0.03519 = 29.0 arcminutes, about 0.00843 rad.
        return (1.02 / Math.tan(alt + (0.003138 / (0.089200 + alt)))) * 0.0002908882086657216; // arcmin -> rad
    }

    public static double refractionHeightRadii(double alt) {
        double r = refraction(alt);
        double phi = AstroUtils.HALF_PI - alt;
        // phi is the zenith distance. At alt = 0 the ratio is cos(0.00843), about 0.999964.
        return Math.sin(phi - r) / Math.sin(phi);
    }

    public static double refractionHeightMeters(double alt) {
        // Converts km to meters. At alt = 0 the result is about 6367218 m.
        return refractionHeightRadii(alt) * AstroUtils.R_EARTH * 1000;
    }

    public static double RadDeg(double Rad) {
        return DEGFAKT * Rad;
    }

    public static double dAngle(double A1, double A2) {
        // Signed shortest turn within -pi..pi. For A1 = 350 and A2 = 10 degrees in radians, -340
        // degrees becomes +20.
        double d = A2 - A1;
        while (d > Math.PI) d -= AstroUtils.TWO_PI;
        while (d < -Math.PI) d += AstroUtils.TWO_PI;
        return d;
    }

    public static double dAngleDeg(double A1, double A2) {
        // dAngleDeg(10, 350) gives 340 - 360 = -20.
        double d = A2 - A1;
        while (d > 180) d -= 360;
        while (d < -180) d += 360;
        return d;
    }

    public static double degRad(double Deg) {
        return RADFAKT * Deg;
    }

    public static double sqr(double x) {
        return x*x;
    }

    public static float sqr(float x) {
        return x*x;
    }


    public static double frac(double x) {
        // Because it uses floor, the result stays in 0..1 for negatives too: frac(-0.25) = 0.75.
        return (x - Math.floor (x));
    }

    public static float frac(float x) {
        // The subtraction runs in double and is then cast, so a tiny negative input can round to
        // 1.0f.
        return (float) (x - Math.floor (x));
    }

    /**
     * The first loop lifts a to at least pi and the second lowers it, giving -pi..pi with pi kept.
     * angularSeparation uses only its sign.
     */
    public static double latAngle(double a) {
        while (a < Math.PI) a += AstroUtils.TWO_PI;
        while (a >  Math.PI) a -= AstroUtils.TWO_PI;
        return a;
    }

    // gibt Winkel -PI/2 ... +PI/2 zurück
    public static double latAnglePi2(double a) {
        while (a < -Math.PI) a += AstroUtils.TWO_PI;
        while (a >  Math.PI) a -= AstroUtils.TWO_PI;
        // wenn außerhalb -90 ... +90: Richtung umdrehen
        if (a > Math.PI/2) a = Math.PI - a;
        if (a < -Math.PI/2) a = -Math.PI - a;
        // 100 degrees reflects to 80. 200 degrees first wraps to -160, then reflects to -20.
        return a;
    }

    /**
     * Wraps into 0..2 pi with 2 pi itself kept, so -pi/2 becomes 3 pi/2. NaN passes through
     * because both loop tests are false.
     */
    public static double longAngle(double l) {
        while (l < 0) l += AstroUtils.TWO_PI;
        while (l > AstroUtils.TWO_PI) l -= AstroUtils.TWO_PI;
        return l;
    }


}
