/*
 * Checks the astronomy layer against dated events. Each test builds a Julian date with ut(), runs
 * one calculation, and compares the result with a known time or angle. Tolerances are in days or
 * radians. Times that the searches return in TT are moved to UT by ttToUt before the comparison,
 * while rise/set and opposition times are compared as returned. No test shares state with another.
 */
package sylelor.utils;

import static org.junit.Assert.assertEquals;

import com.mhuss.AstroLib.Latitude;
import com.mhuss.AstroLib.Longitude;
import com.mhuss.AstroLib.ObsInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Known events of 2022-2024 from the ephemeris layer, to a few minutes (UT = TT - ΔT). Robolectric for Log. */
@RunWith(RobolectricTestRunner.class)
public class EphemerisTest {
    /**
     * One minute as a fraction of a day, because every time here is a Julian date in days; 2 *
     * MINUTES is about 0.00139 day.
     */
    private static final double MINUTES = 1 / 1440.0;

    /**
     * Builds a Julian date through DateTimeUtils.jdCalc with seconds and the last argument at 0,
     * used as UT; ut(2024, 3, 20, 3, 6) is 03:06 on 2024-03-20.
     */
    private static double ut(int y, int mo, int d, int h, int mi) {
        return DateTimeUtils.jdCalc(y, mo, d, h, mi, 0, 0);
    }

    private static double ttToUt(double tt) {
        // Applied to every time that sunLonFinder and MoonPhases return, before that time is
        // matched with a UT clock time.
        return tt - DateTimeUtils.CalcDeltaUTC(tt);
    }

    @Test
    public void seasonsStartWhenTheSunReachesItsLongitude() throws Exception {
        // The search starts ten days before the equinox with target longitude 0 rad, and its TT
        // result must land within two minutes of 03:06 UT.
        assertEquals(ut(2024, 3, 20, 3, 6), ttToUt(EphemUtils.sunLonFinder(ut(2024, 3, 10, 0, 0), 0)), 2 * MINUTES);
        // Target π/2 is the June solstice; the raw TT result is kept because the Sun below is
        // computed at that instant.
        double solstice = EphemUtils.sunLonFinder(ut(2024, 6, 10, 0, 0), Math.PI / 2);
        assertEquals(ut(2024, 6, 20, 20, 51), ttToUt(solstice), 2 * MINUTES);
        // then the Sun stands at 6h right ascension and at the obliquity in declination
        PlanetoidData sun = new PlanetoidData(0, null, solstice, 0, new ObsInfo(), true);
        assertEquals(Math.PI / 2, sun.getRightAscension(), Math.toRadians(1 / 60.0));
        assertEquals(Math.toRadians(23.44), sun.getDeclination(), Math.toRadians(1 / 60.0));
    }

    @Test
    public void moonPhasesFromTheMoonsAge() {
        double[] phase = new double[4];
        // From 2024-01-26 00:00, six hours after the event, MoonPhases still returns that full
        // moon, with its TT time written to phase[0].
        assertEquals(2, EphemUtils.MoonPhases(ut(2024, 1, 26, 0, 0), phase)); // full moon
        assertEquals(ut(2024, 1, 25, 17, 54), ttToUt(phase[0]), 3 * MINUTES);
        assertEquals(0, EphemUtils.MoonPhases(ut(2024, 4, 9, 0, 0), phase)); // new moon
        assertEquals(ut(2024, 4, 8, 18, 21), ttToUt(phase[0]), 3 * MINUTES);
    }

    @Test
    public void approximateSunAndMoonAtFullMoon() {
        // 2024-01-25 18:00 UT; RA and Dec of date from jsofa: Sun 307.61°, -18.95°, Moon 128.92°, +23.60°
        double[] radec = new double[2];
        // mini_sun writes right ascension and declination in radians into radec; the values are
        // compared in degrees to 0.1°.
        new RiseSet().mini_sun(ut(2024, 1, 25, 18, 0), radec);
        assertEquals(307.61, Math.toDegrees(radec[0]), 0.1);
        assertEquals(-18.95, Math.toDegrees(radec[1]), 0.1);
        new RiseSet().mini_moon(ut(2024, 1, 25, 18, 0), radec);
        assertEquals(128.92, Math.toDegrees(radec[0]), 0.1);
        assertEquals(23.60, Math.toDegrees(radec[1]), 0.1);
    }

    @Test
    public void nutationAndAberrationOfAPlace() {
        // Meeus, example 23.a: θ Persei on 2028-11-13.19 TD, nutation adds +15.843" in RA and +6.218" in Dec
        double ra = Math.toRadians(41.5472), dec = Math.toRadians(49.3485), arcsec = Math.toRadians(1 / 3600.0);
        // Runs the same case through EphemUtils.Nutat_Aeq (k = 0) and AstroUtils.nutat_Aeq (k =
        // 1), so both must meet it to 0.3 arcseconds.
        for (int k = 0; k < 2; k++) {
            // A fresh array each pass, because both routines change the coordinates in place.
            double[] eq = {ra, dec, 1};
            if (k == 0) EphemUtils.Nutat_Aeq(2462088.69, eq); else AstroUtils.nutat_Aeq(2462088.69, eq);
            assertEquals(15.843, (eq[0] - ra) / arcsec, 0.3);
            assertEquals(6.218, (eq[1] - dec) / arcsec, 0.3);
        }
        // annual aberration at the 2024 March equinox (jsofa): a place 90° east of the Sun at 60° ecliptic
        // latitude moves 17.818" towards the ecliptic's pole and 0.018" in longitude
        double[] ecl = {Math.PI / 2, Math.PI / 3, 1};
        EphemUtils.Aberration(2460390.5, ecl);
        assertEquals(0.018, (ecl[0] - Math.PI / 2) / arcsec, 0.1);
        assertEquals(17.818, (ecl[1] - Math.PI / 3) / arcsec, 0.1);
    }

    @Test
    public void oppositionsOfTheOuterPlanets() {
        double[] aspects = new double[3];
        // aspects[1] is compared as a Julian date with 12:00 on the opposition day, so the 0.5-day
        // tolerance spans that whole calendar day.
        EphemUtils.AspectTable(5, null, ut(2023, 9, 1, 0, 0), aspects);
        assertEquals(ut(2023, 11, 3, 12, 0), aspects[1], 0.5);
        EphemUtils.AspectTable(4, null, ut(2022, 10, 1, 0, 0), aspects);
        assertEquals(ut(2022, 12, 8, 12, 0), aspects[1], 0.5);
    }

    @Test
    public void sunriseAndSunsetInLondonAtMidsummer() {
        double[] times = new double[3];
        // GeoCoordinate takes latitude, then longitude with west negative; times[0] and times[1]
        // come back as full Julian dates of sunrise and sunset.
        RiseSet.sunRiseSetCulm(ut(2024, 6, 21, 12, 0), 0, new GeoCoordinate(51.507, -0.128), times);
        assertEquals(ut(2024, 6, 21, 3, 43), times[0], 2 * MINUTES);
        assertEquals(ut(2024, 6, 21, 20, 21), times[1], 2 * MINUTES);
    }

    @Test
    public void planetoidWithLightTimeKeepsTheSunsDistance() throws Exception {
        OrbElem asteroid = new OrbElem(false);
        asteroid.epochOfOsculation = ut(2024, 1, 1, 0, 0);
        asteroid.equinoxOfElements = DateTimeUtils.JD2000;
        asteroid.perihelionDistance = 2.55;
        asteroid.eccentricity = 0.08;
        asteroid.meanAnomaly = 1.0;
        PlanetoidData data = new PlanetoidData(asteroid, ut(2024, 6, 21, 0, 0), 0,
                new ObsInfo(new Latitude(51.5), new Longitude(0), 0));
        // the Earth found on the first light-time pass is kept for the second
        assertEquals(1.016, data.getSolarRadius(), 0.001);
    }

    @Test
    public void sunsHeliographicLatitudeOfTheDiskCentre() throws Exception {
        double[] out = new double[4];
        // Each row holds the year, month, day and expected B0 in degrees: the extremes of ±7.2°
        // fall in early September and March, and 0 in early June and December.
        double[][] dateAndB0 = {{2025, 9, 8, 7.2}, {2026, 3, 6, -7.2}, {2026, 6, 6, 0}, {2026, 12, 7, 0}};
        for (double[] d : dateAndB0) {
            double jd = ut((int) d[0], (int) d[1], (int) d[2], 12, 0);
            // Of the four values written to out, only out[1], B0 in radians, is checked.
            PhysEph.calcP0_B0_ZM(0, jd, new PlanetoidData(0, null, jd, 0, new ObsInfo(), true), out);
            // The failure message joins the year and month as doubles, for example "2025.0-9.0".
            assertEquals(d[0] + "-" + d[1], d[3], Math.toDegrees(out[1]), 0.1);
        }
    }

    @Test
    public void moonsPhaseSeenFromThePlaceOfTheObserver() throws Exception {
        ObsInfo tokyo = new ObsInfo(new Latitude(35.68), new Longitude(139.77), 0);
        double full = ut(2025, 9, 7, 18, 9);   // the Moon is 25° up in Tokyo
        // The three-argument PlanetoidData for body 10 gives the 0.27° phase angle at the Earth's
        // centre, to within 0.05°.
        assertEquals(0.27, Math.toDegrees(PhysEph.PhaseAngle(new PlanetoidData(10, full, tokyo))), 0.05);
        // seen from Tokyo, the Moon's parallax adds to the 0.27° at the Earth's centre
        double angle = PhysEph.PhaseAngle(new PlanetoidData(10, null, full, 0, tokyo, true));
        assertEquals(1.04, Math.toDegrees(angle), 0.05);
        // PercentIllum maps the phase angle in radians to the percent lit: 1.04° gives 99.4, and
        // 90° gives 50 below.
        assertEquals(99.4, PhysEph.PercentIllum(angle), 0.1);
        ObsInfo buenosAires = new ObsInfo(new Latitude(-34.6), new Longitude(-58.38), 0);
        double newMoon = PhysEph.PhaseAngle(new PlanetoidData(10, null, ut(2025, 10, 21, 12, 25), 0, buenosAires, true));
        // Only the size of the angle is checked, within 5° of 180°, so either sign passes.
        assertEquals(180, Math.abs(Math.toDegrees(newMoon)), 5);
        double quarter = PhysEph.PhaseAngle(new PlanetoidData(10, null, ut(2025, 9, 29, 23, 54), 0, tokyo, true));
        assertEquals(90, Math.abs(Math.toDegrees(quarter)), 1);
        assertEquals(50, PhysEph.PercentIllum(quarter), 1);
    }
}
