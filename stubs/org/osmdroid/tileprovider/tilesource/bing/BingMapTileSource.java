/*
 * Stand-in for osmdroid-third-party's BingMapTileSource (Bing Maps tiles), which is not served here.
 * It makes no imagery-metadata call: each tile's URL is a base URL, the style's letter (r road,
 * a aerial, h aerial with labels) and the tile's quadkey. The base URL comes from the system
 * property "welvonix.bing.url" (default: Bing's public tile server), read when a source is made.
 */
package org.osmdroid.tileprovider.tilesource.bing;

import org.osmdroid.tileprovider.MapTile;
import org.osmdroid.tileprovider.tilesource.QuadTreeTileSource;

public class BingMapTileSource extends QuadTreeTileSource {
	public static final String IMAGERYSET_ROAD = "Road";
	public static final String IMAGERYSET_AERIAL = "Aerial";
	public static final String IMAGERYSET_AERIALWITHLABELS = "AerialWithLabels";

	private String mStyle = IMAGERYSET_ROAD;

	/** The key only serves Bing's metadata call, which this stand-in does not make. */
	public static void setBingKey(String key) {
	}

	/** The tiles here carry no language, so the locale is not used. */
	public BingMapTileSource(String locale) {
		super("BingMaps", 1, 19, 256, ".jpeg", new String[] {
				System.getProperty("welvonix.bing.url", "http://ecn.t0.tiles.virtualearth.net/tiles/") });
	}

	public void setStyle(String style) {
		mStyle = style;
	}

	/** Each style keeps its own tile cache folder. */
	@Override
	public String pathBase() {
		return mName + mStyle;
	}

	@Override
	public String getTileURLString(MapTile tile) {
		String letter = IMAGERYSET_AERIAL.equals(mStyle) ? "a"
				: IMAGERYSET_AERIALWITHLABELS.equals(mStyle) ? "h" : "r";
		// Tiles are addressed here even when no Bing key was set, whereas the osmdroid class needs
		// a key to fetch the metadata that its tile URLs come from.
		return getBaseUrl() + letter + quadTree(tile) + mImageFilenameEnding;
	}
}
