/*
 * Robolectric tests that feed SelectPlanetoid.JPL_Request a single-object answer from a temporary
 * JSON file and read the parsed elements from the static orbElem. ask wraps the given element and
 * physical-parameter entries in a fixed object and orbit, so each test varies only those entries.
 * The returned boolean says whether the answer was accepted.
 */
package com.welvonix;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The element counting of a single-object JPL answer: 6 orbital entries, 7 in all, a or q once. */
@RunWith(RobolectricTestRunner.class)
public class JplAnswerTest {

    /**
     * The value is written as a JSON string and passes through double, so 10 is written as "10.0".
     */
    static String pair(String name, double value) {
        return "{\"name\":\"" + name + "\",\"value\":\"" + value + "\",\"sigma\":null}";
    }

    /**
     * Writes a fresh temporary file on each call, which is deleted when the JVM exits.
     */
    boolean ask(SelectPlanetoid sp, String elements, String phys) throws Exception {
        File f = File.createTempFile("sbdb", ".json");
        f.deleteOnExit();
        Files.write(f.toPath(), ("{\"object\":{\"shortname\":\"99 Test\",\"des\":\"99\",\"orbit_class\":{\"name\":\"Main-belt\"}},"
                + "\"orbit\":{\"epoch\":\"2460000.5\",\"equinox\":\"J2000\",\"elements\":[" + elements + "]},"
                + "\"phys_par\":[" + phys + "]}").getBytes());
        // JPL_Request is given the file's URI and reads the answer from there.
        return sp.JPL_Request(f.toURI().toString());
    }

    @Test
    public void elementCounting() throws Exception {
        stubs.WebServices.start();
        SelectPlanetoid sp = Robolectric.buildActivity(SelectPlanetoid.class).setup().get();
        String orbit = pair("e", 0.1) + "," + pair("a", 2.0) + "," + pair("i", 10) + "," + pair("om", 20) + "," + pair("w", 30);
        String h = pair("H", 5.5);
        // e before a: q = a (1 - e)
        assertTrue(ask(sp, orbit + "," + pair("M", 90), h));
        // q = 2.0 * (1 - 0.1) = 1.8. M, given as 90 degrees, is stored in radians as pi/2.
        assertEquals(1.8, SelectPlanetoid.orbElem.perihelionDistance, 1e-12);
        assertEquals(Math.PI / 2, SelectPlanetoid.orbElem.meanAnomaly, 1e-12);
        assertEquals(99, SelectPlanetoid.orbElem.asteroidNumber);
        // The equinox J2000 becomes JD 2451545.0; the asteroid number 99 comes from des.
        assertEquals(2451545.0, SelectPlanetoid.orbElem.equinoxOfElements, 0);
        // six orbital entries without a physical one are not enough
        assertFalse(ask(sp, orbit + "," + pair("M", 90), ""));
        assertTrue(SelectPlanetoid.orbElem.name, SelectPlanetoid.orbElem.name.startsWith("No usable answer"));
        // q next to a is the same distance: five orbital entries
        assertFalse(ask(sp, orbit + "," + pair("q", 1.8), h + "," + pair("G", 0.15)));
        // Seven entries are counted: e, a, i, om and w with q counted once alongside a, plus H and
        // G.
        assertEquals(7, sp.elementsRead);
    }

    @Test
    public void cometSlopeK1IsTwoAndAHalfTimesTheCometFilesSlope() throws Exception {
        stubs.WebServices.start();
        SelectPlanetoid sp = Robolectric.buildActivity(SelectPlanetoid.class).setup().get();
        String orbit = pair("e", 0.9) + "," + pair("q", 1.0) + "," + pair("i", 10) + "," + pair("om", 20) + "," + pair("w", 30);
        assertTrue(ask(sp, orbit + "," + pair("tp", 2460000.5), pair("M1", 5.5) + "," + pair("K1", 10)));
        // 10 / 2.5 = 4.0.
        assertEquals(4.0, SelectPlanetoid.orbElem.dMag, 1e-12);   // n, as read from the comet file
        assertEquals(5.5, SelectPlanetoid.orbElem.absMag, 1e-12);
    }
}
