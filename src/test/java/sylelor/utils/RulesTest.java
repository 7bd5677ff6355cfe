package sylelor.utils;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import com.mhuss.AstroLib.Latitude;
import com.mhuss.AstroLib.Longitude;
import com.mhuss.AstroLib.ObsInfo;
import com.mhuss.AstroLib.TimePair;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Rules under the planetoid and rise/set jobs: comet lines, stored slots, polar day/night. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    static final String HALE = String.format("%-43s", "C/2099 X1 (Test)")
            + "  2.5000  3 2024  90.0  1.000000 0.5000000  10.0  20.0  30.0 1950.0   5.0  4.0";

    @Test
    public void cometLinesAndFile() throws Exception {
        OrbElem e = new OrbElem(false);
        assertTrue(e.parseCometLine(HALE));
        assertEquals("C/2099 X1 (Test)", e.name);
        assertEquals(2460372.0, e.epochOfOsculation, 1e-9);          // 2024-03-02.5
        assertEquals(Math.PI / 2, e.meanAnomaly, 1e-12);
        assertEquals(Math.toRadians(30), e.longitudeOfAscendingNode, 1e-12);
        assertEquals(2433282.5, e.equinoxOfElements, 0.1);           // equinox 1950.0
        // a = q / (1 - e) = 2 AU: a quarter turn takes 2^1.5 / k * π/2 days before the epoch
        assertEquals(2460113.72437, e.perihelionTime, 1e-5);
        try {
            e.parseCometLine(HALE.substring(0, 80));                 // a line cut short
            fail();
        } catch (java.util.NoSuchElementException ex) {
            assertFalse(e.isComet);
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.dat");
        Files.write(f.toPath(), (HALE + "\n" + HALE.replace("X1 (Test)", "X2 (Two) ") + "\n").getBytes());
        OrbElem.cometFileName = f.getPath();
        assertTrue(e.parseCometDat("c/2099", 2));                    // the second match is kept
        assertEquals("C/2099 X2 (Two)", e.name);
        assertFalse(e.parseCometDat("C/2099", 3));                   // fewer matches than asked
        OrbElem.cometFileName = f.getPath() + ".gone";
        assertFalse(e.parseCometDat("C/2099", 1));
    }

    @Test
    public void storedSlotsKeepEpochsExact() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rules", 0);
        OrbElem e = new OrbElem(true);
        e.parseCometLine(HALE);
        e.addToPreferences(prefs, 4);
        OrbElem back = new OrbElem(false);
        back.readFromSettings(prefs, 4);
        assertTrue(back.isComet);
        assertEquals(e.epochOfOsculation, back.epochOfOsculation, 0);   // a float would be 0.25 d off
        assertEquals(e.perihelionTime, back.perihelionTime, 0);
        assertEquals(e.eccentricity, back.eccentricity, 1e-7);
        // a slot written by an older version holds only the float
        prefs.edit().putFloat("Elem5 perihelionTime", 2446467.5f).commit();
        back.readFromSettings(prefs, 5);
        assertEquals(2446467.5, back.perihelionTime, 0);
        assertEquals("", back.name);
    }

    @Test
    public void polarDayAndNightHaveNoRiseOrSet() {
        ObsInfo tromso = new ObsInfo(new Latitude(69.65), new Longitude(18.96), 0);
        double[] az = new double[3];
        double jd = DateTimeUtils.jdCalc(2024, 6, 21, 0, 0, 0, 0);
        TimePair t = RiseSet.getTimesExtended(0, jd, tromso, new PlanetoidData(0, jd, tromso), az);
        assertEquals(-1, t.a, 0);
        assertEquals(-1, t.b, 0);
        assertEquals(RiseSet.INVALID_ANGLE, az[0], 0);
        assertEquals((12 - 18.96 / 15 + 1.7 / 60) / 24, t.c, 2 / 1440.0);   // noon still culminates
        jd = DateTimeUtils.jdCalc(2024, 12, 21, 0, 0, 0, 0);
        t = RiseSet.getTimesExtended(0, jd, tromso, new PlanetoidData(0, jd, tromso), az);
        assertEquals(-1, t.a, 0);
        assertEquals(-1, t.b, 0);
        assertTrue(t.c > 0);
        // the missing times show as dashes shaped like the time pattern
        assertEquals("--:--", FormatterUtils.formatDays(t.a, "HH:mm", Locale.US));
        assertEquals("--.--.--", FormatterUtils.formatDays(t.a, "HH.mm.ss", Locale.GERMANY));
        assertEquals("--:--", FormatterUtils.formatDays(t.a, "HH'h'mm", Locale.FRANCE));
        assertEquals("10:48", FormatterUtils.formatDays(0.45, "HH:mm", Locale.US));
    }
}
