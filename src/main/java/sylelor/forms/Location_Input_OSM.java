/*
 * Adds a map mode to the location input screen by way of an osmdroid picker. onCreate swaps in a
 * spinner list that includes MODE_MAP, then points osmdroid's offline and cache folders into the
 * app's external files directory and sets its user agent. Choosing MODE_MAP hides the other
 * spinners and the search buttons, saves the GPS choice and starts Osm_Loc_Select for request code
 * 7 with the current coordinate. onActivityResult reads the chosen point back into coordBuff and
 * shows it.
 */
package sylelor.forms;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.util.Locale;

import org.osmdroid.compatibility.LatLng;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;

import sylelor.utils.GeoCoordinate;

public class Location_Input_OSM extends Location_Input_Class {
  public static boolean useOSM = true;
  public static boolean useDefaultMapSpinner1 = true;
  /**
   * Spinner positions map to these modes in this order.
   */
  public static int[] spinner1ItemsMap = {MODE_GPS, MODE_FAV, MODE_MAP, MODE_WORLD, MODE_WORLD2, MODE_WORLD3, MODE_SEARCH, MODE_MAN};

  public void onCreate(Bundle savedInstanceState) {
    // Assigned before super.onCreate; with useDefaultMapSpinner1 false, spinner1Items keeps
    // whatever list it already holds.
    if (useDefaultMapSpinner1)
      spinner1Items = spinner1ItemsMap;

    super.onCreate(savedInstanceState);
    // Tiles go to osmdroid/tiles under the app's external files folder; mkdirs creates any missing
    // parents, the offline path is the osmdroid folder and the cache is the tiles folder.
    File tiles = new File(getExternalFilesDir(null), "osmdroid/tiles");
    tiles.mkdirs();
    OpenStreetMapTileProviderConstants.setOfflineMapsPath(tiles.getParent());
    OpenStreetMapTileProviderConstants.setCachePath(tiles.getPath());
    try {
      // The user agent is the app's own package name; a lookup failure is only logged.
      OpenStreetMapTileProviderConstants
          .setUserAgentValue(getPackageManager().getPackageInfo(
              getPackageName(), 0).packageName);
    } catch (NameNotFoundException e) {
      Log.d(TAG, "Menu: Info: NameNotFoundException");
    }
  }

  public void setMode(int pos) {
    super.setMode(pos);

    // mode 7: pick the location on the OSM map
    if (pos == MODE_MAP) {
      spinner2.setVisibility(View.GONE);
      spinner3.setVisibility(View.GONE);
      spinner4.setVisibility(View.GONE);
      hideSearchBtns();

      // The map is only opened when blockSpinnerSel is false. The GPS choice is saved first, and
      // the start point goes to the map as the intent's LAT/LON, which centre it.
      if (!blockSpinnerSel) {
        SharedPreferences pref = getSharedPreferences("LocPreferences",
            Context.MODE_PRIVATE);
        Editor prefEdit = pref.edit();
        prefEdit.putBoolean("followGPS", useLastPosition);
        // commit writes synchronously, so the preference is stored before the map activity starts.
        prefEdit.commit();

        Osm_Loc_Select.selLocation = new LatLng(coordBuff.getLat(),
            coordBuff.getLon());
        Osm_Loc_Select.locName = coordBuff.getNameAndCountry();

        Intent intent = new Intent(this, Osm_Loc_Select.class);
        putIntentExtras(intent);
        // Request code 7 is the one onActivityResult checks.
        startActivityForResult(intent, 7);
      }
    }
  }

  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "LocOSM onActivityResult, requestCode = " + requestCode
        + ",  resultCode = "
        + resultCode);
    // The superclass is called for every result before code 7 is handled here.
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == 7) {
      Log.d(TAG, "on ActivityResult, ok: " + (resultCode == RESULT_OK));
      if (resultCode == RESULT_OK) {
        // Missing extras leave the GPS flag unchanged and give 0 for latitude, longitude and
        // altitude.
        useLastPosition = data.getBooleanExtra("USE_GPS", useLastPosition);
        coordBuff = new GeoCoordinate(data.getDoubleExtra("LAT", 0),
            data.getDoubleExtra("LON", 0), data.getDoubleExtra("ALT", 0),
            data.getStringExtra("NAME"));
        // Name and country are set on the fields directly after construction.
        coordBuff.name = data.getStringExtra("NAME");
        coordBuff.countryName = data.getStringExtra("COUNTRY");
        displayLocation("");
        // The search box then shows the picked name.
        searchBox.setText(coordBuff.getName());
        Log.d(TAG,
            String.format(Locale.US, "gotIntentExtras, Name: %s, %.3f deg, %.3f deg",
                coordBuff.getName(), coordBuff.getLat(), coordBuff.getLon()));
      }
    }
  }
}
