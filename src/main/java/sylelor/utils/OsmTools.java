/*
 * Bridges osmdroid and Android types for a map screen: it loads and saves osmdroid's tile cache
 * limits through a small text file at CACHECONFIG, converts between GeoPoint/IGeoPoint and
 * Location, formats positions and draws round dot markers. Cache sizes live in the static
 * OpenStreetMapTileProviderConstants, so readCacheParams, setMaxCache and writeCacheParams share
 * that global state, always in megabytes.
 */
package sylelor.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.util.Log;

import java.util.ArrayList;

import org.osmdroid.api.IGeoPoint;
import org.osmdroid.tileprovider.constants.OpenStreetMapTileProviderConstants;
import org.osmdroid.util.GeoPoint;

public class OsmTools {

    public static String TAG = "OsmDroid";

    public static final int ORANGE = Color.rgb(255, 160, 0);

    public static final String CACHECONFIG = OpenStreetMapTileProviderConstants.getBasePath() + "/CacheConfig.txt";

    /**
     * Returns false, changing nothing, when the file is missing or SystemUtils.readText fails;
     * otherwise applies sizes from the file and returns true even if no row matched, in which case
     * the current sizes are reapplied.
     */
    public static boolean readCacheParams() {
        ArrayList<String> rows = new ArrayList<String>();
        long maxCache = 0;
        long trimCache = 0;
        boolean ok = false;

        if (SystemUtils.fileExists(CACHECONFIG)) {
            ok = SystemUtils.readText(rows, CACHECONFIG);
        }

        if (ok) {
            // Defaults are the current osmdroid limits converted from bytes to megabytes, so a key
            // absent from the file keeps its present value.
            maxCache = OpenStreetMapTileProviderConstants.TILE_MAX_CACHE_SIZE_BYTES / (1024 * 1024);
            trimCache = OpenStreetMapTileProviderConstants.TILE_TRIM_CACHE_SIZE_BYTES / (1024 * 1024);

            // Each row is matched by substring, and a later matching row overrides an earlier one;
            // the value is what AstroUtils.firstVal returns for the row, truncated to long.
            for (int i = 0; i < rows.size(); i++) {
                if (rows.get(i).contains("TILE_MAX_CACHE_SIZE_BYTES")) {
                    maxCache = (long) AstroUtils.firstVal(rows.get(i));
                }
                if (rows.get(i).contains("TILE_TRIM_CACHE_SIZE_BYTES")) {
                    trimCache = (long) AstroUtils.firstVal(rows.get(i));
                }
            }

            if (maxCache <= 0) {
                maxCache = OpenStreetMapTileProviderConstants.TILE_MAX_CACHE_SIZE_BYTES / (1024 * 1024);
            }
            if (trimCache <= 0) {
                trimCache = OpenStreetMapTileProviderConstants.TILE_TRIM_CACHE_SIZE_BYTES / (1024 * 1024);
            }
            // Trim must not exceed max; e.g. max 200 and trim 300 give trim 180, truncated from
            // 200 * 0.9.
            if (trimCache > maxCache) {
                trimCache = (long) (maxCache * 0.9);
            }
            OpenStreetMapTileProviderConstants.setCacheSizes(maxCache, trimCache);
            Log.d(TAG, "Set Cache to max " + maxCache + "MB, trim at: " + trimCache + "MB");
        }
        return ok;
    }

    /**
     * Writes the current limits in megabytes, one 'KEY = value' line each, matching the substrings
     * readCacheParams looks for; returns the SystemUtils.saveString result.
     */
    public static boolean writeCacheParams() {
        String txt = "TILE_MAX_CACHE_SIZE_BYTES = " + (OpenStreetMapTileProviderConstants.TILE_MAX_CACHE_SIZE_BYTES / (1024 * 1024)) +
                "\nTILE_TRIM_CACHE_SIZE_BYTES = " + (OpenStreetMapTileProviderConstants.TILE_TRIM_CACHE_SIZE_BYTES / (1024 * 1024));
        boolean ok = SystemUtils.saveString(txt, CACHECONFIG);
        Log.d(TAG, "setCacheParams Result: " + ok + "\n" + txt);
        return ok;
    }

    public static void setMaxCache(long maxMB) {
        // Trim is 0.9% of max truncated to a whole number, then times 100: maxMB 500 gives 4.5,
        // then 4, then 400; any maxMB below 112 gives 0.
        long trimMb = (long) (maxMB * 0.009) * 100;
        OpenStreetMapTileProviderConstants.setCacheSizes(maxMB, trimMb);
        // Persists the new limits so readCacheParams restores them later; the write result is not
        // passed back.
        writeCacheParams();
    }

    public static long getMaxCache() {
        return OpenStreetMapTileProviderConstants.TILE_MAX_CACHE_SIZE_BYTES / (1024 * 1024);
    }

    public static Location makeLoc(GeoPoint geoPoint) {
        Location location = new Location("Map");
        location.setLatitude(geoPoint.getLatitude());
        location.setLongitude(geoPoint.getLongitude());
        // Stamped with the current time, unlike pos2Location, which leaves the time unset.
        location.setTime(System.currentTimeMillis());
        return location;
    }

    public static GeoPoint makeMapPos(Location location) {
        return new GeoPoint(location.getLatitude(), location.getLongitude());
    }

    public static Bitmap dotBitmap(Context context, int size, int color) {
        Bitmap pic = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(pic);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        // Circle centred in the square with radius half the side, so it touches all four edges.
        canvas.drawCircle(size / 2.0f, size / 2.0f, size / 2.0f, paint);
        return pic;
    }

    public static Drawable dotIcon(Context context, int size, int color) {
        return new BitmapDrawable(context.getResources(), dotBitmap(context, size, color));
    }

    public static String pos2String(GeoPoint geo, String format) {
        return GeoUtils.pos2String(geo.getLatitude(), geo.getLongitude(), format);
    }

    public static String pos2String(GeoPoint geo) {
        return pos2String(geo, "d5");
    }

    public static String pos2String(IGeoPoint geo) {
        return GeoUtils.pos2String(geo.getLatitude(), geo.getLongitude(), "d5");
    }

    public static Location pos2Location(IGeoPoint geo) {
        Location loc = new Location("OSM");
        loc.setLongitude(geo.getLongitude());
        loc.setLatitude(geo.getLatitude());
        return loc;
    }


}
