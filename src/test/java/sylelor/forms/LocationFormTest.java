/*
 * Drives the location form, Location_Input_OSM, from the main screen's menu item 2 through each of
 * its modes, and checks the observer line the main screen shows after OK. Before each test,
 * location.txt and world_cities.csv are deleted from the app directory; tests that need them write
 * their own. The geocoder shadow answers every look-up with the shared answer list, and
 * stubs.WebServices is started for online requests. The form's worker threads post back to the
 * main looper, so await polls a condition while sleeping and idling. setUp also resets static
 * fields of the form and utility classes, because they keep their values from one test to the
 * next.
 */
package sylelor.forms;

import static org.hamcrest.CoreMatchers.containsString;
import static org.hamcrest.CoreMatchers.startsWith;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvonix.WelvoNix;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import sylelor.utils.RequestGeoCoder;
import sylelor.utils.Saf;
import sylelor.utils.SystemUtils;

/** The location form (main menu "Location"), each mode from the menu to the main screen's observer line. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationFormTest.PlatformGeocoder.class)
public class LocationFormTest {

  /**
   * The platform Geocoder. Robolectric's own shadow keeps its answers per instance, and the app
   * makes its own instances, so this one answers every lookup with the addresses a test sets.
   */
  @Implements(Geocoder.class)
  public static class PlatformGeocoder {
    /**
     * An immutable empty list until a test sets one; it is returned as is, not copied.
     */
    static List<Address> answer = Collections.emptyList();

    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
      // Ignores the coordinates and max.
      return answer;
    }

    @Implementation
    protected List<Address> getFromLocationName(String name, int max) {
      // Ignores the name too, so a search for "Linz" returns whatever the test set, such as
      // Sternwarte.
      return answer;
    }
  }

  Application app;
  String dir;
  /**
   * The intent the main screen used to start the form; ok needs it to deliver the form's result.
   */
  Intent request;

  @Before
  public void setUp() throws Exception {
    stubs.WebServices.start();
    app = RuntimeEnvironment.getApplication();
    // The permission lets the GPS mode read the last known location.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    dir = Saf.getAppDir(app) + "/";
    // Deleting both files means the favourites and world-list modes start with no data.
    new File(dir + "location.txt").delete();
    new File(dir + "world_cities.csv").delete();
    PlatformGeocoder.answer = Collections.emptyList();
    // Reset to 0, so no value from an earlier test carries over.
    RequestGeoCoder.t0 = 0;
    SystemUtils.writeChecked = false;
    Location_Input_Class.showAlt = false;
    // Sets degree-minute-second display, the form that the expected observer lines use.
    WelvoNix.dmsMode = WelvoNix.DMS_Mode;
  }

  static Address address(String place, double lat, double lon) {
    Address a = new Address(Locale.US);
    a.setLocality(place);
    // Every address made here is in Austria, and the form's result views show the country.
    a.setCountryName("Austria");
    a.setLatitude(lat);
    a.setLongitude(lon);
    return a;
  }

  WelvoNix main(boolean gps, String name) {
    // showProvider is on; the observer lines checked below carry a "Gps:" or "Man:" prefix.
    app.getSharedPreferences("WelvoNixSettings", 0).edit().putBoolean("useGPSPosition", gps)
        .putBoolean("showProvider", true).putBoolean("realTime", false).putString("location.name", name).commit();
    // setup runs the whole startup, and idle then lets any delayed startup work run.
    WelvoNix main = Robolectric.buildActivity(WelvoNix.class).setup().get();
    idle();
    return main;
  }

  Location_Input_OSM open(WelvoNix main) {
    // Menu item 2 starts the form for a result.
    shadowOf(main).clickMenuItem(2);
    request = shadowOf(main).getNextStartedActivityForResult().intent;
    Location_Input_OSM form = Robolectric.buildActivity(Location_Input_OSM.class, request).setup().get();
    idle();
    return form;
  }

  /** OK in the form, its result handed back; returns the main screen's date and observer text. */
  String ok(WelvoNix main, Location_Input_OSM form) {
    form.okBtn.performClick();
    // Both the result code and the result intent go back, so the main screen gets everything the
    // form returned.
    shadowOf(main).receiveResult(request, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    idle();
    return datText(main);
  }

  static String datText(WelvoNix main) {
    return ((TextView) main.findViewById(com.welvonix.R.id.datText)).getText().toString();
  }

  static void idle() {
    // Moves the looper clock ahead 100 ms, so messages posted with a short delay also run.
    ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
  }

  /** Waits for the app's worker threads, handling their messages. */
  static void await(BooleanSupplier done) throws InterruptedException {
    // Gives up after 400 rounds of 25 ms, about 10 seconds, without failing; the next assertion
    // then reports what went wrong.
    for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
      Thread.sleep(25);
      idle();
    }
  }

  /** A user's choice: the touch lifts the block on selection events, then the item is selected. */
  static void pick(Spinner s, int position) {
    s.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
    s.setSelection(position);
    idle();
  }

  static void pickMode(Location_Input_OSM form, int mode) {
    // The mode index is mapped to its spinner1 entry, then shifted by one; find also skips
    // position 0.
    pick(form.spinner1, Location_Input_Class.modeToSpinner1[mode] + 1);
  }

  static int find(Spinner s, String text) {
    // Returns the first entry whose text contains the string, or -1 if none does.
    for (int i = 1; i < s.getCount(); i++)
      if (s.getItemAtPosition(i).toString().contains(text)) return i;
    return -1;
  }

  void write(String file, String text) throws Exception {
    // UTF-8 in the app directory, replacing any earlier content.
    Files.write(Paths.get(dir + file), text.getBytes(StandardCharsets.UTF_8));
  }

  String read(String file) throws Exception {
    return new String(Files.readAllBytes(Paths.get(dir + file)), StandardCharsets.UTF_8);
  }

  static AlertDialog dialog() {
    // Null until some alert dialog has been shown; await in the offline search waits for one.
    return ShadowAlertDialog.getLatestAlertDialog();
  }

  static void click(int button) {
    dialog().getButton(button).performClick();
    idle();
  }

  /** An online name search; returns the answer shown. */
  String search(Location_Input_OSM form, String name) throws Exception {
    // Clearing the result first makes the wait below end on the new answer, not on an old one.
    form.searchResultView.setText("");
    form.searchBox.setText(name);
    form.locSearchBtn.performClick();
    await(() -> form.searchResultView.getText().length() > 0);
    return form.searchResultView.getText().toString();
  }

  @Test
  public void gpsModeShowsTheNamedFixAndMainFollowsTheProvider() throws Exception {
    Location fix = new Location(LocationManager.GPS_PROVIDER);
    fix.setLatitude(47.0707);
    fix.setLongitude(15.4395);
    fix.setTime(System.currentTimeMillis());
    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    // The GPS provider is enabled and given a recent last position in Graz; the geocoder names it
    // Graz.
    shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
    PlatformGeocoder.answer = Collections.singletonList(address("Graz", 47.07, 15.44));
    // The main screen starts with GPS off and named Greenwich, yet the form opens in GPS mode.
    WelvoNix main = main(false, "Greenwich");
    assertThat(datText(main), containsString("Greenwich"));

    Location_Input_OSM form = open(main);
    assertEquals(Location_Input_Class.MODE_GPS, form.mode);
    await(() -> form.lastPositionView.getText().toString().contains("(Graz)"));
    // Worked: 47.0707° is 47° 04' 14.52", shown as 15", and 15.4395° is 15° 26' 22.2", shown as
    // 22". The geocoded name follows on a tab-indented line in parentheses.
    assertThat(form.lastPositionView.getText().toString(), containsString("+47° 04' 15\"  Lon. +15° 26' 22\"\n\t\t(Graz)"));
    ok(main, form);
    await(() -> datText(main).contains("Gps: Graz"));
    // After OK the main screen takes its position from the provider and shows the name with the
    // "Gps:" prefix.
    assertThat(datText(main), containsString("Gps: Graz, Lat. +47° 04' 15\""));
  }

  @Test
  public void favouritesListChoiceAndSave() throws Exception {
    // a blank line, as an edit in the text editor may leave, takes no place in the list
    write("location.txt", "Observatory;48.2316;16.3341;240;Europe/Vienna\r\n\r\nHut;47.1;11.4;1800;\r\n");
    WelvoNix main = main(false, "Greenwich");
    Location_Input_OSM form = open(main);
    pickMode(form, Location_Input_Class.MODE_FAV);
    // Three entries: two places plus position 0.
    await(() -> form.spinner4.getCount() == 3);
    // The file's second line, Hut, is at position 1.
    assertEquals("Hut", form.spinner4.getItemAtPosition(1));
    pick(form.spinner4, 2);
    // Worked: 48.2316° is 48° 13.896', or 13' 53.76", which the field rounds to "48 13 54".
    assertEquals("48 13 54", form.editLat.getText().toString());
    form.saveChkBox.performClick();
    // Checking save puts the chosen name into the search box.
    assertEquals("Observatory", form.searchBox.getText().toString());
    assertThat(ok(main, form), containsString("Observatory"));
    // The saved line is appended with CRLF; the coordinates are written with seven decimals, and
    // the altitude and zone are kept.
    assertTrue(read("location.txt").endsWith("\r\nObservatory;48.2316000;16.3341000;240;Europe/Vienna\r\n"));
  }

  @Test
  public void favouritesManageAndTextEdit() throws Exception {
    String favs = "A;1;2;0;\r\nB;3;4;0;\r\nC;5;6;0;\r\n";
    write("location.txt", favs);
    Location_Input_OSM form = open(main(false, "Greenwich"));
    pickMode(form, Location_Input_Class.MODE_FAV);
    await(() -> form.spinner4.getCount() == 4);
    // Manage: the checked entry is deleted, the old file kept as location.bak
    form.manageFavorites_Btn.performClick();
    // Item 1 is B, which the positive button then deletes.
    shadowOf(dialog()).clickOnItem(1);
    click(DialogInterface.BUTTON_POSITIVE);
    assertEquals("A;1;2;0;\r\nC;5;6;0;\r\n", read("location.txt"));
    assertEquals(favs, read("location.bak"));
    // The place list reloads with one entry fewer.
    await(() -> form.spinner4.getCount() == 3);

    // Edit: Text_Edit on the file
    shadowOf(form).clickMenuItem(Location_Input_Class.MENU_EDIT);
    // The editor is started as a plain activity, not for a result.
    Text_Edit edit = Robolectric.buildActivity(Text_Edit.class, shadowOf(form).getNextStartedActivity()).setup().get();
    // In the editor the CRLF line ends become \n, with no line break at the end.
    assertEquals("A;1;2;0;\nC;5;6;0;", edit.editTextView.getText().toString());
    shadowOf(edit).clickMenuItem(4); // Clear
    assertEquals("", edit.editTextView.getText().toString());
    edit.onBackPressed(); // changed: asks first
    // The editor stays open because the clearing is unsaved.
    assertFalse(edit.isFinishing());
    dialog().dismiss();
    edit.editTextView.setText("D;7;8;0;");
    shadowOf(edit).clickMenuItem(3); // Copy
    assertEquals("D;7;8;0;", ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
    // Two confirmations follow, each with the positive button.
    shadowOf(edit).clickMenuItem(2); // Save as: the same, existing name is confirmed and backed up
    click(DialogInterface.BUTTON_POSITIVE);
    click(DialogInterface.BUTTON_POSITIVE);
    assertEquals("D;7;8;0;", read("location.txt"));
    // The backup now holds the file as it stood just before this save.
    assertEquals("A;1;2;0;\r\nC;5;6;0;\r\n", read("location.bak"));
    edit.editTextView.append("\nE;9;9;0;");
    File file = new File(dir + "location.txt");
    file.delete();
    // A directory at the file's path makes every write fail.
    file.mkdir(); // the file cannot be written now
    shadowOf(edit).clickMenuItem(1); // Save fails
    edit.onBackPressed(); // still changed: asks first
    assertFalse(edit.isFinishing());
    dialog().dismiss();
    edit.findViewById(com.sylelor.forms.R.id.OK_Btn).performClick(); // OK fails: the editor stays
    assertFalse(edit.isFinishing());
    // Removing the directory makes the next save succeed.
    file.delete();
    shadowOf(edit).clickMenuItem(1); // Save
    // The text is saved as typed, with \n line ends and no final line break.
    assertEquals("D;7;8;0;\nE;9;9;0;", read("location.txt"));
    edit.onBackPressed(); // saved: closes at once
    assertTrue(edit.isFinishing());
    form.saveChkBox.performClick(); // the next favourite gets a line of its own
    form.okBtn.performClick();
    // The appended favourite starts only after a CRLF added behind the last saved line.
    assertThat(read("location.txt"), startsWith("D;7;8;0;\nE;9;9;0;\r\n"));
  }

  @Test
  public void worldListDownloadedThenCountryAndPlace() throws Exception {
    WelvoNix main = main(false, "Greenwich");
    Location_Input_OSM form = open(main);
    pickMode(form, Location_Input_Class.MODE_WORLD);
    click(DialogInterface.BUTTON_POSITIVE); // download it
    // Waits for the download thread to end; the file then holds the Graz line.
    await(() -> !form.myThread.isAlive());
    assertThat(read("world_cities.csv"), containsString("\nAT;Graz;47.0707;15.4395;353"));
    pick(form.spinner2, find(form.spinner2, "(AT) Austria"));
    // Eleven entries for Austria, counting position 0.
    await(() -> form.spinner4.getCount() == 11);
    // The initials spinner stays hidden for a short country list.
    assertEquals(Spinner.GONE, form.spinner3.getVisibility());
    pick(form.spinner4, find(form.spinner4, "Graz"));
    // Worked as in the GPS test: 47.0707° shows as 47° 04' 15".
    assertThat(ok(main, form), containsString("Graz, Lat. +47° 04' 15\""));
  }

  @Test
  public void worldListDeclinedOrLongWithInitials() throws Exception {
    Location_Input_OSM form = open(main(false, "Greenwich"));
    // Favourites mode is chosen first, so there is a mode to return to when the download is
    // refused.
    pickMode(form, Location_Input_Class.MODE_FAV);
    pickMode(form, Location_Input_Class.MODE_WORLD);
    click(DialogInterface.BUTTON_NEGATIVE); // no download
    await(() -> !form.myThread.isAlive());
    assertEquals(Location_Input_Class.MODE_FAV, form.mode);
    // Refusing the download puts both the mode and spinner1's selection back to favourites.
    assertEquals(Location_Input_Class.modeToSpinner1[Location_Input_Class.MODE_FAV] + 1, form.spinner1.getSelectedItemPosition());
    assertFalse(new File(dir + "world_cities.csv").exists());

    // Bonn plus 71 Aachen entries, 72 places in one country, make a long list.
    StringBuilder list = new StringBuilder("DE;Bonn;50.7374;7.0982\n");
    for (int i = 0; i < 71; i++) list.append("DE;Aachen ").append(i).append(";50.7;6.1\n");
    write("world_cities.csv", list.toString());
    pickMode(form, Location_Input_Class.MODE_WORLD);
    pick(form.spinner2, find(form.spinner2, "(DE)"));
    // The long list shows the initials spinner, which is hidden for the short Austrian list.
    await(() -> form.spinner3.getVisibility() == Spinner.VISIBLE);
    pick(form.spinner3, 1); // B
    // Two entries: one place plus position 0.
    await(() -> form.spinner4.getCount() == 2);
    pick(form.spinner4, 1);
    // Choosing the place fills the shared coordinate buffer directly.
    assertEquals("Bonn", Location_Input_Class.coordBuff.getName());
    assertEquals(50.7374, Location_Input_Class.coordBuff.getLat(), 1e-9);
  }

  @Test
  public void nameSearchFindsThePlaceOnline() throws Exception {
    WelvoNix main = main(false, "Greenwich");
    Location_Input_OSM form = open(main);
    pickMode(form, Location_Input_Class.MODE_SEARCH);
    // the platform geocoder finds nothing, GeoNames does
    assertThat(search(form, "Linz"), startsWith("Found:\nLinz, Austria\nLat. +48° 18' 25\""));
    // The place found by name search reaches the main screen with the "Man:" prefix.
    assertThat(ok(main, form), containsString("Man: Linz, Lat. +48° 18' 25\""));
  }

  @Test
  public void nameSearchAnswersAndOfflineSearch() throws Exception {
    Location_Input_OSM form = open(main(false, "Greenwich"));
    pickMode(form, Location_Input_Class.MODE_SEARCH);
    PlatformGeocoder.answer = Collections.singletonList(address("Sternwarte", 48.2316, 16.3341));
    // The geocoder shadow ignores the name, so it answers Sternwarte for "Linz"; 48.2316° shows as
    // 48° 13' 54".
    assertThat(search(form, "Linz"), startsWith("Found:\nSternwarte, Austria\nLat. +48° 13' 54\""));
    PlatformGeocoder.answer = Collections.emptyList();
    // With an empty geocoder list, the online lookup for this name ends in the not-found message.
    assertEquals("Place not found.\n", search(form, "Atlantis"));
    String user = RequestGeoCoder.geoNamesUser;
    // With a blank GeoNames user, the search service counts as unavailable.
    RequestGeoCoder.geoNamesUser = "";
    try {
      assertEquals("Search service not available.\n", search(form, "Linz"));
    } finally {
      // The user is restored in finally, so later tests search with it again.
      RequestGeoCoder.geoNamesUser = user;
    }

    // offline: prefix search in the favourites and the world list, several hits to choose from
    write("location.txt", "Greenwich;51.4778;-0.0015;46;\r\n");
    write("world_cities.csv", "AT;Graz;47.0707;15.4395;353\nAT;Linz;48.3069;14.2858;266\n");
    // "gr" matches Greenwich in the favourites and Graz in the world list, but not Linz.
    form.searchBox.setText("gr");
    form.offlineBtn.performClick();
    await(() -> dialog() != null && dialog().isShowing() && dialog().getListView() != null);
    // A favourite is marked with an asterisk; a world-list place is indented and carries its
    // country code.
    assertEquals("* Greenwich", dialog().getListView().getItemAtPosition(0));
    assertEquals("   Graz, AT", dialog().getListView().getItemAtPosition(1));
    shadowOf(dialog()).clickOnItem(1);
    // Choosing Graz fills the coordinate buffer.
    assertEquals("Graz", Location_Input_Class.coordBuff.getName());
  }

  @Test
  public void manualEntryInDegreesMinutesSeconds() throws Exception {
    // With showAlt on, the altitude field becomes visible.
    Location_Input_Class.showAlt = true;
    WelvoNix main = main(false, "Greenwich");
    Location_Input_OSM form = open(main);
    pickMode(form, Location_Input_Class.MODE_MAN);
    assertEquals(EditText.VISIBLE, form.editAlt.getVisibility());
    form.searchBox.setText("5% slope");
    // The result text updates as soon as the name changes; the percent sign passes through
    // unchanged.
    assertThat(form.searchResultView.getText().toString(), startsWith("5% slope\nLat. "));
    form.searchBox.setText("Hilltop");
    // Worked: 47 + 30/60 + 36/3600 = 47.51.
    form.editLat.setText("47 30 36");
    // A comma works as a decimal point, and the sign applies to the whole value: 30.6' is 0.51°,
    // giving -11.51, shown as -11° 30' 36".
    form.editLon.setText("-11 30,6");
    form.editAlt.setText("1200");
    assertEquals(47.51, Location_Input_Class.coordBuff.getLat(), 1e-9);
    assertEquals(-11.51, Location_Input_Class.coordBuff.getLon(), 1e-9);
    assertEquals(1200, Location_Input_Class.coordBuff.getAlt(), 1e-9);
    assertThat(ok(main, form), containsString("Man: Hilltop, Lat. +47° 30' 36\"  Lon. -11° 30' 36\""));
  }

  @Test
  public void mainScreenWithoutFixAsksTheAddressServiceForTheName() throws Exception {
    // A stored last place in Graz, written as floats, with no current position available.
    app.getSharedPreferences("WelvoNixSettings", 0).edit().putFloat("location.lat", 47.0707f)
        .putFloat("location.long", 15.4395f).commit(); // the last place, no fix now
    // GPS is on and the name is the GPSLoc string; the geocoder shadow's list is still empty, so
    // the name Graz has to come from the address service.
    WelvoNix main = main(true, app.getString(com.welvonix.R.string.GPSLoc));
    assertThat(datText(main), containsString("Graz, Lat. +47° 04' 15\""));
  }
}
