/*
 * Shows an osmdroid map whose start centre and GPS switch come from the launching intent, follows
 * the device position while GPS is on, and measures distances between tapped points. onCreate
 * stores the intent values in the preference file, onResume reads them back through loadOptions
 * and starts location updates, onPause saves the map options and GPS flag, and onStop drops the
 * updates. Fixes flow from LocationManager through onLocationChanged into dispPosition, which
 * moves a marker and recentres the map. Taps reach setTip, which keeps the last two tapped points
 * as markers joined by a geodesic line.
 */
package sylelor.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.sylelor.forms.R;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.compatibility.BmpPolyline;
import org.osmdroid.compatibility.OsmMapView;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;

import sylelor.utils.AstroUtils;
import sylelor.utils.FormatterUtils;
import sylelor.utils.OsmTools;
import sylelor.utils.PermissionChecker;
import sylelor.utils.SystemUtils;

public class OsmMap extends Activity implements LocationListener, MapEventsReceiver {

    public static final int Location_Set = 103;
    /**
     * Preference file shared by onCreate, saveOptions and loadOptions.
     */
    public static String PREFS_NAME = "MapPreferences";
    // ================================================================
    // Globals
    // ================================================================
    public static String TAG = "OsmMap";

    /**
     * Speed in metres per second; a fix at or below it is drawn with the icon that has no
     * direction, e.g. 0.4 gives the plain icon, 0.6 with a bearing gives the rotated arrow.
     */
    public static float zeroSpeedLimit = 0.5f;
    /**
     * Last marker the user clicked, set by markerClickListener.
     */
    public static Marker newPosMarker;
    /**
     * Read once in onCreate; the two flags below are passed to setProviderText on every scroll.
     */
    public static boolean drawCrosshair = true;
    public static boolean drawZoomLevel = true;
    public static boolean drawCoordinates = true;
    /**
     * Set to the activity in onCreate and used as the context for the distance Toast and the
     * selector dialog.
     */
    static Context appContext;
    // final menu options
    public static final int MENU_CACHE = 108;
    /**
     * Static, so it is shared by all instances: set from the intent, restored by loadOptions,
     * toggled by the GPS button and cleared in onStop.
     */
    public static boolean gpsActive = false;
    public static int resourceOpen;
    public static double breakHours;
    public static Handler infoWinClick;

    public static int routePointIndex = -1;
    protected static GeoPoint pointClicked;
    protected static Object vectorElementClicked;
    public static String dateTimePattern;
    /**
     * Counts the first scroll events; onScroll stores the map centre only while it is 2 or less.
     */
    int scrollCounter = 0;
    public IGeoPoint firstMapCenter = null;
    public TextView infoTextView;
    public Location selLocation;
    public Location deviceLocation;
    public Location lastLocation;
    Timer timer;
    protected LocationManager locationManager;
    protected OsmMapView mapView;
    protected Marker gpsPoint;
    protected Marker gpsMarker;
    /**
     * tipPoint1 and tipLoc1 always hold the newest tap, tipPoint2 and tipLoc2 the tap before it;
     * the Location copies are needed for distanceTo.
     */
    protected Location tipLoc1, tipLoc2;
    protected Marker tipPoint1, tipPoint2;
    BmpPolyline tipConnectionLine;
    protected ClickableInfoWindow infoWindow;
    private TextView osmDroidTxt;
    private MapController mapController;
    private ClickableInfoWindow infoWindowNoBtn;
    /**
     * Shared by all location requests; initGps and onProviderEnabled set fine accuracy,
     * onProviderDisabled sets coarse, and getBestProvider follows whichever was set last.
     */
    protected Criteria criteria = new Criteria();

    /**
     * GPS requests allow one update per second with no distance limit; the network pair below
     * allows one per 10 seconds and 50 metres.
     */
    protected final int MIN_GPS_LOCATION_UPDATE_TIME = 1000; // Milliseconds
    protected final int MIN_GPS_LOCATION_UPDATE_DISTANCE = 0; // Meters
    protected final int MIN_NET_LOCATION_UPDATE_TIME = 10000;
    protected final int MIN_NET_LOCATION_UPDATE_DISTANCE = 50;

    public OsmMap() {
        super();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // The theme comes from the "theme" extra, falling back to Material on Lollipop and later
        // and Holo before that; it is set before setContentView so the layout is built with it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setTheme(getIntent().getIntExtra("theme",
                    android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP ?
                    android.R.style.Theme_Material
                    : android.R.style.Theme_Holo));
        }
        OsmMapView.TAG = TAG;

        setContentView(R.layout.osmdroid);

        appContext = this;

        infoTextView = (TextView) findViewById(R.id.textView1);
        osmDroidTxt = (TextView) findViewById(R.id.openStreetMap);
        mapView = (OsmMapView) findViewById(R.id.mapview);

        // Missing extras give 0.0/0.0 and GPS off. USE_GPS, and a start point LAT/LON as the map
        // centre, are committed at once because loadOptions in onResume reads them back from the
        // preferences and would otherwise restore the older stored values.
        try {
            // init location
            selLocation = new Location("Selection");
            selLocation.setLatitude(getIntent().getDoubleExtra("LAT", 0.0));
            selLocation.setLongitude(getIntent().getDoubleExtra("LON", 0.0));
            gpsActive = getIntent().getBooleanExtra("USE_GPS", false);
            SharedPreferences.Editor start = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putBoolean("gpsActive", gpsActive);
            // Without a LAT extra the stored centre is left alone, so the map reopens where it was
            // last saved.
            if (getIntent().hasExtra("LAT"))
                start.putFloat("latitude", (float) selLocation.getLatitude())
                        .putFloat("longitude", (float) selLocation.getLongitude());
            start.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mapView.setBuiltInZoomControls(true);
        mapView.setMultiTouchControls(true);
        mapView.setClickable(true);

        mapController = (MapController) mapView.getController();
        // Zoom 3 is only the start value; zooming out stops at level 1.
        mapController.setZoom(3);
        mapView.setMinZoomLevel(1);
        scrollCounter = 0;
        mapView.setMapListener(new MapListener() {

            @Override
            public boolean onZoom(ZoomEvent e) {
                return true;

            }

            @Override
            public boolean onScroll(ScrollEvent e) {
                // The first three scroll events (counter 0, 1, 2) each overwrite firstMapCenter;
                // later scrolls leave it fixed.
                if (scrollCounter <= 2) {
                    firstMapCenter = mapView.getMapCenter();
                    scrollCounter++;
                }
                // Redraws the provider line with the current zoom and coordinates after each
                // scroll.
                mapView.setProviderText(osmDroidTxt, drawZoomLevel, drawCoordinates);
                return true;
            }

        });

        mapView.bottomScaleBar(); // after mapView is loaded

        if (drawCrosshair)
            mapView.addCrosshair();

        // Any message on this handler closes the open info windows through btnClick; it is handed
        // to infoWindow.
        infoWinClick = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                btnClick(null);
            }
        };
        infoWindow = new ClickableInfoWindow(R.layout.bonuspack_bubble, mapView, infoWinClick);
        // A second bubble with no button and no offset, built from the same layout.
        infoWindowNoBtn = new ClickableInfoWindow(R.layout.bonuspack_bubble, mapView);
        infoWindowNoBtn.noButton = true;
        infoWindowNoBtn.noOffset = true;

        // Localised date pattern, a space, then the time pattern.
        dateTimePattern = FormatterUtils.getDatePattern(OsmMap.this, true) + " "
                + FormatterUtils.getTimePattern(OsmMap.this, false);

        locationManager = ((LocationManager) this.getSystemService(Context.LOCATION_SERVICE));

        /** Listener for Marker click events */
        this.markerClickListener = new Marker.OnMarkerClickListener() {
            public boolean onMarkerClick(Marker newPosMarker, MapView view) {

                // Close all info windows first
                InfoWindow.closeAllInfoWindowsOn(view);

                pointClicked = newPosMarker.getPosition();
                newPosMarker.showInfoWindow();
                OsmMap.newPosMarker = newPosMarker;
                return true;
            }

        };

        // Listener for drag/drop of Marker
        markerDragListener = new Marker.OnMarkerDragListener() {
            @Override
            public void onMarkerDrag(Marker marker) {
            }

            @Override
            public void onMarkerDragEnd(Marker marker) {
                if (marker.equals(tipPoint1))
                    tipLoc1 = makeLoc(tipPoint1.getPosition());
                else if (marker.equals(tipPoint2))
                    tipLoc2 = makeLoc(tipPoint2.getPosition());
            }

            @Override
            public void onMarkerDragStart(Marker marker) {
                if (tipConnectionLine != null)
                    mapView.getOverlays().remove(tipConnectionLine);
            }
        };

        /***** MapEventsReceiver Start */
        final MapEventsReceiver mapEventsReceiver = this;
        // Inserted at index 0 so markers and lines added later lie above it and get touches first;
        // taps that miss them reach singleTapConfirmedHelper.
        final MapEventsOverlay mapEventsOverlay = new MapEventsOverlay(this, mapEventsReceiver);
        mapView.getOverlays().add(0, mapEventsOverlay);

    }

    /**
     * Called when the activity is about to start interacting with the user.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "OsmMap onResume, load Options");

        try {
            // Without permission or a stored fix deviceLocation can be null; the exception from
            // reading it is caught and the default position in OsmMapView stays as it was.
            if (PermissionChecker.hasGpsPermission(this))
                deviceLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
            OsmMapView.defaultLat = (float) deviceLocation.getLatitude();
            OsmMapView.defaultLon = (float) deviceLocation.getLongitude();
            Log.d(TAG, String.format("onResume, deviceLocat  %.2f deg  %.2f deg", deviceLocation.getLatitude(),
                    deviceLocation.getLongitude()));
        } catch (Exception e) {
            Log.d(TAG, "Exception  deviceLocation");
        }

        // Reads gpsActive from the preferences, defaulting to the current value.
        loadOptions();

        if (gpsActive && PermissionChecker.hasGpsPermission(this)) {
            initGps();
            // initGps may not have set a position yet, so the last known fix is tried once more.
            // With every provider switched off there is no best provider to ask.
            try {
                if (deviceLocation == null)
                    deviceLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, true));
            } catch (Exception e) {
            }
            if (deviceLocation != null)
                dispPosition(deviceLocation);
        }

    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "OsmMap onStart");

    }

    /**
     * Called when another activity is taking focus.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "OsmMap onPause, saveOptions");
        // Stores gpsActive before onStop clears it, so the next onResume restores the GPS state
        // from before the pause.
        saveOptions();

        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Called when the activity is no longer visible to the user.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "OsmMap onStop");
        try {
            // Stops all updates for this listener; the flag below keeps onLocationChanged from
            // moving the marker while stopped.
            if (this.locationManager != null)
                this.locationManager.removeUpdates(this);
        } catch (Exception e) {
        }

        gpsActive = false;
        super.onStop();
    }

    protected void saveOptions() {
        SharedPreferences options = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = options.edit();
        // The map writes its own options into the same editor, so one commit stores them together
        // with the GPS flag.
        mapView.saveMapOptions(edit);

        edit.putBoolean("gpsActive", gpsActive);
        edit.commit();
    }

    public void loadOptions() {
        SharedPreferences options = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

        gpsActive = options.getBoolean("gpsActive", gpsActive);
        mapView.loadMapOptions(options, mapController);
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // The menu is rebuilt each time it is prepared, so entries are not added twice.
        menu.clear();

        mapView.addMenuMaps(menu, OsmMapView.MAP_TYPE_NORMAL, OsmMapView.MAP_TYPE_SATELLITE,
                OsmMapView.MAP_TYPE_HYBRID, OsmMapView.MAP_TYPE_TERRAIN, OsmMapView.MAP_TYPE_MAPNIK,
                OsmMapView.MAP_TYPE_USGS_TOPO, OsmMapView.MENU_USE_GOOGLE, OsmMapView.MENU_OFFLINE_MAP);

        menu.add(Menu.NONE, MENU_CACHE, Menu.NONE, "  " + getString(R.string.tileCacheSize));
        // The last item is the cache entry just added.
        menu.getItem(menu.size() - 1).setIcon(android.R.drawable.ic_popup_disk_full);

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        SystemUtils.makeMenuIconsVisible(menu);

        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        Log.d(TAG, "Option selected: " + item + " " + item.getItemId());
        // Ids of 50 or less are taken as map types and passed to setMapType; MENU_CACHE at 108
        // falls through to the dialog branch.
        if (item.getItemId() <= 50) {
            mapView.setMapType(item.getItemId());
            mapView.invalidate();
        } else if (item.getItemId() == MENU_CACHE) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.tileCacheSize);

            final EditText inputC = new EditText(this);
            // The number field starts with the current cache limit; on OK the parsed text is cast
            // to long and stored.
            inputC.setText(String.format("%d", OsmTools.getMaxCache()));
            inputC.setInputType(InputType.TYPE_CLASS_NUMBER);
            builder.setView(inputC);

            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    OsmTools.setMaxCache((long) AstroUtils.firstVal(inputC.getText().toString()));
                }
            });

            builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
            return true;
        }
        // Other ids are left unhandled.
        return false;
    }

    /**
     * Only the GPS button is handled. Updates are always removed first, so a second press turns
     * tracking off and hides the marker by making it transparent while it stays on the map.
     */
    public void onClick(View view) {
        if (view.getId() == R.id.gpsBtn) {
            try {
                locationManager.removeUpdates(this);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (gpsActive) {
                if (gpsPoint != null)
                    gpsPoint.setAlpha(0f);
                gpsActive = false;
            } else if (PermissionChecker.hasGpsPermission(this)) {
                initGps();
                try {
                    if (deviceLocation == null)
                        deviceLocation = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria,
                                true));
                } catch (Exception e) {
                }
                if (deviceLocation != null)
                    dispPosition(deviceLocation);
            }
            Log.d(TAG, "gpsActive: " + gpsActive);
        }
    }

    @Override
    public boolean longPressHelper(GeoPoint p) {
        Log.d(TAG, "longPressHelper " + OsmTools.pos2String(p));

        // Returning false leaves long presses unconsumed.
        return false;
    }

    @Override
    public boolean singleTapConfirmedHelper(GeoPoint p) {
        InfoWindow.closeAllInfoWindowsOn(mapView);
        Log.d(TAG, "singleTapConfirmedHelper " + OsmTools.pos2String(p));

        // Taps add tip points only while the map is not in publication mode.
        if (!mapView.mapPublication)
            setTip(p);

        return false;
    }

    /**
     * Listener for Marker click events
     */

    private Marker.OnMarkerClickListener markerClickListener;
    private Marker.OnMarkerDragListener markerDragListener;

    // sets up the TIP function
    public void setTip(GeoPoint p) {
        // The first tap creates the red marker. Each later tap moves the old newest point to the
        // orange marker and puts the new tap in the red one, so the markers always show the last
        // two taps.
        if (tipPoint1 == null) {
            tipPoint1 = new Marker(mapView);
            tipPoint1.setPosition(p);
            tipPoint1.setTitle(getString(R.string.mapMark));
            tipPoint1.setIcon(getResources().getDrawable(R.drawable.point_red));
            tipPoint1.setInfoWindow(infoWindow);
            tipPoint1.setOnMarkerClickListener(markerClickListener);
            tipPoint1.setOnMarkerDragListener(markerDragListener);
            tipPoint1.setDraggable(true);
            mapView.getOverlays().add(tipPoint1);
            tipLoc1 = makeLoc(tipPoint1.getPosition());
        } else {
            if (tipPoint2 == null) {
                tipPoint2 = new Marker(mapView);
                tipPoint2.setInfoWindow(infoWindow);
                tipPoint2.setTitle(getString(R.string.mapMark) + " 2");
                tipPoint2.setIcon(getResources().getDrawable(R.drawable.point_orange));
                tipPoint2.setOnMarkerClickListener(markerClickListener);
                tipPoint2.setOnMarkerDragListener(markerDragListener);
                tipPoint2.setDraggable(true);
                mapView.getOverlays().add(tipPoint2);
            }
            // move 1 to 2 and the new point to 1
            tipPoint2.setPosition(tipPoint1.getPosition());
            tipPoint1.setPosition(p);
            tipLoc1 = makeLoc(tipPoint1.getPosition());
            tipLoc2 = makeLoc(tipPoint2.getPosition());
            // distanceTo gives metres; dividing by 1000 gives km with one decimal, e.g. 12345 m is
            // shown as 12.3, and Locale.US keeps the decimal point a dot.
            Toast.makeText(
                    appContext,
                    String.format(Locale.US, getString(R.string.distance) + " %.1f %s", tipLoc2.distanceTo(tipLoc1)
                            / 1000., getString(R.string.UnitKM)), Toast.LENGTH_LONG).show();
            ArrayList<GeoPoint> wayPointList = new ArrayList<GeoPoint>();
            wayPointList.add(tipPoint1.getPosition());
            wayPointList.add(tipPoint2.getPosition());

            // Only one connecting line exists at a time, so the old one is removed before the new
            // one is added.
            if (tipConnectionLine != null)
                mapView.getOverlays().remove(tipConnectionLine);

            tipConnectionLine = new BmpPolyline(this);
            tipConnectionLine.mRepeatPath = true;
            // Opaque orange in ARGB, 2 pixels wide, drawn along the great circle between the two
            // points.
            tipConnectionLine.setColor(0xffff8800);
            tipConnectionLine.setWidth(2);
            tipConnectionLine.setGeodesic(true);
            tipConnectionLine.setPoints(wayPointList);
            mapView.getOverlays().add(tipConnectionLine);
        }
        mapView.invalidate();
    }

    /**
     * Builds a Location with only latitude, longitude and the current time, under the provider
     * name "Map".
     */
    public static Location makeLoc(GeoPoint tipPoint) {
        Location l2;
        l2 = new Location("Map");
        l2.setLatitude(tipPoint.getLatitude());
        l2.setLongitude(tipPoint.getLongitude());
        l2.setTime(System.currentTimeMillis());
        return l2;
    }

    /**
     * Logs the position of the button bubble and closes every bubble on the map.
     */
    public void btnClick(View view) {
        Log.d(TAG, "btnClick " + OsmTools.pos2String(infoWindow.position));
        InfoWindow.closeAllInfoWindowsOn(mapView);
    }

    /**
     * Stores the clicked element, point and resource in the static fields.
     */
    public void clickSelectorDialog(Object vectorClicked, GeoPoint geoPoint, int resClicked) {
        OsmMap.pointClicked = geoPoint;
        OsmMap.vectorElementClicked = vectorClicked;
        OsmMap.resourceOpen = resClicked;

        AlertDialog.Builder builder = new AlertDialog.Builder(OsmMap.appContext);

    }


    // ===========================================================
    // methods for displaying GPS data
    // ===========================================================
    private void dispPosition(Location loc) {
        if (loc != null) {
            // GPS and network providers are replaced by their localised labels.
            String posStr = loc.getProvider();
            posStr = posStr.equals(LocationManager.GPS_PROVIDER) ? getString(R.string.Loc_actual_GPS) : posStr;
            posStr = posStr.equals(LocationManager.NETWORK_PROVIDER) ? getString(R.string.Loc_actual_NET) : posStr;
            Bitmap drawArrow;
            // With a bearing and enough speed, the gps icon is drawn into a new bitmap of the same
            // size, turned clockwise by the bearing about its centre, e.g. 90 degrees is a quarter
            // turn.
            if (loc.hasBearing() && loc.getSpeed() > zeroSpeedLimit) {

                Bitmap arrow = BitmapFactory.decodeResource(getResources(), R.drawable.gps);
                drawArrow = Bitmap.createBitmap(arrow.getWidth(), arrow.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(drawArrow);
                canvas.rotate(loc.getBearing(), arrow.getWidth() / 2, arrow.getHeight() / 2);
                canvas.drawBitmap(arrow, 0, 0, null);

            } else
                drawArrow = BitmapFactory.decodeResource(getResources(), R.drawable.gps_no_bearing);

            GeoPoint pos = new GeoPoint(loc.getLatitude(), loc.getLongitude());
            // The marker is created once and reused; alpha goes back to 1 because the GPS button
            // hides it with alpha 0.
            if (gpsPoint == null) {
                gpsPoint = new Marker(mapView);
                gpsPoint.setInfoWindow(infoWindow);
                gpsPoint.setTitle(getString(R.string.Loc_CheckBox));
                gpsPoint.setSnippet("");
                mapView.getOverlays().add(gpsPoint);
            }
            gpsPoint.setIcon(new BitmapDrawable(getResources(), drawArrow));
            gpsPoint.setAlpha(1.0f);
            gpsPoint.setPosition(pos);
            // Every fix shown recentres the map on it.
            mapController.setCenter(pos);
            mapView.invalidate();
        }
    }

    // ====================================================================
    // implementation of LocationListener
    // ====================================================================
    protected void initGps() {
        if (!PermissionChecker.hasGpsPermission(this)) {
            Log.d(TAG, "initGPS, Location Permission denied!");
            return;
        }
        Log.d(TAG, "initGPS, has Permission");

        // Set before the request, so a fix that arrives next is shown at once.
        gpsActive = true;
        if (deviceLocation != null)
            dispPosition(deviceLocation);

        // Fine accuracy is set again because onProviderDisabled may have left it on coarse.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);

        // At most one update per second, with no minimum distance. With every provider switched
        // off there is no best provider and no request.
        try {
            locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true),
                    MIN_GPS_LOCATION_UPDATE_TIME, MIN_GPS_LOCATION_UPDATE_DISTANCE, this);
        } catch (Exception e) {
        }

    }

    @Override
    public void onLocationChanged(Location loc) {
        if (loc != null) {
            // Each fix is kept even while tracking is off, so turning it on can show the latest
            // position at once.
            deviceLocation = loc;
            if (gpsActive) {
                dispPosition(loc);
            }
        }

    }

    @Override
    public void onProviderDisabled(String provider) {
        try {
            // Falls back to coarse accuracy with the slower network interval of 10 s and 50 m;
            // accuracy stays coarse until initGps or onProviderEnabled sets it to fine again.
            criteria.setAccuracy(Criteria.ACCURACY_COARSE);
            locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true),
                    MIN_NET_LOCATION_UPDATE_TIME, MIN_NET_LOCATION_UPDATE_DISTANCE, this);
        } catch (Exception e) {
        }
        Log.d(TAG, "GPS provider disabled " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Goes back to fine accuracy with the one-second interval.
        criteria.setAccuracy(Criteria.ACCURACY_FINE);
        try {
            locationManager.requestLocationUpdates(locationManager.getBestProvider(criteria, true),
                    MIN_GPS_LOCATION_UPDATE_TIME, MIN_GPS_LOCATION_UPDATE_DISTANCE, this);
        } catch (Exception e) {
        }

        Log.d(TAG, "GPS onProviderEnabled " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // Status changes are only logged.
        Log.d(TAG, "GPS onStatusChanged to " + provider + " [" + status + "]");

    }

}
