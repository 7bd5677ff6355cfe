// Stand-in for the AstroLib library, written from its callers; the astronomy is handed to jsofa.
package com.mhuss.AstroLib;

/** Rise, set and transit of the Sun and the Moon, and the twilights. */
public class RiseSet {
    // target altitudes in radians: refraction, semi-diameter and (Moon) parallax included
    public static final double SUN_ALT = Math.toRadians(-0.8333);
    public static final double MOON_ALT = Math.toRadians(0.125);
    public static final double PLANET_ALT = Math.toRadians(-0.5667);
    public static final double C_TWI_ALT = Math.toRadians(-6);
    public static final double N_TWI_ALT = Math.toRadians(-12);
    public static final double A_TWI_ALT = Math.toRadians(-18);

    /**
     * type 0 Sun, 1 Moon, 2-4 civil, nautical and astronomical twilight; jd is UT. Gives the first
     * rise or dawn (a), set or dusk (b) and transit (c) in the next 24 hours, -1 if none.
     */
    public static TimePair getTimes(int type, double jd, ObsInfo obsInfo, PlanetData p) {
        int planet = (1 == type) ? 10 : 3;
        double alt = (1 == type) ? MOON_ALT : (2 == type) ? C_TWI_ALT
            : (3 == type) ? N_TWI_ALT : (4 == type) ? A_TWI_ALT : SUN_ALT;
        TimePair tp = new TimePair(-1, -1, -1);
        double[][] f = new double[25][];
        for (int hour = 0; hour <= 24; hour++)
            f[hour] = sample(p, planet, jd + AstroOps.toDays(hour), obsInfo, alt);
        for (int hour = 0; hour < 24; hour++) {
            double f0 = f[hour][0], f1 = f[hour + 1][0];
            if (f0 <= 0 && f1 > 0 && tp.a < 0)
                tp.a = refine(p, planet, jd, obsInfo, alt, hour, 0, f0, f1);
            else if (f0 > 0 && f1 <= 0 && tp.b < 0)
                tp.b = refine(p, planet, jd, obsInfo, alt, hour, 0, f0, f1);
            if (f[hour][1] <= 0 && f[hour + 1][1] > 0 && tp.c < 0)
                tp.c = refine(p, planet, jd, obsInfo, alt, hour, 1, f[hour][1], f[hour + 1][1]);
        }
        return tp;
    }

    /** [altitude above the target altitude, hour angle] at jd. */
    private static double[] sample(PlanetData p, int planet, double jd, ObsInfo obsInfo, double alt) {
        p.calc(planet, jd, 0, obsInfo, false, false, false);
        return new double[] { p.m_altAzLEs.getLatitude() - alt, p.m_hourAngle };
    }

    /** Secant steps for the zero of sample()[k] within the hour after the given one. */
    private static double refine(PlanetData p, int planet, double jd, ObsInfo obsInfo, double alt,
                                 int hour, int k, double f0, double f1) {
        double t0 = AstroOps.toDays(hour), t1 = AstroOps.toDays(hour + 1);
        for (int n = 0; n < 10 && Math.abs(t1 - t0) > 1e-5 && f1 != f0; n++) {
            double t = t1 - f1 * (t1 - t0) / (f1 - f0);
            t0 = t1;
            f0 = f1;
            t1 = t;
            f1 = sample(p, planet, jd + t, obsInfo, alt)[k];
        }
        return t1;
    }
}
