/*
 * Drives the planetoid picker that the main screen opens from spinner entry 10, from search
 * through storing and showing to clearing. Searches run on the picker's thread against
 * stubs.WebServices. click and choose wait up to 20 s for that thread, then drain the main looper,
 * so the output view holds the finished answer. List choices go through a SelectCometList built
 * from the intent the picker started. ok returns the picker's result code to the main screen,
 * which then shows the object at spinner position 11. Stored objects sit in the shared preferences
 * under keys such as "Elem0 name", and storeShowReuseClear checks how the slots are filled and
 * emptied.
 */
package com.welvonix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** Planetoids (issue 8): find at JPL / AstDyS / in comets.dat, store, show, reuse and clear. */
@RunWith(RobolectricTestRunner.class)
public class PlanetoidTest {
    ActivityController<WelvoNix> ctl;
    WelvoNix main;
    /**
     * The same "WelvoNixSettings" file the main screen reads; tests check the stored objects in
     * it.
     */
    SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        stubs.WebServices.start();
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("WelvoNixSettings", 0);
        // Six storage slots, AstDyS searches on, a fixed UTC offset, no GPS and no real time;
        // commit stores these before the main screen is built just below.
        prefs.edit().putBoolean("useGPSPosition", false).putBoolean("realTime", false).putInt("maxElements", 6).putBoolean("checkAstDyS", true)
             .putBoolean("isSystemTimeZone", false).putFloat("timeZoneHrs", 0f).commit();
        ctl = Robolectric.buildActivity(WelvoNix.class).setup();
        main = ctl.get();
        // Runs the startup messages, so the main screen is fully shown before a test opens the
        // picker.
        ShadowLooper.idleMainLooper();
    }

    /** Main spinner entry 10 opens the picker. */
    SelectPlanetoid openPicker() {
        ((Spinner) main.findViewById(R.id.spinner)).setSelection(10);
        ShadowLooper.idleMainLooper();
        // Selecting entry 10 starts the picker for a result; its intent is reused to build the
        // picker itself.
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(SelectPlanetoid.class.getName(), i.getComponent().getClassName());
        // The main screen is paused because the picker now stands in front of it.
        ctl.pause();
        return Robolectric.buildActivity(SelectPlanetoid.class, i).setup().get();
    }

    static String click(SelectPlanetoid sp, android.view.View button, String text) throws InterruptedException {
        // A null text leaves the search box as it is, as for loading the comet file.
        if (text != null) sp.searchText.setText(text);
        shadowOf(sp).setCurrentFocus(sp.searchText);   // the user typed there
        button.performClick();
        // thread is null when the button started no worker; join returns after 20 s at most.
        if (sp.thread != null) sp.thread.join(20000);
        ShadowLooper.idleMainLooper();
        return sp.output.getText().toString();
    }

    /** Picks list entry pos (0-based) in the SelectCometList the picker started, hands the result back. */
    static void choose(SelectPlanetoid sp, int count, int pos) throws InterruptedException {
        // Takes the list activity's intent from the picker and builds that activity directly.
        Intent i = shadowOf(sp).getNextStartedActivityForResult().intent;
        SelectCometList list = Robolectric.buildActivity(SelectCometList.class, i).setup().get();
        ListView lv = list.getListView();
        assertEquals(count, lv.getAdapter().getCount());
        // Clicks entry pos with no view.
        lv.performItemClick(null, pos, pos);
        // Only the list's result code is handed back, with no data intent; then the picker's
        // follow-up work is awaited.
        shadowOf(sp).receiveResult(i, shadowOf(list).getResultCode(), null);
        if (sp.thread != null) sp.thread.join(20000);
        ShadowLooper.idleMainLooper();
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static double num(String text, String regex) {   // degrees (or AU) from d/h, m, s groups
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        double v = 0;
        // Groups are read from last to first, each time dividing by 60 and adding the next.
        // Worked: "12h29m21.7s" gives 21.7, then 29 + 21.7/60 = 29.3617, then 12 + 29.3617/60 =
        // 12.48936 h, and times 15 that is 187.340°. A single group gives the number itself, as
        // for AU.
        for (int g = m.groupCount(); g > 0; g--) v = v / 60 + Double.parseDouble(m.group(g));
        return v;
    }

    @Test
    public void jplSearch() throws Exception {
        SelectPlanetoid sp = openPicker();
        // With AstDyS off, only the JPL request answers.
        sp.AstDySChk.setChecked(false);
        String out = click(sp, sp.searchAsteroid, "Ceres");
        assertTrue(out, out.contains("Asteroid (1) 1 Ceres") && out.contains("0.078636"));
        click(sp, sp.searchAsteroid, "A80");       // Ceres, Pallas, Juno, Vesta
        // Four entries; index 3 is Vesta.
        choose(sp, 4, 3);
        out = sp.output.getText().toString();
        assertTrue(out, out.contains("Asteroid (4) 4 Vesta") && out.contains("0.088402"));
        // A name the server cannot resolve leaves no elements at all.
        out = click(sp, sp.searchAsteroid, "xyzzy");
        assertTrue(out, out.startsWith("No usable answer from the server (1") && SelectPlanetoid.orbElem == null);
        // The return value of stubs.WebServices.start() serves as a base address here. A request
        // to /gone returns false and leaves elements whose name holds the message for an empty
        // answer.
        assertFalse(sp.JPL_Request(stubs.WebServices.start() + "/gone"));
        assertEquals("No usable answer from the server (0 characters).", SelectPlanetoid.orbElem.name);
    }

    /** Log output that holds each thread logging a JPL request until released: a download still running. */
    static class Hold extends PrintStream {
        /**
         * reached opens when a thread first logs a JPL request; release lets the held threads go
         * on.
         */
        final CountDownLatch reached = new CountDownLatch(1), release = new CountDownLatch(1);
        /**
         * Every line goes to a null stream; only the blocking matters here.
         */
        Hold() { super(OutputStream.nullOutputStream()); }
        @Override public void println(String line) {
            // Lines other than JPL requests pass through at once, so other downloads are never
            // held.
            if (!line.contains("JPL-Request: ")) return;
            reached.countDown();
            // Each JPL thread waits here for up to 20 s; interruption is ignored and the wait just
            // ends.
            try { release.await(20, TimeUnit.SECONDS); } catch (InterruptedException e) { }
        }
    }

    @Test
    public void okAndCometLoadWhileJplSearchRuns() throws Exception {
        SelectPlanetoid sp = openPicker();
        sp.AstDySChk.setChecked(false);
        Hold hold = new Hold();
        // Log output now goes through hold, so the first search stops partway.
        ShadowLog.stream = hold;
        try {
            sp.searchText.setText("Ceres");
            sp.searchAsteroid.performClick();
            Thread search = sp.thread;
            // Fails if no JPL request is logged within 20 s.
            assertTrue(hold.reached.await(20, TimeUnit.SECONDS));
            sp.okBtn.performClick();                 // nothing read yet: nothing to store, the search starts again
            assertFalse(sp.isFinishing());
            assertEquals("", prefs.getString("Elem0 name", ""));
            Thread again = sp.thread;
            // The comet file download logs no JPL request, so it is not held and its thread can be
            // joined before release.
            sp.loadCometDat.performClick();          // a third download beside both searches
            sp.thread.join(20000);
            // Releasing lets both held searches finish; they are joined one after the other.
            hold.release.countDown();
            search.join(20000);
            again.join(20000);
        } finally {
            // Resetting the stream in finally keeps later tests from logging into hold.
            ShadowLog.stream = null;
        }
        Thread.sleep(1000);   // a tick already running when its timer was cancelled may still post a dot
        ShadowLooper.idleMainLooper();
        // The output is read twice, one second apart, after the last tick has had time to post.
        String out = sp.output.getText().toString();
        Thread.sleep(1000);
        ShadowLooper.idleMainLooper();
        assertEquals(out, sp.output.getText().toString());   // no dots once both are done
    }

    @Test
    public void astDySSearch() throws Exception {
        SelectPlanetoid sp = openPicker();
        // The picker starts with its check box set from the checkAstDyS preference written in
        // setUp.
        assertTrue(sp.AstDySChk.isChecked());         // the stored setting
        String out = click(sp, sp.searchAsteroid, "Vesta");
        // The AstDyS answer also carries the value 61.192299, besides the name and the 0.088402
        // value seen in the JPL test.
        assertTrue(out, out.contains("4 Vesta") && out.contains("0.088402") && out.contains("61.192299"));
    }

    @Test
    public void cometDat() throws Exception {
        SelectPlanetoid sp = openPicker();
        // Comet search stays disabled until the comet file has been loaded.
        assertFalse(sp.searchComet.isEnabled());
        String out = click(sp, sp.loadCometDat, null);
        // A successful load enables the comet search button.
        assertTrue(out, out.startsWith("Comet file loaded.") && sp.searchComet.isEnabled());
        out = click(sp, sp.searchComet, "Halley");
        assertTrue(out, out.contains("Comet 1P/Halley") && out.contains("0.967143"));
        click(sp, sp.searchComet, "P/");            // 1P, 2P, 67P
        // Three entries; index 1 is 2P/Encke.
        choose(sp, 3, 1);
        out = sp.output.getText().toString();
        assertTrue(out, out.contains("Comet 2P/Encke") && out.contains("0.848340"));
    }

    /** OK in the picker, then the main screen gets the result and resumes. */
    void ok(SelectPlanetoid sp) {
        // Fetches the main screen's pending request before OK, so the result is matched to it.
        Intent i = shadowOf(main).getNextStartedActivityForResult().intent;
        sp.okBtn.performClick();
        // Only the result code is passed on, with a null data intent.
        shadowOf(main).receiveResult(i, shadowOf(sp).getResultCode(), null);
        ctl.resume();
        ShadowLooper.idleMainLooper();
        // Position 11 is the spinner entry for the object just chosen.
        assertEquals(11, ((Spinner) main.findViewById(R.id.spinner)).getSelectedItemPosition());
    }

    @Test
    public void storeShowReuseClear() throws Exception {
        // With only two slots, the third object has to replace one of them.
        SelectPlanetoid.maxElements = 2;
        // A slot holding "Old" with save time 1, older than anything stored during the test.
        prefs.edit().putString("Elem0 name", "Old").putLong("Elem0 SaveTime", 1).commit();
        WelvoNix.julDat = 2460024.5;   // 2023-03-21 0h UT, Greenwich
        SelectPlanetoid sp = openPicker();
        click(sp, sp.loadCometDat, null);
        click(sp, sp.searchComet, "Halley");
        ok(sp);
        assertEquals("Comet 1P/Halley", text(main, R.id.headline));
        assertTrue(text(main, R.id.outText2).contains("Perihelion: 02/05/1986"));
        sp = openPicker();
        sp.AstDySChk.setChecked(false);
        click(sp, sp.searchAsteroid, "Ceres");
        ok(sp);
        assertEquals("Asteroid (1) 1 Ceres", text(main, R.id.headline));
        String out = text(main, R.id.outText);
        // Independent two-body solution from the same elements: RA 12h29m21.7s, Dec +15°17'24", 1.59888 AU
        assertEquals(187.34034, 15 * num(out, "RA: *(\\d+)h *(\\d+)m *([\\d.]+)s"), 2 / 60.0);
        // The Dec. pattern needs a plus sign, so a negative declination would fail to match.
        assertEquals(15.28988, num(out, "Dec.: \\+(\\d+)° *(\\d+)' *(\\d+)"), 2 / 60.0);
        assertEquals(1.59888, num(out, "Dist.: ([\\d.]+) AU"), 1e-4);
        assertEquals(0.810, num(out, "Diameter: ([\\d.]+)″"), 0.002);   // 939.4 km at 1.599 AU
        assertTrue(out, out.contains("Rise: ") && out.contains("Magnitude: 6.5") && out.contains("″/h"));
        // Ceres was in opposition on the date julDat was set to.
        assertTrue(text(main, R.id.outText2).contains("Opposition: 03/21/2023"));
        assertEquals("1 Ceres", prefs.getString("Elem0 name", ""));   // least recently used slot replaced
        // Halley keeps slot 1, so the preloaded "Old" entry in slot 0 is the one replaced by
        // Ceres.
        assertEquals("1P/Halley", prefs.getString("Elem1 name", ""));
        Spinner spinner = main.findViewById(R.id.spinner);
        // The 11 fixed entries plus the two stored objects.
        assertEquals(13, spinner.getCount());
        // Position 12 reopens the stored comet without a new search.
        spinner.setSelection(12);
        ShadowLooper.idleMainLooper();
        assertEquals("Comet 1P/Halley", text(main, R.id.headline));
        // Menu item 11 shows the orbital elements in an alert, including the 0.967143 value seen
        // in the comet search.
        shadowOf(main).clickMenuItem(11);
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("0.967143"));
        // Menu item 7 empties the stored slots: the spinner drops back to 11 entries and the Elem1
        // name is blank.
        shadowOf(main).clickMenuItem(7);
        assertEquals(11, spinner.getCount());
        assertEquals("", prefs.getString("Elem1 name", "?"));
    }
}
