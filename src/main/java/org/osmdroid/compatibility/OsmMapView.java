/*
 * Wraps the osmdroid MapView in a small camera, marker, polyline and map-type surface, and chooses
 * tile sources from an integer map type. setMapType is the central switch: it toggles the Google
 * or offline flags or stores a new type, then re-picks a Google, Bing or osmdroid tile source. The
 * static Google and Bing factories build those sources. saveMapOptions and loadMapOptions persist
 * the same preference keys, and addMenuMaps builds checkbox menu items whose IDs feed back into
 * setMapType. The useGoogleInOsm, googleLicensePresent and defaultProviderText fields are static,
 * so they are shared by every instance.
 */
package org.osmdroid.compatibility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.widget.TextView;

import com.sylelor.forms.R;

import java.util.Locale;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.tileprovider.tilesource.bing.BingMapTileSource;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ScaleBarOverlay;

import sylelor.utils.GeoUtils;
import sylelor.utils.OsmTools;
import sylelor.utils.SystemUtils;

public class OsmMapView extends MapView {

	// ====== static values
	public static String TAG = "OsmDroid";

	// coordinate format for high precision print
	public static String hpCoordForm = "dms0";

	// coordinate format for low precision print
	public static String lpCoordForm = "dm0";

	public static String defaultProviderText = "OpenStreetMap";

	/**
	 * Fallback map center that loadMapOptions uses when no saved latitude or longitude exists.
	 */
	public static float defaultLat = 40;
	public static float defaultLon = 0;

	// ======= fields

	public int mapType = MAP_TYPE_NORMAL;
	/**
	 * When true, setProviderText blanks the attribution text and addCrosshair adds nothing.
	 */
	public boolean mapPublication = false;

	/**
	 * Needs mContext to be set first, so both constructors assign it before calling this. It
	 * overwrites the static defaultProviderText and googleLicensePresent, so each new view
	 * refreshes them for all views.
	 */
	protected void initMapView() {
		googleLicensePresent = SystemUtils.fileExists(googleLicenseFile);
		defaultProviderText = mContext.getString(R.string.openStreetMap);
		OsmTools.readCacheParams();
	}

	Context mContext;

	public Crosshair mCrosshair;

	public ScaleBarOverlay mScaleBarOverlay;

	// ===== methods
	public OsmMapView(Context context) {
		super(context);
		mContext = context;
		initMapView();
	}

	public OsmMapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		initMapView();
	}

	/**
	 * Only non-default options are applied: a width of 0 or less and a color of 0 keep the
	 * polyline's own defaults. The points list is handed over as is, and the line is appended on
	 * top of the existing overlays.
	 */
	public BmpPolyline addPolyline(PolylineOptions options) {
		BmpPolyline polyline = new BmpPolyline(mContext);
		if (options.mpoints != null)
			polyline.setPoints(options.mpoints);
		if (options.mwidth > 0)
			polyline.setWidth(options.mwidth);
		if (options.mcolor != 0)
			polyline.setColor(options.mcolor);
		polyline.mRepeatPath = options.repeatPath;
		polyline.setGeodesic(options.mgeodesic);

		getOverlays().add(polyline);
		return polyline;
	}
	/**
	 * Null icon, title or position are skipped, so the Marker keeps its own defaults for those.
	 */
	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this);
		if (options.icon != null)
			marker.setIcon(options.icon);
		if (options.title != null)
			marker.setTitle(options.title);
		if (options.mGeoPoint != null)
			marker.setPosition(options.mGeoPoint);
		getOverlays().add(marker);
		return marker;
	}

	public CameraPosition getCameraPosition() {
		CameraPosition cp = new CameraPosition();
		cp.target = new LatLng(this.getMapCenter().getLatitude(),
				this.getMapCenter().getLongitude());
		cp.zoom = this.getZoomLevel();
		// View.getRotation exists only from API 11, so on older devices the bearing keeps its
		// default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			cp.bearing = this.getRotation();
		return cp;
	}

	public void setMapType(int mapType) {

		if (mapType == MENU_USE_GOOGLE) {
			// Toggles the flag, but it can only become true when the license file was found. With
			// no license it stays false whatever its prior value.
			useGoogleInOsm = !useGoogleInOsm && googleLicensePresent;
			Log.d(TAG, "Changed: useGoogleInOsm = " + useGoogleInOsm
					+ ", googleLicensePresent: " + googleLicensePresent);
		} else if (mapType == MENU_OFFLINE_MAP) {
			// The offline menu ID flips the data-connection setting and keeps the current map
			// type.
			this.setUseDataConnection(!this.useDataConnection());
			Log.d(TAG, "Changed: useDataConnection = " + useDataConnection());
		} else
			this.mapType = mapType;

		// Google tiles are used only for types 1 to 4, below MAP_TYPE_MAPNIK. For example, type 3
		// with Google enabled gives the "t" Google source, while type 3 without Google falls to
		// DEFAULT_TILE_SOURCE.
		if (useGoogleInOsm && googleLicensePresent && this.mapType < MAP_TYPE_MAPNIK)
			this.setTileSource(createGoogleTileSource(this.mapType));
		else
			switch (this.mapType) {
			case MAP_TYPE_MAPNIK:
				this.setTileSource(TileSourceFactory.MAPNIK);
				break;
			case MAP_TYPE_CYCLEMAP:
				this.setTileSource(TileSourceFactory.CYCLEMAP);
				break;
			case MAP_TYPE_HIKEBIKE:
				this.setTileSource(TileSourceFactory.HIKEBIKEMAP);
				break;
			case MAP_TYPE_USGS_TOPO:
				this.setTileSource(TileSourceFactory.USGS_TOPO);
				break;
			case MAP_TYPE_MAPQUESTOSM:
				this.setTileSource(TileSourceFactory.MAPQUESTOSM);
				break;
			case MAP_TYPE_TERRAIN:
			case MAP_TYPE_NORMAL:
				this.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
				break;
			case MAP_TYPE_PUBLIC_TRANSPORT:
			    this.setTileSource(TileSourceFactory.PUBLIC_TRANSPORT);
			    break;
			case MAP_TYPE_BING:
			case MAP_TYPE_BING_SAT:
			case MAP_TYPE_BING_HYBRID:
				this.setTileSource(createBingTileSource(this.mapType));
				break;
			// Also reached by MAP_TYPE_SATELLITE and MAP_TYPE_HYBRID when Google is off. Type 2,
			// for instance, gets a Bing source with the aerial imagery set.
			default:
				this.setTileSource(createBingTileSource(this.mapType));
			}

		this.invalidate();
	}

	public void moveCamera(CameraPosition cp) {
		MapController mapController = (MapController) this.getController();
		mapController.setCenter(new GeoPoint(cp.target.latitude,
				cp.target.longitude));
		// The zoom is truncated, so 12.7 becomes level 12, and the bearing in cp is not applied.
		mapController.setZoom((int) cp.zoom);
	}

	/**
	 * Only pans to the target; the zoom level is left unchanged.
	 */
	public void animateCamera(CameraPosition cp) {
		MapController mapController = (MapController) this.getController();
		mapController.animateTo(new GeoPoint(cp.target.latitude,
				cp.target.longitude));
	}

	public String getTileProviderName() {
	    return this.getTileProvider().getTileSource().name();
	}
	
	/**
	 * Text priority runs from the default name, to the tile source name for types 5 and up, to a
	 * plain "Google" or "Bing" when the source name contains it. showZoom is a boxed Boolean, so
	 * passing null throws when it is unboxed.
	 */
	public void setProviderText(TextView tvProvider, Boolean showZoom, boolean showPos) {
		if (mapPublication) {
			tvProvider.setText("");
		} else {
			String txt = defaultProviderText;
			if (mapType >= MAP_TYPE_MAPNIK)
				txt = getTileProviderName();
			if (getTileProviderName().contains("Google"))
				txt = "Google";
			if (getTileProviderName().contains("Bing"))
				txt = "Bing";
			if (showZoom)
				txt += " " + this.getZoomLevel();
			// The position goes on its own line above the provider text.
			if (showPos)
				txt = pos2String(this.getMapCenter()) + "\n" + txt;
			tvProvider.setText(txt);
		}
	}


	
	/**
	 * Above zoom 12 the high-precision format is used. At zoom 13 that is hpCoordForm, and at zoom
	 * 12 it is lpCoordForm.
	 */
	public String pos2String(IGeoPoint gp) {
		return GeoUtils.pos2String(gp.getLatitude(), gp.getLongitude(),
		this.getZoomLevel() > 12 ? OsmMapView.hpCoordForm : OsmMapView.lpCoordForm);
	}

	// ================== Google part
	// =============================================================================

	public static boolean useGoogleInOsm = false;
	/**
	 * Set only by initMapView. It gates Google tiles in setMapType and the Google menu item in
	 * addMenuMaps.
	 */
	public static boolean googleLicensePresent = false;
	public static String googleLicenseFile = Environment
			.getExternalStorageDirectory().getAbsolutePath()
			+ "/osmdroid/GoogleMapsLicense.txt";
	public static boolean usesBing = false;

	/**
	 * The tile URL is the base URL with x, y and zoom query parameters appended. It covers zoom 1
	 * to 20 with 256-pixel PNG tiles.
	 */
	public static final OnlineTileSourceBase GOOGLE_MAPS = new OnlineTileSourceBase("Google Maps", 1, 20, 256, ".png",
			new String[] { "https://mt3.google.com/vt/v=w2.97" }) {
		@Override
		public String getTileURLString(MapTile pTile) {
			return getBaseUrl() + "&x=" + pTile.getX() + "&y="
					+ pTile.getY() + "&z=" + pTile.getZoomLevel();
		}
	};

	/**
	 * Maps the four Google-capable map types to a layer letter. Every other type gets the "m" map
	 * layer.
	 */
	public static OnlineTileSourceBase createGoogleTileSource(int mapType) {

		switch (mapType) {
		case MAP_TYPE_SATELLITE:
			return createGoogleTileSource("s");
		case MAP_TYPE_HYBRID:
			return createGoogleTileSource("y");
		case MAP_TYPE_TERRAIN:
			return createGoogleTileSource("t");
		default:
			return createGoogleTileSource("m");
		}
	}

	public static OnlineTileSourceBase createBingTileSource(int mapType) {

		BingMapTileSource.setBingKey("YOUR_BING_MAPS_KEY");

		BingMapTileSource bt = new BingMapTileSource(Locale.getDefault()
				.getDisplayName());
		String aStyle;
		// True only for map types 1 to 4, not for the MAP_TYPE_BING values.
		usesBing = (mapType <= MAP_TYPE_HYBRID);

		switch (mapType) {
		case MAP_TYPE_HYBRID:
		case MAP_TYPE_BING_HYBRID:
			aStyle = BingMapTileSource.IMAGERYSET_AERIALWITHLABELS;
			break;
		case MAP_TYPE_SATELLITE:
		case MAP_TYPE_BING_SAT:
			aStyle = BingMapTileSource.IMAGERYSET_AERIAL;
			break;
		default:
			aStyle = BingMapTileSource.IMAGERYSET_ROAD;
		}
		bt.setStyle(aStyle);
		return bt;
	}
	
	/**
	 * The name is built from the letter. A letter matching none of the checks leaves the name as
	 * "Google " with a trailing space. Every name contains "Google", which setProviderText relies
	 * on.
	 */
	public static OnlineTileSourceBase createGoogleTileSource(String type) {
		String name = "Google ";
		if ((type.equals("m")) || (type.equals("r")))
			name += "Map";
		if (type.equals("y"))
			name += "hybrid";
		if (type.equals("s"))
			name += "Satellite";
		if ((type.equals("t")) || (type.equals("p")))
			name += "Terrain";
		if (type.equals("h"))
			name += "Road";

		// The tile URL is the base URL, which carries the layer letter, followed by x, y and zoom
		// parameters.
		return new OnlineTileSourceBase(name, 1, 20, 256, ".png",
				new String[] { "https://mt1.google.com/vt/lyrs=" + type }) {
			@Override
			public String getTileURLString(MapTile pTile) {
				return getBaseUrl() + "&x=" + pTile.getX() + "&y="
						+ pTile.getY() + "&z=" + pTile.getZoomLevel();
			}
		};
	}

	// ================== Google part END
	// =============================================================================

	public void saveMapOptions(SharedPreferences.Editor editor) {
		// These keys must match the ones read in loadMapOptions.
		editor.putFloat("latitude", (float) getMapCenter().getLatitude());
		editor.putFloat("longitude", (float) getMapCenter().getLongitude());
		editor.putFloat("zoom", this.getZoomLevel());
		editor.putInt("mapType", mapType);
		editor.putBoolean("useGoogleInOsm", useGoogleInOsm);
		editor.putBoolean("useDataConnection", useDataConnection());

		// commit writes synchronously before returning.
		editor.commit();
	}

	public void loadMapOptions(SharedPreferences settings,
			MapController mapController) {

		// Both flags are restored before setMapType, so the tile source it picks reflects the
		// saved Google and offline choices.
		useGoogleInOsm = settings.getBoolean("useGoogleInOsm", useGoogleInOsm);
		this.setUseDataConnection(settings.getBoolean("useDataConnection",
				this.useDataConnection()));
		this.setMapType(settings.getInt("mapType", mapType));

		mapController.setCenter(new GeoPoint(settings.getFloat("latitude",
				defaultLat), settings.getFloat("longitude", defaultLon)));

		// getFloat throws ClassCastException if "zoom" was stored with another type; zoom level 3
		// is the fallback then.
		try {
			mapController.setZoom((int) settings.getFloat("zoom",
					this.getZoomLevel()));
		} catch (Exception e) {
			mapController.setZoom(3);
		}
		this.invalidate();

	}
	
	public void bottomScaleBar() {

		// Each call adds another scale bar overlay, and the field keeps only the newest one.
		mScaleBarOverlay = new ScaleBarOverlay(this);
		mScaleBarOverlay.setAlignBottom(true);
		mScaleBarOverlay.setMinZoom(1);
		mScaleBarOverlay.setEnableAdjustLength(true);
		getOverlays().add(mScaleBarOverlay);
	}

	/** Add Crosshair on Center with default length **/
	public void addCrosshair() {
		addCrosshair(DEFAULT_CROSSHAIR_LEN);
	}

	/** Add Crosshair on Center **/
	public void addCrosshair(int length) {
		// In publication mode no crosshair is added, and mCrosshair keeps its previous value,
		// which may be null.
		if (!mapPublication) {
			mCrosshair = new Crosshair(this, length);
			getOverlays().add(mCrosshair);
		}
	}

	public static final int DEFAULT_CROSSHAIR_LEN = 50;

	/** Menu Item ID's see addMenuMaps() **/
	public static final int MENU_OFFLINE_MAP = Menu.FIRST + 48;
	/**
	 * Menu.FIRST is 1, so these IDs are 49 and 50 and do not collide with map types 1 to 13.
	 * setMapType tells them apart by value.
	 */
	public static final int MENU_USE_GOOGLE = Menu.FIRST + 49;

	public static final int MAP_TYPE_NORMAL = 1;
	public static final int MAP_TYPE_SATELLITE = 2;
	public static final int MAP_TYPE_TERRAIN = 3;
	public static final int MAP_TYPE_HYBRID = 4;
    public static final int MAP_TYPE_MAPNIK = 5;
	public static final int MAP_TYPE_HIKEBIKE = 6;
	public static final int MAP_TYPE_CYCLEMAP = 7;
	public static final int MAP_TYPE_PUBLIC_TRANSPORT = 8;
	public static final int MAP_TYPE_USGS_TOPO = 9;
	public static final int MAP_TYPE_MAPQUESTOSM = 10;
	public static final int MAP_TYPE_BING = 11;
	public static final int MAP_TYPE_BING_SAT = 12;
	public static final int MAP_TYPE_BING_HYBRID = 13;

	/**
	 * Adds one checkbox item per requested ID, checked for the current state. The IDs are the same
	 * values that setMapType accepts. NORMAL and TERRAIN form one group, and SATELLITE and HYBRID
	 * another.
	 */
	public void addMenuMaps(Menu menu, int... ids) {
		boolean mapsAdded = false;
		boolean satsAdded = false;
		//<!-- ---------- MAP TYPE MENU ----------  -->
		for (int id : ids) {
			switch (id) {
			case MENU_USE_GOOGLE:
				if (googleLicensePresent)
					addMenuItem(menu, id, R.string.useGoogleInOSM, useGoogleInOsm);
				break;
			case MENU_OFFLINE_MAP:
				addMenuItem(menu, id, R.string.offlineMap, !this.useDataConnection());
				break;
			case MAP_TYPE_BING:
				addMenuItem(menu, id, getContext().getString(R.string.MENU_BING) +
						" " + getContext().getString(R.string.MENU_MAP), mapType == id);
				break;
			case MAP_TYPE_BING_SAT:
				addMenuItem(menu, id, getContext().getString(R.string.MENU_BING) +
						" " + getContext().getString(R.string.MENU_SAT), mapType == id);
				break;
			case MAP_TYPE_BING_HYBRID:
				addMenuItem(menu, id, getContext().getString(R.string.MENU_BING) +
						" " + getContext().getString(R.string.MENU_HYB), mapType == id);
				break;
			case MAP_TYPE_MAPNIK:
				addMenuItem(menu, id, R.string.MENU_MAPNIK, mapType == id);
				break;
			case MAP_TYPE_HIKEBIKE:
				addMenuItem(menu, id, R.string.MENU_HIKEBIKE, mapType == id);
				break;
			case MAP_TYPE_CYCLEMAP:
				addMenuItem(menu, id, R.string.MENU_CYCLEMAP, mapType == id);
				break;
			case MAP_TYPE_PUBLIC_TRANSPORT:
				addMenuItem(menu, id, R.string.MENU_PUBLIC_TRANSPORT, mapType == id);
				break;
			case MAP_TYPE_USGS_TOPO:
				addMenuItem(menu, id, R.string.MENU_USGS_TOPO, mapType == id);
				break;
			case MAP_TYPE_MAPQUESTOSM:
				addMenuItem(menu, id, R.string.MENU_MAPQUESTOSM, mapType == id);
				break;
			case MAP_TYPE_NORMAL:
				// Unless Google is active with a license, only the first ID of a group is shown,
				// and it is checked for either type in the group. For example, with ids (NORMAL,
				// TERRAIN) and Google off, a single "Map" item appears, checked when mapType is 1
				// or 3. Because && binds before ||, the second type counts only when Google is
				// off.
				if (!(mapsAdded && (!useGoogleInOsm || !googleLicensePresent))) {
					addMenuItem(menu, id, R.string.MENU_MAP, 
							mapType == MAP_TYPE_NORMAL || 
							mapType == MAP_TYPE_TERRAIN && !useGoogleInOsm);
				}
				mapsAdded = true;
				break;
			case MAP_TYPE_SATELLITE:
				if (!(satsAdded && (!useGoogleInOsm || !googleLicensePresent))) {
					addMenuItem(menu, id, R.string.MENU_SAT, 
							mapType == MAP_TYPE_SATELLITE ||
							mapType == MAP_TYPE_HYBRID && !useGoogleInOsm);
				}
				satsAdded = true;
				break;
			case MAP_TYPE_TERRAIN: 
				if (!(mapsAdded && (!useGoogleInOsm || !googleLicensePresent))) {
					addMenuItem(menu, id, R.string.MENU_TERR,
							mapType == MAP_TYPE_TERRAIN ||
							mapType == MAP_TYPE_NORMAL && !useGoogleInOsm);
				}
				mapsAdded = true;
				break;
			case MAP_TYPE_HYBRID:
				if (!(satsAdded && (!useGoogleInOsm || !googleLicensePresent))) {
					addMenuItem(menu, id, R.string.MENU_HYB, 
							mapType == MAP_TYPE_HYBRID ||
							mapType == MAP_TYPE_SATELLITE && !useGoogleInOsm);
				}
				satsAdded = true;
				break;
			}
		}
	}

	/*
	 * Helper methods for menue maps above
	 */
	public void addMenuItem(Menu menu, int id, int str, boolean check) {
		// This prefix plus the one in the String overload gives resource-based items four leading
		// spaces, while Bing items get two.
		addMenuItem(menu, id, "  " + getContext().getString(str), check);
	}

	public void addMenuItem(Menu menu, int id, String str, boolean check) {
		menu.add(0, id, 0, "  " + str);
		// Assumes the item just added is the last in the menu.
		menu.getItem(menu.size()-1).setIcon(
				check ? android.R.drawable.checkbox_on_background
						: android.R.drawable.checkbox_off_background);
	}

}
