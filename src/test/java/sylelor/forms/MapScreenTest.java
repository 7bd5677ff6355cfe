/*
 * Exercises the map screen through the app's real flow under Robolectric: setup starts the main
 * activity, opens the location form from its menu, picks the form's map entry and builds the map
 * activity from the intent the form started, so every test begins on a map centred at the form's
 * place. The helpers build touch gestures on the map view, advance the main looper so delayed
 * gesture callbacks and posted work run, and draw the window so overlays lay out their markers
 * before hit tests. Results leave the map as result intents, which tests read from the shadow or
 * hand back to the form and main screen by hand. Shared preferences are written before the
 * activity that reads them is built.
 */
package sylelor.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sylelor.forms.R;
import com.welvonix.WelvoNix;

import java.io.File;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.api.IGeoPoint;
import org.osmdroid.compatibility.BmpPolyline;
import org.osmdroid.compatibility.OsmMapView;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import sylelor.utils.GeoCoordinate;
import sylelor.utils.GeoUtils;
import sylelor.utils.OsmTools;
import sylelor.utils.RequestGeoCoder;

/** The map screen as the location form opens it: taps, markers, confirming a place, Back, map menu. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapScreenTest {
    WelvoNix main;
    IntentForResult formStart, mapStart;
    Location_Input_OSM form;
    Osm_Loc_Select map;
    OsmMapView view;

    @Before
    public void openMapFromLocationForm() throws Exception {
        stubs.WebServices.start();
        // The static marker outlives each test's activity, so it is cleared here; otherwise a
        // marker left by an earlier test could satisfy this test's checks.
        Osm_Loc_Select.newPosMarker = null;
        // the observer's place is Sintra, not the map's saved centre
        org.robolectric.RuntimeEnvironment.getApplication().getSharedPreferences(WelvoNix.PREFS_NAME, 0).edit()
                .putBoolean("useGPSPosition", false).putString("location.name", "Sintra")
                .putFloat("location.lat", 38.80f).putFloat("location.long", -9.38f).commit();
        main = Robolectric.buildActivity(WelvoNix.class).setup().get();
        // Flushes work the main activity posted while starting, before its menu is clicked.
        ShadowLooper.idleMainLooper();
        // Menu item 2 opens the location form, which the first test confirms from formStart's
        // component class.
        shadowOf(main).clickMenuItem(2);
        formStart = shadowOf(main).getNextStartedActivityForResult();
        form = Robolectric.buildActivity(Location_Input_OSM.class, formStart.intent).setup().get();
        ShadowLooper.idleMainLooper();
        Spinner modes = form.findViewById(R.id.spinner1);
        modes.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Adapter items = modes.getAdapter();
        // The loop starts at index 1, so the entry shown at first is never reselected; choosing
        // the map entry makes the form start the map screen, caught as mapStart once the looper
        // has idled.
        for (int i = 1; i < items.getCount(); i++)
            if (form.getString(R.string.SPINNER_MAP).equals(String.valueOf(items.getItem(i))))
                modes.setSelection(i);
        ShadowLooper.idleMainLooper();
        mapStart = shadowOf(form).getNextStartedActivityForResult();
        map = Robolectric.buildActivity(Osm_Loc_Select.class, mapStart.intent).setup().get();
        view = map.findViewById(R.id.mapview);
        ShadowLooper.idleMainLooper();
    }

    /** What the screen does each frame: the overlays lay out their markers. */
    void draw() {
        // Drawing into an offscreen bitmap the size of the decor view runs the overlays' draw
        // passes, which place the markers; later taps are hit-tested against those places.
        View screen = map.getWindow().getDecorView();
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    void touch(int action, float x, float y, long down) {
        // The first argument is the gesture's down time; all events of one gesture share it, while
        // the event time is the current uptime.
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
    }

    void tap(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, t);
        touch(MotionEvent.ACTION_UP, x, y, t);
        // Advancing one simulated second lets any delayed single-tap callback run before the
        // redraw.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        draw();
    }

    void longPress(float x, float y) {
        long t = SystemClock.uptimeMillis();
        touch(MotionEvent.ACTION_DOWN, x, y, t);
        // Holding the down for two simulated seconds passes the long-press timeout before the up
        // arrives.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        touch(MotionEvent.ACTION_UP, x, y, t);
        ShadowLooper.idleMainLooper();
    }

    void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * The map view's centre in pixels; the taps are placed as offsets from it.
     */
    float cx() { return view.getWidth() / 2f; }
    float cy() { return view.getHeight() / 2f; }

    @Test
    public void mapScreenOpensFromTheLocationFormsMapEntryAtItsPlace() {
        assertEquals(Location_Input_OSM.class.getName(), formStart.intent.getComponent().getClassName());
        assertEquals(Osm_Loc_Select.class.getName(), mapStart.intent.getComponent().getClassName());
        assertEquals(7, mapStart.requestCode);
        assertEquals(38.80, mapStart.intent.getDoubleExtra("LAT", 99), 1e-4);
        assertTrue(view.getWidth() > 0 && !map.isFinishing());
        // centred on the form's place with the saved zoom; Back measures a move from there
        map.getSharedPreferences(OsmMap.PREFS_NAME, 0).edit().putFloat("latitude", 40.04f)
                .putFloat("longitude", 0f).putFloat("zoom", 12).commit();
        // A new screen from the same intent takes zoom 12 from the saved preferences but its
        // centre, 38.80 / -9.38, from the form's extras, and records that start as firstMapCenter.
        Osm_Loc_Select again = Robolectric.buildActivity(Osm_Loc_Select.class, mapStart.intent).setup().get();
        OsmMapView shown = again.findViewById(R.id.mapview);
        assertEquals(12, shown.getZoomLevel());
        assertEquals(38.80, shown.getMapCenter().getLatitude(), 0.01);
        assertEquals(-9.38, shown.getMapCenter().getLongitude(), 0.01);
        assertEquals(38.80, again.firstMapCenter.getLatitude(), 0.01);
        // without a start point the saved centre stays
        map.getSharedPreferences(OsmMap.PREFS_NAME, 0).edit().putFloat("latitude", 40.04f).commit();
        // Built with no intent, so the centre comes from the saved latitude 40.04.
        shown = Robolectric.buildActivity(Osm_Loc_Select.class).setup().get().findViewById(R.id.mapview);
        assertEquals(40.04, shown.getMapCenter().getLatitude(), 0.01);
    }

    @Test
    public void secondTapMeasuresTheDistanceAndDrawsTheLine() {
        tap(cx(), cy());
        GeoPoint first = map.tipPoint1.getPosition();
        assertEquals(map.getString(R.string.mapMark), map.tipPoint1.getTitle());
        assertTrue(view.getOverlays().contains(map.tipPoint1));
        // The second tap moves the old place to tipPoint2 and puts tipPoint1 at the new spot, so
        // first must now equal tipPoint2's position.
        tap(cx() + 100, cy() + 60);
        assertEquals(first, map.tipPoint2.getPosition());
        float[] km = new float[1];
        // distanceBetween writes metres into km[0]; dividing by 1000 and formatting one decimal in
        // the US locale gives the toast text, e.g. 12345 m becomes "Distance 12.3 km".
        Location.distanceBetween(first.getLatitude(), first.getLongitude(),
                map.tipPoint1.getPosition().getLatitude(), map.tipPoint1.getPosition().getLongitude(), km);
        assertEquals(String.format(Locale.US, "Distance %.1f km", km[0] / 1000), ShadowToast.getTextOfLatestToast());
        BmpPolyline line = map.tipConnectionLine;
        assertTrue(view.getOverlays().contains(line));
        assertEquals(0xffff8800, line.getColor());
        assertTrue(line.isGeodesic() && line.mRepeatPath);
        // The line runs from the newest marker to the older one, in that order.
        assertEquals(java.util.Arrays.asList(map.tipPoint1.getPosition(), first), line.getPoints());
    }

    @Test
    public void tapOnAMarkerOpensItsBubble() {
        tap(cx(), cy());
        // A tap 8 px above the centre lands on the marker just placed, so it opens the bubble, and
        // newPosMarker still being tipPoint1 shows no new marker was made.
        tap(cx(), cy() - 8);
        assertTrue(map.infoWindow.isOpen());
        assertEquals(map.tipPoint1, Osm_Loc_Select.newPosMarker);
        assertEquals(map.getString(R.string.mapMark),
                ((TextView) map.infoWindow.getView().findViewById(R.id.bubble_title)).getText().toString());
        // a click on the bubble asks to confirm the place
        map.infoWindow.getView().performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void longPressConfirmedHandsThePlaceToTheObserverLine() {
        longPress(cx() - 150, cy()); // a first place, the question put off
        // The neutral button puts the question off; the next long press moves the marker and asks
        // again for the new place.
        clickDialog(DialogInterface.BUTTON_NEUTRAL);
        longPress(cx() + 50, cy());
        IGeoPoint p = Osm_Loc_Select.newPosMarker.getPosition();
        String asked = shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
        // The question must contain the place formatted with the screen's coord_form.
        assertTrue(asked, asked.contains(GeoUtils.makeLocString(new GeoCoordinate(p.getLatitude(), p.getLongitude()), Osm_Loc_Select.coord_form, false)));
        // The positive button finishes the map with LAT/LON and the tipMarker string as NAME.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(map.isFinishing());
        Intent picked = shadowOf(map).getResultIntent();
        assertEquals(p.getLatitude(), picked.getDoubleExtra("LAT", 99), 1e-9);
        assertEquals(map.getString(R.string.tipMarker), picked.getStringExtra("NAME"));
        // Results are delivered by hand along the chain: the form receives the map's intent, its
        // OK button builds the form's result, and the main screen receives that; the datText line
        // and obsLocation then show the picked place.
        shadowOf(form).receiveResult(mapStart.intent, Activity.RESULT_OK, picked);
        form.findViewById(R.id.OK_Btn).performClick();
        shadowOf(main).receiveResult(formStart.intent, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        ShadowLooper.idleMainLooper();
        String line = ((TextView) main.findViewById(com.welvonix.R.id.datText)).getText().toString();
        assertTrue(line, line.contains(map.getString(R.string.tipMarker)));
        assertEquals(p.getLongitude(), WelvoNix.obsLocation.getLongitude(), 1e-9);
    }

    @Test
    public void backWithAMarkerConfirmsTheGeocodedPlace() {
        tap(cx(), cy());
        Address found = new Address(Locale.US);
        found.setLocality("Berlin");
        found.setSubLocality("Mitte");
        found.setCountryName("Germany");
        // the reverse geocoder's answer, as RequestGeoCoder hands it over
        map.locDisplayHandler.handleMessage(Message.obtain(null, RequestGeoCoder.MSG_ADDRESS, found));
        assertEquals("Selected position: Berlin - Mitte, Germany", map.tipPoint1.getTitle());
        // With a marker, Back asks to confirm; the result carries NAME and COUNTRY split from the
        // geocoded title.
        map.onBackPressed();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent picked = shadowOf(map).getResultIntent();
        assertEquals("Berlin - Mitte", picked.getStringExtra("NAME"));
        assertEquals("Germany", picked.getStringExtra("COUNTRY"));
        assertEquals(map.tipPoint1.getPosition().getLongitude(), picked.getDoubleExtra("LON", 99), 1e-9);
    }

    @Test
    public void backWithoutAMarkerOffersTheCentreOnceMoved() {
        long t = SystemClock.uptimeMillis();
        // A drag: down at the centre, five moves each 20 px further left, up 100 px left, all
        // sharing down time t, so the map pans instead of seeing a tap.
        touch(MotionEvent.ACTION_DOWN, cx(), cy(), t);
        for (int i = 1; i <= 5; i++)
            touch(MotionEvent.ACTION_MOVE, cx() - 20 * i, cy(), t);
        touch(MotionEvent.ACTION_UP, cx() - 100, cy(), t);
        ShadowLooper.idleMainLooper();
        map.onBackPressed();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent picked = shadowOf(map).getResultIntent();
        assertEquals(view.getMapCenter().getLongitude(), picked.getDoubleExtra("LON", 99), 1e-9);
        // The pan must shift the centre by more than one degree of longitude from firstMapCenter
        // at the opening zoom; Back then offers the current centre, and the positive button
        // returns it.
        assertTrue(Math.abs(picked.getDoubleExtra("LON", 99) - map.firstMapCenter.getLongitude()) > 1);
    }

    @Test
    public void backOnTheUnmovedMapWithoutAMarkerCancels() {
        // With no marker and no pan, Back finishes at once with RESULT_CANCELED and no dialog.
        map.onBackPressed();
        assertTrue(map.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(map).getResultCode());
    }

    @Test
    public void mapMenuSwitchesTypeAndOfflineAndSetsTheTileCache() {
        shadowOf(map).clickMenuItem(OsmMapView.MAP_TYPE_SATELLITE);
        assertTrue(view.getTileProviderName().contains("Bing"));
        shadowOf(map).clickMenuItem(OsmMapView.MAP_TYPE_MAPNIK);
        assertEquals("Mapnik", view.getTileProviderName());
        // The offline entry flips useDataConnection, whatever its starting value.
        boolean online = view.useDataConnection();
        shadowOf(map).clickMenuItem(OsmMapView.MENU_OFFLINE_MAP);
        assertEquals(!online, view.useDataConnection());
        shadowOf(map).clickMenuItem(OsmMap.MENU_CACHE);
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("300");
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(new File(OsmTools.CACHECONFIG).exists());
        // The sizes are overwritten before a fresh screen is built, so the 300 asserted next can
        // only come from the config file read at start; shifting right by 20 turns bytes into MiB.
        OpenStreetMapTileProviderConstants.setCacheSizes(600, 500);
        Robolectric.buildActivity(Osm_Loc_Select.class, mapStart.intent).setup();
        assertEquals(300, OsmTools.getMaxCache());
        assertEquals(200, OpenStreetMapTileProviderConstants.TILE_TRIM_CACHE_SIZE_BYTES >> 20);
    }

    @Test
    public void gpsButtonFollowsTheFixesWithAnArrowAndHidesItWhenOff() {
        shadowOf(map.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager lm = shadowOf((LocationManager) map.getSystemService(Activity.LOCATION_SERVICE));
        View gps = map.findViewById(R.id.gpsBtn);
        java.util.List<String> all = ((LocationManager) map.getSystemService(Activity.LOCATION_SERVICE)).getAllProviders();
        // With every provider off in the system, two clicks turn following on and off and must
        // leave the screen open.
        for (String p : all) lm.setProviderEnabled(p, false); // location off in the system
        gps.performClick(); // on and off again
        gps.performClick();
        assertTrue(!map.isFinishing());
        for (String p : all) lm.setProviderEnabled(p, true);
        gps.performClick();
        // After re-enabling the providers, one click must register the map's 1 s / 0 m GPS
        // request.
        assertTrue(following(lm));
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.2);
        fix.setLongitude(16.4);
        fix.setSpeed(3);
        fix.setBearing(90);
        fix.setTime(System.currentTimeMillis());
        // A moving fix with bearing 90 puts the marker at 48.2 / 16.4, makes it opaque and
        // recentres the map.
        lm.simulateLocation(fix);
        ShadowLooper.idleMainLooper();
        draw();
        assertEquals(new GeoPoint(48.2, 16.4), map.gpsPoint.getPosition());
        assertEquals(1f, map.gpsPoint.getAlpha(), 0);
        // recentred to within a pixel at zoom 3
        assertEquals(16.4, view.getMapCenter().getLongitude(), 0.2);
        assertEquals(48.2, view.getMapCenter().getLatitude(), 0.2);
        Bitmap arrow = BitmapFactory.decodeResource(map.getResources(), R.drawable.gps);
        Matrix turn = new Matrix();
        turn.setRotate(90);
        Bitmap shown = ((BitmapDrawable) ReflectionHelpers.getField(map.gpsPoint, "mIcon")).getBitmap();
        // The icon must equal the gps arrow turned 90 degrees, compared pixel by pixel with
        // sameAs.
        assertTrue(shown.sameAs(Bitmap.createBitmap(arrow, 0, 0, arrow.getWidth(), arrow.getHeight(), turn, false)));
        // standing still: the next fix shows the arrow without bearing
        Location still = new Location(fix);
        still.setSpeed(0);
        still.setTime(fix.getTime() + 2000);
        // Both clocks move on by 2 s, 2,000 ms and 2,000,000,000 ns, so the copy is a later fix in
        // either time base; with speed 0 the icon becomes gps_no_bearing.
        still.setElapsedRealtimeNanos(fix.getElapsedRealtimeNanos() + 2_000_000_000L);
        lm.simulateLocation(still);
        ShadowLooper.idleMainLooper();
        shown = ((BitmapDrawable) ReflectionHelpers.getField(map.gpsPoint, "mIcon")).getBitmap();
        assertTrue(shown.sameAs(BitmapFactory.decodeResource(map.getResources(), R.drawable.gps_no_bearing)));
        // A further click turns following off: alpha 0 hides the marker and the 1 s request is
        // gone.
        gps.performClick();
        assertEquals(0f, map.gpsPoint.getAlpha(), 0);
        assertTrue(!following(lm));
    }

    /** The map's request, 1 s / 0 m, beside the main screen's 60 s one. */
    boolean following(ShadowLocationManager lm) {
        // Only GPS requests are searched; any with a 1000 ms interval and 0 m minimum distance
        // counts, so other requests on the same provider are ignored.
        return lm.getLocationRequests(LocationManager.GPS_PROVIDER).stream()
                .anyMatch(r -> r.getIntervalMillis() == 1000 && r.getMinUpdateDistanceMeters() == 0);
    }
}
