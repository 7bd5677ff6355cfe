/*
 * Holds the coordinates twice, once in GeoPoint and once in public final fields, both copied at
 * construction.
 */
package org.osmdroid.compatibility;

import org.osmdroid.util.GeoPoint;

/**
 * Google-style point: a GeoPoint that also gives its coordinates (degrees) in the fields latitude
 * and longitude.
 */
public class LatLng extends GeoPoint {
	/**
	 * These are final and set only in the constructor, so a later change made through GeoPoint's
	 * setters is not reflected here.
	 */
	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		super(latitude, longitude);
		this.latitude = latitude;
		this.longitude = longitude;
	}
}
