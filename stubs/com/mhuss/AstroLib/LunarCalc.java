// Stand-in for the AstroLib library, written from its callers; the astronomy is handed to jsofa.
package com.mhuss.AstroLib;

import org.jastronomy.jsofa.JSOFA;

/** The Moon's age and lunation number. */
public class LunarCalc {
    static final double SYNODIC_MONTH = 29.530588861;
    // First new moon of 2000 (JDE), the start of Brown's lunation 953
    private static final double NEW_MOON_2000 = 2451550.09766;

    /** Days since new moon, from the true elongation of the Moon from the Sun. */
    public static double ageOfMoonInDays(double jd) {
        double[] sun = Vsop.earth(jd)[0];
        double[] moon = Vsop.toDate(jd, JSOFA.jauMoon98(jd, 0)[0]);
        double elong = Math.atan2(moon[1], moon[0]) - Math.atan2(-sun[1], -sun[0]);
        return JSOFA.jauAnp(elong) / (2 * Math.PI) * SYNODIC_MONTH;
    }

    /** Brown's lunation number of the lunation running at jd. */
    public static int lunation(long jd) throws NoInitException {
        double newMoon = jd - ageOfMoonInDays(jd);
        return (int) Math.round((newMoon - NEW_MOON_2000) / SYNODIC_MONTH) + 953;
    }
}
