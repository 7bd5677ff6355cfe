/*
 * Pins rules of the comet and rise/set code and of the location, download and storage code. Each
 * test writes its inputs into the app's cache directory or shared preferences, calls the code, and
 * reads the outcome back. Some tests change static settings, OrbElem.cometFileName and
 * SystemUtils.writeableDir, so code run afterwards sees those values unless they are put back.
 * placeNamesFromTheServices puts writeableDir back in a finally block. One test registers a
 * content provider under the external storage documents authority.
 */
package sylelor.utils;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.mhuss.AstroLib.Latitude;
import com.mhuss.AstroLib.Longitude;
import com.mhuss.AstroLib.ObsInfo;
import com.mhuss.AstroLib.TimePair;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Rules under the planetoid and rise/set jobs: comet lines, stored slots, polar day/night; under the
 * location jobs: place names from the services, files, downloads and imports, GPX files, geodesy.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    /**
     * %-43s pads the name to 43 characters, so the numeric fields start at fixed columns; the
     * replace further down swaps in "X2 (Two) ", trailing space included, which has the same
     * length as "X1 (Test)".
     */
    static final String HALE = String.format("%-43s", "C/2099 X1 (Test)")
            + "  2.5000  3 2024  90.0  1.000000 0.5000000  10.0  20.0  30.0 1950.0   5.0  4.0";

    /**
     * Robolectric's app cache directory, where the tests write their files.
     */
    File cache = RuntimeEnvironment.getApplication().getCacheDir();

    @Before
    public void services() throws Exception {
        stubs.WebServices.start();   // before the address classes load
    }

    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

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
            // Cutting the line to 80 characters drops the trailing fields; the parse must then
            // throw NoSuchElementException rather than return false, and isComet reads false
            // afterwards.
            e.parseCometLine(HALE.substring(0, 80));                 // a line cut short
            fail();
        } catch (java.util.NoSuchElementException ex) {
            assertFalse(e.isComet);
        }
        File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "c.dat");
        Files.write(f.toPath(), (HALE + "\n" + HALE.replace("X1 (Test)", "X2 (Two) ") + "\n").getBytes());
        OrbElem.cometFileName = f.getPath();
        // Matching ignores case, since "c/2099" finds "C/2099", and the second argument picks the
        // n-th matching line counting from 1; the name then comes from that line.
        assertTrue(e.parseCometDat("c/2099", 2));                    // the second match is kept
        assertEquals("C/2099 X2 (Two)", e.name);
        assertFalse(e.parseCometDat("C/2099", 3));                   // fewer matches than asked
        OrbElem.cometFileName = f.getPath() + ".gone";
        // A file that does not exist gives false rather than an exception.
        assertFalse(e.parseCometDat("C/2099", 1));
    }

    @Test
    public void storedSlotsKeepEpochsExact() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("rules", 0);
        OrbElem e = new OrbElem(true);
        e.parseCometLine(HALE);
        // Stores the comet in preference slot 4 and reads it back into a fresh OrbElem.
        e.addToPreferences(prefs, 4);
        OrbElem back = new OrbElem(false);
        back.readFromSettings(prefs, 4);
        assertTrue(back.isComet);
        assertEquals(e.epochOfOsculation, back.epochOfOsculation, 0);   // a float would be 0.25 d off
        assertEquals(e.perihelionTime, back.perihelionTime, 0);
        // The eccentricity is compared only to 1e-7, so a float round trip passes.
        assertEquals(e.eccentricity, back.eccentricity, 1e-7);
        // a slot written by an older version holds only the float
        prefs.edit().putFloat("Elem5 perihelionTime", 2446467.5f).commit();
        back.readFromSettings(prefs, 5);
        assertEquals(2446467.5, back.perihelionTime, 0);
        // Slot 5 holds no name, and the name reads back as an empty string.
        assertEquals("", back.name);
    }

    @Test
    public void polarDayAndNightHaveNoRiseOrSet() {
        ObsInfo tromso = new ObsInfo(new Latitude(69.65), new Longitude(18.96), 0);
        double[] az = new double[3];
        double jd = DateTimeUtils.jdCalc(2024, 6, 21, 0, 0, 0, 0);
        // RiseSet here is sylelor.utils.RiseSet from the test's own package; at 69.65° N on the
        // June solstice the Sun never sets, so there is neither a rise nor a set.
        TimePair t = RiseSet.getTimesExtended(0, jd, tromso, new PlanetoidData(0, jd, tromso), az);
        assertEquals(-1, t.a, 0);
        assertEquals(-1, t.b, 0);
        // With no rise, the rise azimuth az[0] is left at INVALID_ANGLE.
        assertEquals(RiseSet.INVALID_ANGLE, az[0], 0);
        // Trace: 18.96 / 15 = 1.264 h, so 12 − 1.264 + 0.028 = 10.764 h, which is 0.4485 of a day;
        // t.c is a fraction of a day, not a Julian date.
        assertEquals((12 - 18.96 / 15 + 1.7 / 60) / 24, t.c, 2 / 1440.0);   // noon still culminates
        jd = DateTimeUtils.jdCalc(2024, 12, 21, 0, 0, 0, 0);
        t = RiseSet.getTimesExtended(0, jd, tromso, new PlanetoidData(0, jd, tromso), az);
        assertEquals(-1, t.a, 0);
        assertEquals(-1, t.b, 0);
        // In the polar night there is still a transit time greater than zero.
        assertTrue(t.c > 0);
        // the missing times show as dashes shaped like the time pattern
        assertEquals("--:--", FormatterUtils.formatDays(t.a, "HH:mm", Locale.US));
        assertEquals("--.--.--", FormatterUtils.formatDays(t.a, "HH.mm.ss", Locale.GERMANY));
        assertEquals("--:--", FormatterUtils.formatDays(t.a, "HH'h'mm", Locale.FRANCE));
        // 0.45 day × 24 = 10.8 h, which formats as 10:48.
        assertEquals("10:48", FormatterUtils.formatDays(0.45, "HH:mm", Locale.US));
    }

    @Test
    public void placeNamesFromTheServices() throws Exception {
        // getItem finds <name> even though <names>, which starts with the same letters, comes
        // first.
        assertEquals("Linz", XmlTokenizer.getItem("name", "<names>x</names><name>Linz</name>"));
        // A tag that carries an attribute, here lang, gives an empty string from getXML.
        assertEquals("", XmlTokenizer.getXML("name", "<name lang=\"de\">Linz</name>"));
        // each one-hit GeoNames answer is read, not only the first
        assertTrue(RequestGeoCoder.requestGeoNamesCoord("Linz", new GeoCoordinate()));
        GeoCoordinate graz = new GeoCoordinate();
        assertTrue(RequestGeoCoder.requestGeoNamesCoord("Graz", graz));
        // A tolerance of 1e-9 means the latitude must come through unrounded.
        assertEquals(47.0707, graz.getLat(), 1e-9);
        // the address service's answer is read where its copy cannot be written
        String dir = SystemUtils.writeableDir;
        // Points the writable directory at a folder that does not exist, so the copy cannot be
        // written; finally puts the saved value back for later tests.
        SystemUtils.writeableDir = cache + "/none/";
        try {
            assertEquals("Graz", GeoUtils.getCityForCoordinate(47.0707, 15.4395));
        } finally {
            SystemUtils.writeableDir = dir;
        }
        assertEquals("Linz: 14.2858/48.3069", new GeoCoordinate(48.3069, 14.2858, "Linz").toString());
        // new String("") is a separate instance from the literal, so the empty name must be
        // recognised by its content; without a name only longitude/latitude remain, longitude
        // first.
        assertEquals("14.2858/48.3069", new GeoCoordinate(48.3069, 14.2858, new String("")).toString());
    }

    @Test
    public void geodesicEndPointBeyondAQuarterCircle() {
        // The route starts at 0°, 0° heading east (90°) for 15,000 km, more than a quarter of the
        // Earth's roughly 40,000 km circumference, so it stays on the equator past 90° of
        // longitude.
        Location end = GeoUtils.calculateEndingGlobalCoordinates(GeoUtils.createLocDeg(0, 0, 0), 90, 15000e3);
        assertEquals(0, end.getLatitude(), 1e-9);
        assertEquals(Math.toDegrees(15000e3 / GeoUtils.ERDAEQ_M), end.getLongitude(), 1e-6);   // 15000 km east along the equator
    }

    @Test
    public void downloadsAndArchives() throws Exception {
        File cities = new File(cache, "cities.csv");
        Files.write(cities.toPath(), "AT;Graz;47.0707;15.4395\n".getBytes());
        // The download from the URL built from the welvonix.cityfiles.url property plus gone.csv
        // must return false and leave cities.csv untouched.
        assertFalse(SystemUtils.downloadFromUrl(System.getProperty("welvonix.cityfiles.url") + "gone.csv", cities.getPath()));
        assertEquals("AT;Graz;47.0707;15.4395\n", read(cities));

        File zip = new File(cache, "a.zip"), to = new File(cache, "unzipped");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("sub/a.txt"));   // no entry of its own for sub/
            z.write("a".getBytes());
        }
        // unzip must create sub/ itself before writing sub/a.txt into the target folder, which
        // ends in a slash.
        assertTrue(new Decompress(zip.getPath(), to + "/").unzip());
        assertEquals("a", read(new File(to, "sub/a.txt")));
        // A missing archive makes unzip return false.
        assertFalse(new Decompress(zip.getPath() + ".gone", to + "/").unzip());
    }

    @Test
    public void gpxWaypointAndTrackFooter() throws Exception {
        File gpx = new File(cache, "w.gpx");
        // The name holds &, ' and < >, so save2GPX must escape them for the JDK parser to read the
        // name back unchanged.
        assertTrue(GeoUtils.save2GPX(gpx.getPath(), GeoUtils.createLocDeg(48.3, 14.3, 266), "Tom & Jerry's <hut>"));
        assertEquals("Tom & Jerry's <hut>", DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(gpx)
                .getElementsByTagName("name").item(0).getTextContent());
        // a track whose last segment is still open is closed before its footer goes
        String track = "<?xml version=\"1.0\"?>\r\n<gpx version=\"1.0\">\r\n<trk>\r\n<trkseg>\r\n"
                + "<trkpt lat=\"1\" lon=\"2\">\r\n</trkpt>\r\n</trkseg>\r\n<trkseg>\r\n<trkpt lat=\"3\" lon=\"4\">\r\n</trkpt>\r\n";
        // The file ends inside the second trkseg, after its last </trkpt> and CR LF.
        Files.write(gpx.toPath(), track.getBytes());
        assertTrue(GeoUtils.removeGpxFooter(gpx.getPath(), true, false));
        // Expected: the track without its final CR LF, then </trkseg> and CR LF, so </trkseg>
        // directly follows </trkpt>.
        assertEquals(track.substring(0, track.length() - 2) + "</trkseg>\r\n", read(gpx));
    }

    /** Shared storage's documents: a rename renames the file, but a picked file cannot be opened. */
    public static class Documents extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers the call through which DocumentsContract.renameDocument reaches a provider: the
         * file behind the "uri" extra is renamed, in its own folder, to the display name.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            File f = new File(Saf.getFilePathFromUri((Uri) extras.getParcelable("uri")));
            f.renameTo(new File(f.getParent(), extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME)));
            return new Bundle();
        }
        /**
         * query returns null and openFile is not overridden, so ContentProvider's default throws
         * FileNotFoundException when a picked document is opened.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickedFavouritesStayWhenTheirCopyFails() throws Exception {
        // Registers Documents under the authority of the picked Uri below, so calls on that Uri
        // reach it.
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        File favs = new File(Environment.getExternalStorageDirectory(), "Documents/location.txt");
        favs.getParentFile().mkdirs();
        Files.write(favs.toPath(), "Hut;47.1;11.4;1800;\r\n".getBytes());
        // The percent-encoded document id primary:Documents/location.txt names the same file as
        // favs.
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADocuments%2Flocation.txt");
        // When the picked file cannot be copied, duplicateFile must return the real path, and the
        // file's content stays the same.
        assertEquals(favs.getPath(), Saf.duplicateFile(RuntimeEnvironment.getApplication(), picked));
        assertEquals("Hut;47.1;11.4;1800;\r\n", read(favs));
    }
}
