// Stand-in for the AstroLib library, written from its callers; the astronomy is handed to jsofa.
package com.mhuss.AstroLib;

import org.jastronomy.jsofa.JSOFA;

/** Time scales, obliquity and sidereal time. */
public class AstroOps {
    static final double J2000 = 2451545.0;
    static final double DAYS_PER_MILLENNIUM = 365250.0;

    /** Julian millennia since J2000. */
    public static double toMillenia(double jd) {
        return (jd - J2000) / DAYS_PER_MILLENNIUM;
    }

    static double toJD(double millennia) {
        return J2000 + millennia * DAYS_PER_MILLENNIUM;
    }

    public static double toDays(double hours) {
        return hours / 24.0;
    }

    /** Mean obliquity of the ecliptic of date, radians. */
    public static double meanObliquity(double millennia) {
        return JSOFA.jauObl06(toJD(millennia), 0);
    }

    /** Greenwich mean sidereal time for a UT Julian date, radians. */
    public static double greenwichSiderealTime(double jdUT) {
        return JSOFA.jauGmst82(jdUT, 0);
    }
}
