// Stand-in for the AstroLib library, written from its callers; the astronomy is handed to jsofa.
package com.mhuss.AstroLib;

import org.jastronomy.jsofa.JSOFA;
import org.jastronomy.jsofa.JSOFAIllegalParameter;

/** Heliocentric planets 1-9 (3 = Earth), geometric, mean ecliptic and equinox of date. */
public class Vsop {
    // Pluto's mean elements a, e, I, L, long. perihelion, node and their rates per Julian century,
    // J2000 ecliptic (JPL approximate elements, Standish, 1800-2050)
    private static final double[] PLUTO =
        { 39.48211675, 0.24882730, 17.14001206, 238.92903833, 224.06891629, 110.30393684 };
    private static final double[] PLUTO_RATE =
        { -0.00031596, 0.00005170, 0.00004818, 145.20780515, -0.04062942, -0.01183482 };

    /** Fills L, B (radians) and R (AU). */
    public static void calcAllLEs(LocationElements le, double millennia, int planet) {
        double[] lbr = new double[3];
        MathOps.cartesianToPolar(helio(planet, AstroOps.toJD(millennia)), lbr);
        le.setLongitude(lbr[0]);
        le.setLatitude(lbr[1]);
        le.setRadius(lbr[2]);
    }

    /** An ICRS vector turned to the mean ecliptic and equinox of date. */
    static double[] toDate(double jd, double[] v) {
        return JSOFA.jauRxp(JSOFA.jauEcm06(jd, 0), v);
    }

    /** The Earth's heliocentric position [0] and barycentric velocity [1], AU and AU/day. */
    static double[][] earth(double jd) {
        double[][] pvh = new double[2][3], pvb = new double[2][3];
        JSOFA.jauEpv00(jd, 0, pvh, pvb);
        return new double[][] { toDate(jd, pvh[0]), toDate(jd, pvb[1]) };
    }

    /** Heliocentric cartesian position, AU. */
    static double[] helio(int planet, double jd) {
        if (3 == planet)
            return earth(jd)[0];
        if (9 == planet)
            return pluto(jd);
        try {
            // Positions come from jsofa's jauPlan94 theory rather than a VSOP87 series, so they
            // are meant for 1000 to 3000 AD and grow less exact outside that span.
            return toDate(jd, JSOFA.jauPlan94(jd, 0, planet)[0]);
        } catch (JSOFAIllegalParameter e) {
            throw new IllegalArgumentException("no planet " + planet, e);
        }
    }

    private static double[] pluto(double jd) {
        double t = (jd - AstroOps.J2000) / 36525.0;
        double[] el = new double[6];
        for (int k = 0; k < 6; k++)
            el[k] = PLUTO[k] + PLUTO_RATE[k] * t;
        double e = el[1], peri = Math.toRadians(el[4]), node = Math.toRadians(el[5]);
        double m = JSOFA.jauAnpm(Math.toRadians(el[3]) - peri);
        double ea = m, step;
        do { // Kepler's equation by Newton steps
            step = (ea - e * Math.sin(ea) - m) / (1 - e * Math.cos(ea));
            ea -= step;
        } while (Math.abs(step) > 1e-12);
        double[] v = { el[0] * (Math.cos(ea) - e), el[0] * Math.sqrt(1 - e * e) * Math.sin(ea), 0 };
        MathOps.rotateVector(v, peri - node, 2);
        MathOps.rotateVector(v, Math.toRadians(el[2]), 0);
        MathOps.rotateVector(v, node, 2);
        return toDate(jd, JSOFA.jauTrxp(JSOFA.jauEcm06(AstroOps.J2000, 0), v));
    }
}
