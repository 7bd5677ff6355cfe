/*
 * Robolectric tests that drive the AR guide from the main screen with fake accelerometer and
 * magnetometer readings, and inspect what its view draws. setUp registers both sensors, grants the
 * camera, fixes the observer and the date, then opens the guide through menu item 9, so every test
 * starts with a set-up ARActivity in ar. look and feed turn a wanted azimuth and altitude into
 * repeated sensor samples. Rec is a Canvas that records drawn texts and lines, so their positions
 * can be compared with the screen centre. Settings travel between activities in static fields of
 * ARActivity_Class and ARView, which the asserts read directly.
 */
package com.welvonix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.mhuss.AstroLib.Latitude;
import com.mhuss.AstroLib.Longitude;
import com.mhuss.AstroLib.ObsInfo;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;

import sylelor.forms.ARActivity_Class;
import sylelor.forms.ARSettings;
import sylelor.utils.ARView;
import sylelor.utils.CameraActivity;
import sylelor.utils.DateTimeUtils;
import sylelor.utils.PlanetoidData;

/** Job 19: the AR guide (Menu_Guide) started from the main screen, on Robolectric's camera and sensors. */
@RunWith(RobolectricTestRunner.class)
public class ARGuideTest {
    static final double LAT = 64.13, LON = -21.9;   // Reykjavik: a magnetic declination of several degrees
    /**
     * Fetched in setUp. send uses it both to find the default sensor of a type and to deliver
     * events to the registered listeners.
     */
    SensorManager sm;
    /**
     * The guide's controller, already set up by setUp; tests pause and resume it themselves.
     */
    ActivityController<ARActivity> ar;

    @Before
    public void setUp() throws Exception {
        stubs.WebServices.start();
        Context app = RuntimeEnvironment.getApplication();
        sm = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sm).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD));
        shadowOf((android.app.Application) app).grantPermissions(Manifest.permission.CAMERA);
        // The tests expect the guide's camera to report these parameters later, so the automatic
        // horizontal angle comes out as 60.5.
        Camera.Parameters cp = Camera.open().getParameters();   // what the camera reports
        cp.set("horizontal-view-angle", "60.5");
        cp.set("vertical-view-angle", "47.5");
        // feed sends three times SUM_SIZE samples, so a small count keeps each look short.
        // drawEcliptic turns on the blue lines that the first test counts.
        ARActivity_Class.SUM_SIZE = 10;
        ARActivity_Class.drawEcliptic = true;
        WelvoNix main = Robolectric.buildActivity(WelvoNix.class).setup().get();
        // Runs the tasks the main screen posted during setup before its static location and date
        // are set below.
        ShadowLooper.idleMainLooper();
        WelvoNix.obsLocation.setLatitude(LAT);
        WelvoNix.obsLocation.setLongitude(LON);
        WelvoNix.julDat = 2460389.0;                    // +1 day below: 2024-03-20 12:00 UT
        main.sun_BtnClick(null);
        main.chgDateClick(main.findViewById(R.id.plusDay));
        // A RoboMenu collects the items onPrepareOptionsMenu adds, so that item 9 can be looked up
        // by id.
        RoboMenu menu = new RoboMenu(main);
        main.onPrepareOptionsMenu(menu);
        assertNotNull(menu.findItem(9));                // Menu_Guide, offered with both sensors
        shadowOf(main).clickMenuItem(9);
        // Robolectric only records a started activity, so the intent the menu click produced is
        // replayed into a new controller.
        ar = Robolectric.buildActivity(ARActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void bodiesDrawnWhereTheyStandForTheOrientation() throws Exception {
        ARActivity a = ar.get();
        // The camera is read only after this surface change, which the asserts expect to have
        // opened the camera and started its preview.
        shadowOf(a.arView).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        Camera cam = a.arView.camera;
        assertTrue(shadowOf(cam).isPreviewing());
        assertEquals(60.5, ARView.horizontalViewAngle, 1e-6);   // automatic view angle
        // The Sun's position is computed independently of the activity, from the same observer and
        // the main screen's tdt and deltaT.
        PlanetoidData sun = new PlanetoidData(0, null, WelvoNix.tdt, WelvoNix.deltaT,
                new ObsInfo(new Latitude(LAT), new Longitude(LON), 0), false);
        // The azimuth from north is pi minus getAltAzLon, so a value of 0 gives az = pi, which is
        // due south.
        double az = Math.PI - sun.getAltAzLon(), alt = sun.getAltAzLat();
        String name = a.getResources().getStringArray(R.array.planets_array)[0];
        Rec c = look(a, az, alt);
        int cx = ARActivity_Class.cenX, cy = ARActivity_Class.cenY, bar = ARActivity_Class.BAR_SIZE;
        float[] t = c.text(name);
        // t[0] - bar/2 must lie within bar/2 of cx, so the label's x may range from cx to cx +
        // bar. Its y, already centred by Rec, must lie within bar/2 of cy.
        assertEquals(cx, t[0] - bar / 2, bar / 2);
        assertEquals(cy, t[1], bar / 2);
        assertTrue(c.blue > 0);                         // the ecliptic passes the Sun
        c = look(a, az + Math.PI, alt);                 // Sun behind the viewer: no mark, an arrow
        assertNull(c.text(name));
        // An arrow is a line that starts at the centre and is 2 * bar long, within one pixel; with
        // a bar of 20 its end lies 40 px from (cx, cy).
        boolean arrow = false;
        for (float[] l : c.lines)
            arrow |= l[0] == cx && l[1] == cy && Math.abs(Math.hypot(l[2] - cx, l[3] - cy) - 2 * bar) < 1;
        assertTrue(arrow);
        c = look(a, WelvoNix.azimuts[0], 0);            // rise mark on the horizon
        assertEquals(cx, c.text(ARActivity_Class.riseStrg)[0], bar / 2);
        assertNotNull(c.text("90°"));                  // azimuth scale: sunrise in the east
        shadowOf(a.arView).getFakeSurfaceHolder().emitSurfaceChanged(0, 800, 480);   // size change
        assertTrue(shadowOf(cam).isReleased());
        // The resize releases the old camera, so the new camera object is fetched again and must
        // be released by the pause.
        cam = a.arView.camera;
        ar.pause();
        assertTrue(shadowOf(cam).isReleased());
    }

    @Test
    public void realTimeRecalculatesEvery30s() throws Exception {
        // realTime is switched while the guide is paused, so the resume starts it with real time
        // on.
        ar.pause();
        WelvoNix.realTime = true;
        ar.resume();
        double sunAz = ARActivity_Class.objectAziRad[0];
        // This is a real-time wait, longer than the 30 s update period; idleMainLooper then runs
        // whatever was posted to the main thread meanwhile.
        Thread.sleep(31000);
        ShadowLooper.idleMainLooper();
        assertEquals(DateTimeUtils.nowJulDat() + WelvoNix.timeShift, ar.get().tdt, 1e-3);
        assertNotEquals(sunAz, ARActivity_Class.objectAziRad[0], 1e-3);
        ar.pause();
    }

    @Test
    public void settingsKeptAndAppliedOnReturn() {
        ARActivity a = ar.get();
        // The settings screen is built from the intent the guide started, and the guide is paused
        // as it would be during a real switch.
        shadowOf(a).clickMenuItem(ARActivity_Class.Menu_Settings);
        ar.pause();
        ActivityController<ARSettings> sc = Robolectric.buildActivity(ARSettings.class, shadowOf(a).getNextStartedActivity()).setup();
        ARSettings s = sc.get();
        // Controls are found by type in layout order, so indices 0 and 1 of each list depend on
        // the order of the settings layout.
        List<View> chk = find(s.getWindow().getDecorView(), CheckBox.class, new ArrayList<>());
        List<View> edt = find(s.getWindow().getDecorView(), EditText.class, new ArrayList<>());
        chk.get(0).performClick();                      // ecliptic off
        ((EditText) edt.get(0)).setText("350");         // averaging, capped at 200
        chk.get(1).performClick();                      // automatic view angle off
        assertEquals(View.VISIBLE, edt.get(1).getVisibility());
        ((EditText) edt.get(1)).setText("40");
        // Pausing settings is expected to store the values. The guide applies them on resume and
        // on the next surface change.
        sc.pause();                                     // back to the guide
        ar.resume();
        shadowOf(a.arView).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);
        assertEquals(40, ARView.horizontalViewAngle, 0);    // manual, not the camera's
        assertEquals(30, ARView.verticalViewAngle, 1e-6);   // 480/640 of it
        assertEquals(200, ARActivity_Class.SUM_SIZE);
        // With the ecliptic off, no blue line may appear, checked here looking north at 0.3 rad
        // altitude.
        assertEquals(0, look(a, 0, 0.3).blue);
        ar.pause();
        // The values are read from WelvoNixSettings only after the guide's pause, where they are
        // expected to be written.
        SharedPreferences p = a.getSharedPreferences("WelvoNixSettings", 0);
        assertEquals(200, p.getInt("arSUM_SIZE", 0));
        assertFalse(p.getBoolean("drawEcliptic", true));
        assertFalse(p.getBoolean("autoViewAngle", true));
        assertEquals(40, p.getFloat("horizontalViewAngle", 0), 0);
    }

    @Test
    public void calibrationMeasuresStoresAndAppliesBias() throws Exception {
        ARActivity a = ar.get();
        // The file is removed first, so that its appearance marks the end of the measurement.
        File f = new File(ARActivity_Class.ACC_CALIB_FILE_NAME);
        f.delete();
        shadowOf(a).clickMenuItem(ARActivity_Class.Menu_CalibPortrait);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        float[] held = {0.1f, 0.2f, 9.9f};              // flat and still as the dialog asks, with a bias
        // Samples are sent every 100 ms for at most 100 rounds, about 10 s, until the file exists,
        // because the measurement runs in real time.
        for (int k = 0; k < 100 && !f.exists(); k++) {
            send(Sensor.TYPE_ACCELEROMETER, held);
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        }
        // Entry 0 is not checked. Entries 1 to 3 hold the x, y and z bias: the held reading minus
        // a flat, still device's (0, 0, g), so for z that is 9.9 - 9.80665, about 0.093.
        List<String> l = Files.readAllLines(Paths.get(f.getPath()));
        float g = SensorManager.GRAVITY_EARTH;
        assertEquals(0.1, Double.parseDouble(l.get(1)), 1e-4);
        assertEquals(0.2, Double.parseDouble(l.get(2)), 1e-4);
        assertEquals(9.9 - g, Double.parseDouble(l.get(3)), 1e-4);
        ar.pause().stop().destroy();
        // The fresh guide must read the stored bias when it starts, so the readings below are the
        // upright ones with the same bias added.
        Robolectric.buildActivity(ARActivity.class).setup();           // bias read from accels.txt
        // Without the bias this is what look sends for altitude 0 and a magnetic azimuth of 0, so
        // removing the bias must leave an elevation of 0.
        feed(new float[] {0.1f, g + 0.2f, 9.9f - g}, new float[] {0, 0, -30});   // upright to the north
        assertEquals(0, ARActivity_Class.eleRad, 1e-3);
    }

    @Test
    public void cameraScreenRestartedBeforeTheShotKeepsOneTimer() throws Exception {
        ActivityController<CameraActivity> c = Robolectric.buildActivity(CameraActivity.class).setup();
        c.pause().stop().start().resume();
        Thread.sleep(300);
        assertEquals(1, Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("CameraActivityTimer")).count());
        c.get().releaseShutter();                       // no camera here: stops the timer and finishes
    }

    /** Holds the device upright with the camera to azimuth az (from true north), altitude alt; draws the view. */
    Rec look(ARActivity a, double az, double alt) {
        // The sensors give a magnetic azimuth, so the declination is subtracted from the true one.
        // For az 0 and a declination of -0.2, m is 0.2.
        double m = az - ARActivity_Class.geomagDec, g = SensorManager.GRAVITY_EARTH;
        // Gravity lies in the device's y and z: (0, g, 0) at altitude 0 and (0, 0, -g) at pi/2.
        // The field of strength 30 is turned by m and alt; at both 0 it is (0, 0, -30).
        feed(new float[] {0, (float) (g * Math.cos(alt)), (float) (-g * Math.sin(alt))},
                new float[] {(float) (-30 * Math.sin(m)), (float) (-30 * Math.sin(alt) * Math.cos(m)),
                        (float) (-30 * Math.cos(alt) * Math.cos(m))});
        // The view draws straight into Rec, so only the calls are recorded and no screen is
        // needed.
        Rec c = new Rec();
        a.dv.draw(c);
        return c;
    }

    void feed(float[] acc, float[] mag) {
        // Sends 3 * SUM_SIZE pairs of samples so that the averaging holds only the new
        // orientation: 30 pairs at a SUM_SIZE of 10, 600 at 200.
        for (int k = 0; k < 3 * ARActivity_Class.SUM_SIZE; k++) {
            send(Sensor.TYPE_ACCELEROMETER, acc);
            send(Sensor.TYPE_MAGNETIC_FIELD, mag);
        }
    }

    void send(int type, float[] v) {
        // The clone gives each event its own array, so the array that feed reuses for every sample
        // is never shared between events. Every event carries timestamp 1.
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(type)).setValues(v.clone()).setTimestamp(1).build());
    }

    /** Records texts (centred on their height) and lines as the view draws them. */
    static class Rec extends Canvas {
        /**
         * Each entry is {text, x, y}, with y already moved up by half the text size.
         */
        List<Object[]> texts = new ArrayList<>();
        List<float[]> lines = new ArrayList<>();
        int blue;
        /**
         * The 1000x600 backing bitmap is larger than the 640x480 surface used. Calls that are not
         * overridden draw into it as usual.
         */
        Rec() { super(Bitmap.createBitmap(1000, 600, Bitmap.Config.ARGB_8888)); }
        /**
         * y is the baseline minus half the text size: a label of size 20 drawn at y 250 is
         * recorded at 240.
         */
        @Override public void drawText(String s, float x, float y, Paint p) { texts.add(new Object[] {s, x, y - p.getTextSize() / 2}); }
        @Override public void drawLine(float x1, float y1, float x2, float y2, Paint p) {
            lines.add(new float[] {x1, y1, x2, y2});
            // Counts only lines whose paint colour is exactly Color.BLUE.
            if (p.getColor() == Color.BLUE) blue++;
        }
        float[] text(String s) {
            // Returns the first text with exactly that string, or null when it was never drawn,
            // which the asserts take as "not shown".
            for (Object[] t : texts) if (t[0].equals(s)) return new float[] {(Float) t[1], (Float) t[2]};
            return null;
        }
    }

    /**
     * Depth-first walk in child order: a parent is added before its children, so results follow
     * the layout order. DateSettingsTest uses it as well.
     */
    static List<View> find(View v, Class<?> cls, List<View> out) {
        if (cls.isInstance(v)) out.add(v);
        if (v instanceof ViewGroup)
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) find(((ViewGroup) v).getChildAt(k), cls, out);
        return out;
    }
}
