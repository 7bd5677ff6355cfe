/*
 * Robolectric tests that open the date form, Settings and the language choice from the main
 * screen, then check the main screen's output; they also cover the start-up permission and
 * storage-folder flows. setUp resets statics of WelvoNix, AstroUtils and SystemUtils and writes
 * fixed preferences, so every test starts with known formats, time zone and object. open and back
 * replay the activity round trip by hand: main asks for a screen, open builds it from that intent
 * while main pauses, and back hands its result to main and resumes it. Shown values are compared
 * through text, which joins the strings of the given views.
 */
package com.welvonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sylelor.utils.AstroUtils;
import sylelor.utils.DateTimeUtils;
import sylelor.utils.SysUtils;
import sylelor.utils.SystemUtils;

/** Date form, Settings, language and the permission/storage flow, each started from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class DateSettingsTest {
    /**
     * Set by startMain; open and back pause and resume it.
     */
    private ActivityController<WelvoNix> mc;
    private WelvoNix main;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        stubs.WebServices.start();
        // Statics are reset here so that no test depends on what another one left behind.
        WelvoNix.realTime = false;
        WelvoNix.dmsMode = 0;
        AstroUtils.locale = Locale.getDefault();
        SystemUtils.writeChecked = false;
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(WelvoNix.PREFS_NAME, 0);
        // Fixed formats, a +1 h zone and object 0, written with commit so they are stored before
        // startMain builds the main screen.
        prefs.edit().putBoolean("dateFormatSystem", false).putBoolean("isSystemTimeZone", false)
                .putFloat("timeZoneHrs", 1).putInt("planet", 0).commit();
    }

    private void startMain() {
        mc = Robolectric.buildActivity(WelvoNix.class).setup();
        main = mc.get();
        // Runs the work the main screen posted during setup, so its texts are filled before they
        // are read.
        ShadowLooper.idleMainLooper();
    }

    private static String text(Activity a, int... ids) {
        StringBuilder b = new StringBuilder();
        // Joins the texts with single spaces in the order of the ids: 2024, 03 and 20 give "2024
        // 03 20".
        for (int id : ids) b.append(b.length() > 0 ? " " : "").append(((TextView) a.findViewById(id)).getText());
        return b.toString();
    }

    /** The screen main asked for; main pauses while it runs. */
    private <T extends Activity> ActivityController<T> open(Class<T> cls) {
        // peek leaves the request in place, because back takes it again with
        // getNextStartedActivityForResult.
        Intent i = shadowOf(main).peekNextStartedActivityForResult().intent;
        assertEquals(cls.getName(), i.getComponent().getClassName());
        mc.pause();
        return Robolectric.buildActivity(cls, i).setup();
    }

    /** Leaving the screen: its result goes back to main, which resumes. */
    private void back(ActivityController<? extends Activity> c) {
        c.pause();
        ShadowActivity s = shadowOf(c.get());
        // The result is delivered for the same intent main asked with, and that request is
        // consumed here.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, s.getResultCode(), s.getResultIntent());
        mc.resume();
        ShadowLooper.idleMainLooper();
    }

    private static void touch(View v, int action) {
        // An event at (0, 0) with all times 0; only its action matters to the buttons.
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
    }

    private static void press(View v) {
        touch(v, MotionEvent.ACTION_DOWN);
        touch(v, MotionEvent.ACTION_UP);
    }

    /**
     * Parses the JD field, so a text that is not a number fails the test.
     */
    private static double jd(Activity f) {
        return Double.parseDouble(text(f, R.id.JD_TEXT));
    }

    @Test
    public void dateFormSetsTheMomentTheMainScreenShows() throws Exception {
        startMain();
        // Set before the date button is pressed, so the form opens on this moment: 12:00 in zone
        // +1.
        WelvoNix.julDat = DateTimeUtils.jdCalc(2024, 3, 20, 12, 0, 0, 1);
        String sunBefore = text(main, R.id.outText);
        main.findViewById(R.id.date_btn).performClick();
        ActivityController<Date_Input> c = open(Date_Input.class);
        Date_Input f = c.get();
        assertEquals("2024 03 20 12 00 00 +1.0", text(f, R.id.input1, R.id.input2, R.id.input3,
                R.id.input4, R.id.input5, R.id.input6, R.id.input7));
        ((EditText) f.findViewById(R.id.JD_TEXT)).setText("2460390.25"); // 18:00 UT
        // 18:00 UT shown in the +1 zone is 19 in the hour field.
        assertEquals("19", text(f, R.id.input4));
        ((EditText) f.findViewById(R.id.input1)).setText("2025");
        // Changing only the year keeps the month, the day and the local hour 19 just derived.
        assertEquals(DateTimeUtils.jdCalc(2025, 3, 20, 19, 0, 0, 1), jd(f), 1e-6);
        // press sends down and then up at once, which must step the day exactly once, from 20 to
        // 21.
        press(f.findViewById(R.id.plusBtn3));
        assertEquals("21", text(f, R.id.input3));
        View minutePlus = f.findViewById(R.id.plusBtn5);
        touch(minutePlus, MotionEvent.ACTION_DOWN); // held: repeats after 1 s, then every 0.25 s
        Thread.sleep(2500);
        ShadowLooper.idleMainLooper();
        touch(minutePlus, MotionEvent.ACTION_UP);
        // Only a lower bound is checked, because how many repeats fit into 2.5 s of real time
        // depends on scheduling.
        assertTrue(text(f, R.id.input5), Integer.parseInt(text(f, R.id.input5)) >= 2);
        touch(minutePlus, MotionEvent.ACTION_DOWN); // held, then the touch is cancelled: the repeat stops
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper();
        touch(minutePlus, MotionEvent.ACTION_CANCEL);
        ShadowLooper.idleMainLooper();
        int held = Integer.parseInt(text(f, R.id.input5));
        // 600 ms covers more than two 0.25 s repeat periods, so a repeat still running would have
        // changed the minute.
        Thread.sleep(600);
        ShadowLooper.idleMainLooper();
        assertEquals(held, Integer.parseInt(text(f, R.id.input5)));
        press(minutePlus);
        assertEquals(held + 1, Integer.parseInt(text(f, R.id.input5)));
        // nullBtn4 must zero the hour, minute and second; the hour shows without a leading zero.
        f.findViewById(R.id.nullBtn4).performClick();
        assertEquals("0 00 00", text(f, R.id.input4, R.id.input5, R.id.input6));
        // Stepping the zone from +1 to 0 keeps the local fields, so the moment moves by one hour
        // to 2025-03-21 00:00 in zone 0.
        press(f.findViewById(R.id.minusBtn7));
        assertEquals(DateTimeUtils.jdCalc(2025, 3, 21, 0, 0, 0, 0), jd(f), 1e-6);
        ((LinearLayout) f.findViewById(R.id.LL01)).getChildAt(1).performClick(); // OK
        assertTrue(f.isFinishing());
        back(c);
        // Main shows the moment in the zone the form returned, here UTC +0.0.
        assertTrue(text(main, R.id.datText), text(main, R.id.datText).contains("2025 - 03 - 21  00:00:00 (UTC +0.0 h)"));
        // The Sun's result text must change, which shows it was computed again for the new moment.
        assertFalse(sunBefore.equals(text(main, R.id.outText)));
        assertFalse(WelvoNix.realTime);

        // Now, real-time box ticked: the form closes at the current moment, real time on without shift
        main.findViewById(R.id.date_btn).performClick();
        c = open(Date_Input.class);
        LinearLayout ll = (LinearLayout) c.get().findViewById(R.id.LL01);
        // LL01's children are used by index: 1 was OK above, 2 ticks real time and 0 closes the
        // form, so the layout order of LL01 must stay as it is.
        ll.getChildAt(2).performClick();
        ll.getChildAt(0).performClick();
        assertTrue(c.get().isFinishing());
        // Within 1e-4 day of now, about 8.6 s.
        assertEquals(DateTimeUtils.nowJulDat(), Date_Input.getJulDat(), 1e-4);
        assertTrue(WelvoNix.realTime);
        assertEquals(0, WelvoNix.timeShift, 1e-4);
        // Reset so that later tests start without real time.
        WelvoNix.realTime = false;
    }

    @Test
    public void settingsChangeTheResultLines() {
        // A stored element name, which lets the test show that clearElemList empties it.
        prefs.edit().putString("Elem0 name", "Ceres").commit();
        startMain();
        String out = text(main, R.id.outText);
        assertTrue(out, out.contains("Az.:") && out.contains("True local time") && !out.contains("Ecl. lon."));
        // Item 5 must ask for Settings, which open checks by class name.
        shadowOf(main).clickMenuItem(5);
        ActivityController<Settings> c = open(Settings.class);
        Settings s = c.get();
        // Each click toggles one option from the state written in setUp. dmsForm[2] gives decimal
        // degrees and dateForm[1] the system date format, as the asserts below show.
        s.showJDdeltaT.performClick();
        s.showAzimutal.performClick();
        s.showEcliptical.performClick();
        s.showSidTime.performClick();
        s.dmsForm[2].performClick();
        s.dateForm[1].performClick();
        s.fontSizeEdit.setText("30");
        s.maxElementsEdit.setText("3");
        s.clearElemList.performClick();
        // Cleared in the preferences at once, because this check runs before back.
        assertEquals("", prefs.getString("Elem0 name", null));
        back(c);
        String dat = text(main, R.id.datText);
        out = text(main, R.id.outText);
        // (?s) lets .* run across line breaks. The second part forbids the "yyyy - mm" date form
        // that the system format replaces.
        assertTrue(dat, dat.contains("JD ") && !dat.matches("(?s).*\\d{4} - \\d\\d.*")); // system date format
        assertTrue(out, !out.contains("Az.:") && out.contains("Hour angle") && out.contains("Ecl. lon."));
        assertTrue(out, out.matches("(?s).*Dec.: [-+]\\d+\\.\\d+°.*")); // decimal degrees
        assertEquals(30, ((TextView) main.findViewById(R.id.outText)).getTextSize(), 0);
        // The preferences are read after main pauses, where they are expected to be saved.
        mc.pause();
        assertEquals(3, prefs.getInt("maxElements", 0));
        assertTrue(prefs.getBoolean("showJDdeltaT", false));
        assertEquals(30, prefs.getFloat("textSize", 0), 0);
    }

    private void chooseLanguage(int item) {
        shadowOf(main).clickMenuItem(5);
        ActivityController<Settings> c = open(Settings.class);
        // The button opens a list dialog; the choice is made there, and back carries it to main.
        c.get().langBtn.performClick();
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = d.getListView();
        assertEquals(3, list.getCount()); // what R.array.availableLanguages holds
        // Entries may carry spaces and U+200E, the left-to-right mark, so both are removed before
        // comparing.
        assertTrue(list.getItemAtPosition(2).toString().trim().replace("\u200E", "").startsWith("Deutsch"));
        // Item 0 is the system language, 1 is English and 2 is German, as the stored "en" and "de"
        // in the test below show.
        shadowOf(d).clickOnItem(item);
        ShadowLooper.idleMainLooper();
        back(c);
    }

    /** The labels the form shows, from its views' texts. */
    private static String labels(Activity a) {
        // Every text is framed by | on both sides, so a label can be matched whole: "|Jahr|"
        // matches only a view that reads exactly Jahr.
        StringBuilder b = new StringBuilder("|");
        for (View v : ARGuideTest.find(a.getWindow().getDecorView(), TextView.class, new java.util.ArrayList<>()))
            b.append(((TextView) v).getText()).append('|');
        return b.toString();
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void languageChoiceIsStoredAndApplied() {
        // The system date format makes the date follow the locale: day.month.year and a decimal
        // comma in the zone for German.
        prefs.edit().putBoolean("dateFormatSystem", true).commit();
        startMain();
        assertTrue(text(main, R.id.datText), text(main, R.id.datText).matches("(?s).*\\d\\d\\.\\d\\d\\.\\d{4}.*\\(UTC \\+1,0 h\\).*"));
        assertEquals("Sonne", text(main, R.id.headline)); // "system" on a German device
        chooseLanguage(1);
        assertEquals("en", prefs.getString("language", null));
        assertEquals("Sun", text(main, R.id.headline));
        // English gives a date with slashes and a decimal point in the zone.
        assertTrue(text(main, R.id.datText), text(main, R.id.datText).matches("(?s).*\\d\\d/\\d\\d/\\d{4}.*\\(UTC \\+1\\.0 h\\).*"));
        chooseLanguage(2);
        assertEquals("de", prefs.getString("language", null));
        assertEquals("Sonne", text(main, R.id.headline));
        // The result text switches to German too, not only the headline.
        assertTrue(text(main, R.id.outText), text(main, R.id.outText).startsWith("Aufgang: "));
        shadowOf(main).clickMenuItem(5);
        ActivityController<? extends Activity> c = open(Settings.class);
        String shown = labels(c.get());
        assertTrue(shown, shown.contains("Sprache"));
        back(c);
        main.findViewById(R.id.date_btn).performClick();
        c = open(Date_Input.class);
        shown = labels(c.get());
        assertTrue(shown, shown.contains("|Jahr|") && shown.contains("|Echtzeit|"));
        back(c);
        // Item 2 must open the OSM location form, which open checks by class name.
        shadowOf(main).clickMenuItem(2);
        c = open(sylelor.forms.Location_Input_OSM.class);
        shown = labels(c.get());
        assertTrue(shown, shown.contains("|Als Favorit speichern|"));
        back(c);
        chooseLanguage(1);
        assertEquals("Sun", text(main, R.id.headline));
        chooseLanguage(0);
        assertEquals("de", prefs.getString("language", null)); // "system": the device's language
        // The German decimal comma returns with the system choice as well.
        assertTrue(text(main, R.id.datText), text(main, R.id.datText).contains("(UTC +1,0 h)"));
        assertEquals("Sonne", text(main, R.id.headline));
    }

    @Test
    public void permissionsAtStartAndForTheGuide() {
        startMain();
        ShadowActivity.PermissionsRequest r = shadowOf(main).getLastRequestedPermission();
        assertEquals(100, r.requestCode);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE + " " + Manifest.permission.ACCESS_FINE_LOCATION, String.join(" ", r.requestedPermissions));
        // Cleared so the next assert shows that the result handler set the directory.
        SystemUtils.writeableDir = "";
        // Storage is granted (0) and location denied (-1); the expected directory is then the
        // app's own external files dir with a trailing slash.
        main.onRequestPermissionsResult(100, r.requestedPermissions, new int[] {0, -1});
        assertEquals(main.getExternalFilesDir("").getAbsolutePath() + "/", SystemUtils.writeableDir);

        // The guide asks for the camera first, under code 14, instead of starting at once.
        shadowOf(main).clickMenuItem(9); // guide
        r = shadowOf(main).getLastRequestedPermission();
        assertEquals(14, r.requestCode);
        // Cleared so that the null check below sees only what the denial started.
        shadowOf(main).clearNextStartedActivities();
        main.onRequestPermissionsResult(14, r.requestedPermissions, new int[] {-1});
        assertEquals("Permission Camera denied!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
        // A later grant for the same code starts the guide.
        main.onRequestPermissionsResult(14, r.requestedPermissions, new int[] {0});
        assertEquals(ARActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void unreachableFilesAskForTheFolderAndKeepTheGrant() {
        // Android 10+: the storage folder left by checkSD is shared storage the app may not read
        String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS) + SystemUtils.SYLELOR_DIR;
        // A location file is placed in the shared folder, and the app is told it has already
        // checked that folder as writeable.
        SysUtils.saveString("Home;51.5;0.0;0;0\r\n", dir + "location.txt");
        SystemUtils.writeableDir = dir;
        SystemUtils.writeChecked = true;
        Context app = RuntimeEnvironment.getApplication();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION);
        // Opening the file through the content resolver fails with a SecurityException, which must
        // make main ask for the folder at start.
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(Uri.fromFile(new File(dir + "location.txt")), () -> {
            throw new SecurityException("open failed: EACCES (Permission denied)");
        });
        startMain();
        // Accepting the dialog must start the document-tree picker with request code 101.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(101, picker.requestCode);
        // The tree URI a picker would return for Documents/.com.sylelor on primary storage.
        Uri tree = DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:Documents/.com.sylelor");
        // The read and write flags let main take a persistable grant, which the next assert finds
        // as the first persisted permission.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().setData(tree).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        assertEquals(tree, app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        // the grant is kept: the next start asks no more
        mc.pause();
        // Dialogs are cleared so that any dialog found after the restart is a new one.
        ShadowAlertDialog.reset();
        startMain();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
    }
}
