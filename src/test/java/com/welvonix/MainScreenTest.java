/*
 * Drives the WelvoNix main screen under Robolectric and checks what it shows against expected Sun,
 * Moon and planet values for fixed dates at the default place. Each test calls start, which runs
 * the activity's setup and drains the main looper, and keeps the controller and activity in fields
 * so that tearDown can stop the timer. goTo changes the date through menu item 1: it sets
 * Date_Input's static Julian date and zone, then delivers RESULT_OK to the main screen. The checks
 * use times and num, which read HH:mm times or a number from the text that follows a label. setUp
 * writes the shared preferences and resets static fields, so every test begins with a manual
 * position, a fixed UTC offset and no real-time updates.
 */
package com.welvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import sylelor.utils.DateTimeUtils;

/**
 * The main screen's jobs through WelvoNix, at Greenwich (the default place) in UTC; expected times
 * are almanac values (PyEphem) for the dates used.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainScreenTest.Geo.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {
    /**
     * A Julian date with no fraction falls at noon, because the Julian day starts at 12:00 UTC;
     * several tests use it as their reference date.
     */
    static final double MAR_1_2024 = 2460371.0; // 12:00 UTC

    /** The platform geocoder: answers reverse look-ups with what the test sets. */
    @Implements(Geocoder.class)
    public static class Geo {
        /**
         * Shared by every Geocoder instance the app creates, because the field is static. setUp
         * replaces it with a new empty list for each test, and a test adds addresses to it when it
         * wants the look-up to find a place.
         */
        static List<Address> answer = new ArrayList<>();

        /**
         * Always reports the platform geocoder as present, so any check of Geocoder.isPresent goes
         * on to a look-up.
         */
        @Implementation
        protected static boolean isPresent() { return true; }

        /**
         * Ignores the coordinates and max and returns the shared list object itself, which is
         * empty until a test adds to it.
         */
        @Implementation
        protected List<Address> getFromLocation(double lat, double lon, int max) { return answer; }
    }

    /**
     * Kept so that tests can pause, resume or destroy the running screen; start reassigns it on
     * every launch.
     */
    ActivityController<WelvoNix> ctl;
    /**
     * Set by start and read by text, click, goTo and select; it stays null in a test that never
     * starts the main screen, and tearDown checks for that.
     */
    WelvoNix main;

    @Before
    public void setUp() throws Exception {
        // Starts stubs.WebServices before any activity is created.
        stubs.WebServices.start();
        Geo.answer = new ArrayList<>();
        // This is a static field, so a value left by an earlier test in the same JVM would
        // otherwise carry over.
        WelvoNix.nightVision = false;
        // Turns off GPS (so Greenwich is used), the system date format, the system time zone and
        // real time, and sets a fixed offset of 0 h. commit writes synchronously, so the activity
        // sees these values when it starts.
        prefs().edit().putBoolean("useGPSPosition", false).putBoolean("dateFormatSystem", false).putInt("dmsMode", 0)
                .putBoolean("isSystemTimeZone", false).putFloat("timeZoneHrs", 0).putBoolean("realTime", false).commit();
    }

    @After
    public void tearDown() {
        // Puts back the interval that realTimeDayButtonsAndJumpToListedDate lowers to 200 ms.
        WelvoNix.updateIntervalMillis = 10000;
        // Stopping the timer keeps ticks from a finished test out of the next one.
        if (main != null) main.stopTimer();
    }

    static SharedPreferences prefs() {
        // Mode 0 is Context.MODE_PRIVATE, and the file name is the one WelvoNix itself uses.
        return RuntimeEnvironment.getApplication().getSharedPreferences(WelvoNix.PREFS_NAME, 0);
    }

    WelvoNix start(Intent intent) {
        // setup runs create, start, post-create and resume. A null intent gives the default
        // launch; nightModeTextSizeAndWhatsNewOnce passes the restart intent here instead.
        ctl = Robolectric.buildActivity(WelvoNix.class, intent).setup();
        // Runs the messages posted during startup, so the text views hold computed output before a
        // test reads them.
        ShadowLooper.idleMainLooper();
        return main = ctl.get();
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    void click(int id) {
        // Idling after the click lets any handler work that the click posted finish before the
        // next read.
        main.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Sets the date through the date form's result. */
    void goTo(double jd) {
        // Menu item 1 starts the date form for a result, but the form activity is never built;
        // only its request intent is used, to address the answer.
        shadowOf(main).clickMenuItem(1);
        Intent form = shadowOf(main).getNextStartedActivityForResult().intent;
        // The returned intent is empty, so the date reaches the main screen only through these two
        // values set on Date_Input.
        Date_Input.setJulDat(jd);
        // An offset of 0 matches the timeZoneHrs preference written in setUp.
        Date_Input.setTimeZone(0);
        shadowOf(main).receiveResult(form, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
    }

    void select(int position) {
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(position);
        // Position 5 shows Jupiter and position 3 shows Venus, as
        // planetsCentralMeridiansAndAspects checks.
        ShadowLooper.idleMainLooper();
    }

    /** The HH:mm times on the line that starts at label are within 2 minutes of expected. */
    static void times(String text, String label, String... expected) {
        // Only the first occurrence of label counts, and only the text from there to the next line
        // break is searched.
        assertTrue(label + " in " + text, text.contains(label));
        String line = text.substring(text.indexOf(label) + label.length()).split("\n")[0];
        // Each expected time takes the next HH:mm match in order, so for "Golden hour: " the
        // morning time has to come before the evening time.
        Matcher m = Pattern.compile("(\\d\\d):(\\d\\d)").matcher(line);
        for (String e : expected) {
            assertTrue(label + line, m.find());
            int min = Integer.parseInt(m.group(1)) * 60 + Integer.parseInt(m.group(2));
            // Times are compared as minutes of the day within 2 minutes. For example, "06:44"
            // gives 6*60+44 = 404 on both sides, and "06:46" on screen would still pass.
            assertEquals(label + line, Integer.parseInt(e.substring(0, 2)) * 60 + Integer.parseInt(e.substring(3)), min, 2);
        }
    }

    /** The number that follows label. */
    static double num(String text, String label) {
        // Quoting the label makes its characters literal. A sign and a decimal part are optional,
        // and "CM I:" cannot match inside "CM II:" because a colon must follow the single I. Only
        // the first match counts, so a short label such as "lat." must not appear earlier in the
        // text in front of another number.
        Matcher m = Pattern.compile(Pattern.quote(label) + "\\s*([-+]?\\d+(\\.\\d+)?)").matcher(text);
        assertTrue(label + " in " + text, m.find());
        return Double.parseDouble(m.group(1));
    }

    static String day(double jd) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy - MM - dd", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        // 2440587.5 is the Julian date of 1970-01-01 00:00 UTC. For MAR_1_2024, 2460371.0 -
        // 2440587.5 = 19783.5 days, which is noon on 2024-03-01 and formats as "2024 - 03 - 01",
        // the spaced style the screen uses.
        return f.format(new Date(Math.round((jd - 2440587.5) * 86400000)));
    }

    @Test
    public void sunRiseSetTwilightsAndSeasons() {
        start(null);
        click(R.id.moon_btn);
        goTo(MAR_1_2024);
        click(R.id.sun_btn);
        String out = text(R.id.outText), out2 = text(R.id.outText2);
        assertEquals("Sun", text(R.id.headline));
        // Checks the weekday, the spaced date, the time, the "UTC +0.0 h" offset and the Greenwich
        // observer line with its latitude.
        assertTrue(text(R.id.datText), text(R.id.datText).startsWith("Fri, 2024 - 03 - 01  12:00:00 (UTC +0.0 h)\nGreenwich, Lat. +51° 28'"));
        times(out, "Rise: ", "06:44");
        times(out, "Set: ", "17:41");
        times(out, "Culmination: ", "12:12");
        times(out, "Golden hour: ", "07:30", "16:55");
        times(out, "Civil tw.: ", "06:11", "18:15");
        times(out, "Nautical tw.: ", "05:32", "18:53");
        times(out, "Astron. tw.: ", "04:53", "19:32");
        assertTrue(out, out.contains("Equation of time: -12:"));
        assertTrue(out, out.contains("Carrington rotation: 2281"));
        // Winter matches the December 2023 solstice, the season under way on 1 March; the other
        // three lie ahead in 2024.
        times(out2, "Winter: Fri, 2023 - 12 - 22  ", "03:27");
        times(out2, "Spring: Wed, 2024 - 03 - 20  ", "03:06");
        times(out2, "Summer: Thu, 2024 - 06 - 20  ", "20:51");
        times(out2, "Autumn: Sun, 2024 - 09 - 22  ", "12:44");
    }

    @Test
    public void moonLibrationsAgeAndPhases() {
        start(null);
        goTo(2460322.0); // 2024-01-12 12:00 UTC, a day after New Moon
        click(R.id.moon_btn);
        String out = text(R.id.outText), out2 = text(R.id.outText2);
        assertEquals("Moon", text(R.id.headline));
        times(out, "Rise: ", "09:22");
        times(out, "Set: ", "17:16");
        assertEquals(-2.02, num(out, "Libration: lon."), 0.8); // topocentric; PhysEph.MoonLibrat adds 0.75°
        assertEquals(7.29, num(out, "lat."), 0.1);
        // The mean age is about one day, with a tolerance of 0.6, one day after the New Moon
        // listed below.
        assertEquals(1.0, num(out, "mean age"), 0.6);
        // The phase list runs forward from the New Moon of 11 January through one full lunation.
        times(out2, "New Moon: Thu, 2024 - 01 - 11  ", "11:57");
        times(out2, "First Qu.: Thu, 2024 - 01 - 18  ", "03:53");
        times(out2, "Full Moon: Thu, 2024 - 01 - 25  ", "17:54");
        times(out2, "Last Qu.: Fri, 2024 - 02 - 02  ", "23:18");
    }

    @Test
    public void planetsCentralMeridiansAndAspects() {
        start(null);
        goTo(MAR_1_2024);
        select(5);
        String out = text(R.id.outText), out2 = text(R.id.outText2);
        assertEquals("Jupiter", text(R.id.headline));
        assertEquals(242.1, num(out, "CM I:"), 1);
        assertEquals(196.2, num(out, "CM II:"), 1);
        assertTrue(out2, out2.contains("Conjunction: 2024 - 05 - 18"));
        assertTrue(out2, out2.contains("Opposition: 2024 - 12 - 07"));
        select(3);
        out2 = text(R.id.outText2);
        assertEquals("Venus", text(R.id.headline));
        assertTrue(out2, out2.contains("Superior conjunction: 2024 - 06 - 04"));
        // The exact string also fixes the format of the elongation: a signed angle to one decimal,
        // then E.
        assertTrue(out2, out2.contains("Greatest elongation: 2025 - 01 - 10 (+47.2° E )"));
        assertTrue(out2, out2.contains("Inferior conjunction: 2025 - 03 - 23"));
    }

    static void touch(View v, long down, long t, int action, float x) {
        // Every event is at y = 10 with no meta state. Passing the same down time to each call
        // marks the events as parts of one gesture.
        v.dispatchTouchEvent(MotionEvent.obtain(down, t, action, x, 10, 0));
    }

    @Test
    public void visibilityDiagramTapDoubleTapSwipe() {
        start(null);
        goTo(MAR_1_2024);
        LinearLayout ll = main.findViewById(R.id.ll1);
        View vv = null;
        // Takes the last VisibilityView among the direct children of ll1; if there is none, vv
        // stays null and the touch calls below fail.
        for (int i = 0; i < ll.getChildCount(); i++) if (ll.getChildAt(i) instanceof VisibilityView) vv = ll.getChildAt(i);
        long t = SystemClock.uptimeMillis();
        touch(vv, t, t, MotionEvent.ACTION_DOWN, 0.75f * vv.getWidth()); // 06:00 next morning
        touch(vv, t, t + 50, MotionEvent.ACTION_UP, 0.75f * vv.getWidth());
        // Moving the looper clock ahead by a second lets any delayed tap handling run before the
        // date is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(text(R.id.datText), text(R.id.datText).startsWith("Sat, 2024 - 03 - 02  06:00:00"));
        t = SystemClock.uptimeMillis();
        touch(vv, t, t, MotionEvent.ACTION_DOWN, 300);
        touch(vv, t, t + 20, MotionEvent.ACTION_MOVE, 200);
        touch(vv, t, t + 40, MotionEvent.ACTION_UP, 50); // swipe left: a day on
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // The swipe moves on by one day and keeps the 06:00 time that the tap set.
        assertTrue(text(R.id.datText), text(R.id.datText).startsWith("Sun, 2024 - 03 - 03  06:00:00"));
        t = SystemClock.uptimeMillis();
        // The loop runs twice, at t and t + 150, so the two taps come quickly enough to count as a
        // double tap, which returns the screen to the present moment.
        for (long d = t; d < t + 300; d += 150) {
            touch(vv, d, d, MotionEvent.ACTION_DOWN, 100);
            touch(vv, d, d + 50, MotionEvent.ACTION_UP, 100);
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A tolerance of 1e-3 day is about 86 seconds.
        assertEquals(DateTimeUtils.nowJulDat(), WelvoNix.julDat, 1e-3);
        assertTrue(text(R.id.datText), text(R.id.datText).contains(day(DateTimeUtils.nowJulDat())));
    }

    @Test
    public void realTimeDayButtonsAndJumpToListedDate() throws Exception {
        // With real time on and a 200 ms interval, the displayed time visibly moves within the
        // one-second sleep below.
        prefs().edit().putBoolean("realTime", true).commit();
        WelvoNix.updateIntervalMillis = 200;
        start(null);
        ctl.pause();   // another screen in front, then the geocoder's answer comes in
        Address late = new Address(Locale.US);
        late.setLocality("Sydney");
        // Message what = 1 carries the Address as obj. Sent while the screen is paused, it still
        // updates the observer line, and the timer stays null.
        main.locDisplayHandler.obtainMessage(1, late).sendToTarget();
        ShadowLooper.idleMainLooper();
        assertTrue(text(R.id.datText), text(R.id.datText).contains("Sydney") && main.timer == null);
        ctl.resume();
        String shown = text(R.id.datText);
        // Real time has to pass here because the displayed time comes from the clock rather than
        // from the looper.
        Thread.sleep(1200);
        ShadowLooper.idleMainLooper();
        assertFalse(shown.equals(text(R.id.datText)));
        // 2 / 86400.0 is two seconds expressed in days.
        assertEquals(DateTimeUtils.nowJulDat(), WelvoNix.julDat, 2 / 86400.0);
        double now = WelvoNix.julDat;
        click(R.id.plusDay);
        // A day step switches real time off.
        assertFalse(WelvoNix.realTime);
        assertTrue(text(R.id.datText).contains(day(now + 1)));
        click(R.id.minusDay);
        click(R.id.minusDay);
        // From now + 1, two backward steps give now - 1 to within 1e-9, so each step is an exact
        // whole day on julDat.
        assertEquals(now - 1, WelvoNix.julDat, 1e-9);
        assertTrue(text(R.id.datText).contains(day(now - 1)));

        goTo(MAR_1_2024);
        TextView out2 = main.findViewById(R.id.outText2);
        // Finds the layout line that holds the Spring entry, so that the touch can land one pixel
        // inside that line past the paddings.
        int line = out2.getLayout().getLineForOffset(out2.getText().toString().indexOf("Spring"));
        long t = SystemClock.uptimeMillis();
        // Only an ACTION_UP is sent. The dialog that follows offers to jump to the date on that
        // line, and its positive button accepts.
        out2.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, out2.getTotalPaddingLeft() + 1,
                out2.getTotalPaddingTop() + out2.getLayout().getLineTop(line) + 1, 0));
        ShadowLooper.idleMainLooper();
        AlertDialog jump = (AlertDialog) ShadowDialog.getLatestDialog();
        jump.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Worked through: 2460389.5 is 00:00 on 20 March, and 0.1292 day is 186 minutes, or 03:06.
        // The tolerance 2 / 1440.0 is two minutes.
        assertEquals(2460389.6292, WelvoNix.julDat, 2 / 1440.0); // 2024-03-20 03:06 UTC
        assertTrue(text(R.id.datText), text(R.id.datText).startsWith("Wed, 2024 - 03 - 20  03:0"));
    }

    /** com.welvonix.Location_Input: nothing starts it and its layout lacks its check boxes, so its code is driven as is. */
    @Test
    public void staleLocationFormManualEntry() throws Exception {
        // The activity is created but not set up, so no layout is inflated; only methods that need
        // no views are called.
        Location_Input form = Robolectric.buildActivity(Location_Input.class).get();
        // GetDegInput is private and is reached by reflection.
        java.lang.reflect.Method deg = Location_Input.class.getDeclaredMethod("GetDegInput", TextView.class);
        deg.setAccessible(true);
        TextView field = new TextView(form);
        field.setText("0 30");   // half a degree north of the equator
        // "0 30" is read as degrees then minutes: 0 + 30/60 = 0.5.
        assertEquals(0.5, (double) deg.invoke(form, field), 1e-12);
        // The name, percent sign included, comes back unchanged as the first line, followed by the
        // latitude line.
        assertTrue(form.makeLocString(0.5, 0.25, "Bar 100%").startsWith("Bar 100%\nLat. "));
    }

    @Test
    public void menuCopyInfoHomepageClose() {
        start(null);
        // Menu item 3 copies the headline, the date and observer line, and the main output, joined
        // by line breaks.
        shadowOf(main).clickMenuItem(3);
        ClipboardManager clip = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text(R.id.headline) + "\n" + text(R.id.datText) + "\n" + text(R.id.outText), clip.getText().toString());
        // Menu item 4 opens an info dialog whose content view is a single TextView.
        shadowOf(main).clickMenuItem(4);
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        TextView infoText = (TextView) shadowOf((AlertDialog) info).getView();
        assertTrue(infoText.getText().toString(), infoText.getText().toString().startsWith("WelvoNix   Version 6.2.0  2023-02-12"));
        // Menu item 8 opens the homepage string resource with ACTION_VIEW.
        shadowOf(main).clickMenuItem(8);
        Intent home = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, home.getAction());
        assertEquals(main.getString(R.string.Homepage), home.getDataString());
        // Menu item 20 finishes the activity.
        shadowOf(main).clickMenuItem(20);
        assertTrue(main.isFinishing());
    }

    /** Counts the what's-new dialogs shown so far. */
    static int whatsNewShown() {
        int n = 0;
        // Counts every dialog shown during the test, closed ones included; String.valueOf turns a
        // missing title into "null", which never matches.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && "What's new".equals(String.valueOf(shadowOf((AlertDialog) d).getTitle()))) n++;
        return n;
    }

    /** Two fingers at (x, y), the second moving down away from the first. */
    void pinch(float x, float y) {
        // All events share this down time, and each event is 20 ms after the one before.
        long t = SystemClock.uptimeMillis();
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            p[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            c[i] = new MotionEvent.PointerCoords();
            // Both pointers start at the same point; only pointer 1 moves afterwards.
            c[i].x = x;
            c[i].y = y;
        }
        for (int k = 0; k < 12; k++) {
            // Pointer 1 starts 20 px below the point and moves 60 px further down at each step, so
            // the gap grows from 20 to 620 px by the time it lifts.
            c[1].y = y + 20 + 60 * k;
            // Step 0 is the first finger's DOWN, step 1 the second finger's POINTER_DOWN, steps 2
            // to 9 are MOVEs, step 10 lifts the second finger and step 11 lifts the first. The
            // pointer index 1 goes into the action's index bits for the POINTER_DOWN and
            // POINTER_UP of the second finger.
            int action = k == 0 ? MotionEvent.ACTION_DOWN : k == 1 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : k == 10 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : k == 11 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            // The steps with one finger pass a count of 1, so only the first property and
            // coordinate entries are read; the others pass both pointers.
            main.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * k, action, k == 0 || k == 11 ? 1 : 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0));
        }
    }

    @Test
    public void nightModeTextSizeAndWhatsNewOnce() {
        start(null);
        // The first start shows the what's-new dialog once.
        assertEquals(1, whatsNewShown());
        TextView out = main.findViewById(R.id.outText);
        float size = out.getTextSize();
        View head = main.findViewById(R.id.headline);
        int[] at = new int[2];
        head.getLocationInWindow(at);
        pinch(head.getWidth() / 2, at[1] + 5); // on the headline, outside the scroll view
        assertTrue(out.getTextSize() + " > " + size, out.getTextSize() > size);
        size = out.getTextSize();
        // Menu item 6 switches night vision and restarts the screen. The first pass turns it on
        // and the headline becomes opaque red (0xffff0000); the second pass turns it off.
        for (int red = 1; red >= 0; red--) {
            shadowOf(main).clickMenuItem(6);
            assertTrue(main.isFinishing());
            Intent restart = shadowOf(main).getNextStartedActivity();
            // The old screen is shut down before start creates the new one and replaces ctl and
            // main.
            ctl.pause().stop().destroy();
            start(restart);
            assertEquals(red == 1, ((TextView) main.findViewById(R.id.headline)).getCurrentTextColor() == 0xffff0000);
            // The pinched text size survives both restarts.
            assertEquals(size, ((TextView) main.findViewById(R.id.outText)).getTextSize(), 0.01);
        }
        // Still only one dialog after two restarts, so the what's-new dialog is not shown again.
        assertEquals(1, whatsNewShown());
    }

    @Test
    public void observerFromProviderFixThenGeocodedName() throws Exception {
        prefs().edit().putBoolean("useGPSPosition", true).commit();
        // Granting the permission and setting the last known location lets the screen take its
        // position from GPS, since useGPSPosition is now on.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-33.8688);
        fix.setLongitude(151.2093);
        fix.setTime(System.currentTimeMillis());
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        start(null);
        // Worked: 33.8688° is 33° 52' 7.68", shown as 08", and 151.2093° is 151° 12' 33.48", shown
        // as 33". The line says "GPS position" because the geocoder list is still empty.
        assertTrue(text(R.id.datText), text(R.id.datText).contains("GPS position, Lat. -33° 52' 08\"  Lon. 151° 12' 33\""));
        Address sydney = new Address(Locale.US);
        sydney.setLocality("Sydney");
        // The geocoder answers Sydney only from here on; the name arrives later through a message,
        // so the loop below polls the looper.
        Geo.answer.add(sydney);
        goTo(MAR_1_2024);
        // Polls up to 100 times, 20 ms apart, or about 2 seconds, until the geocoded name appears.
        for (int i = 0; i < 100 && !text(R.id.datText).contains("Sydney, Lat. -33° 52'"); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(text(R.id.datText), text(R.id.datText).contains("Sydney, Lat. -33° 52'"));
        // southern seasons: the season under way on 1 March is summer
        times(text(R.id.outText2), "Summer: Fri, 2023 - 12 - 22  ", "03:27");
    }
}
