/*
 * Package-private fields and no setters, so only code in this package can fill the options.
 */
package org.osmdroid.compatibility;

import android.graphics.drawable.Drawable;

import org.osmdroid.util.GeoPoint;

/**
 * Options read by OsmMapView.addMarker; null keeps the Marker's default.
 */
public class MarkerOptions {
	Drawable icon;
	String title;
	GeoPoint mGeoPoint;
}
