/*
 * Plain mutable holder with no logic: callers fill and read the public fields directly.
 */
package org.osmdroid.compatibility;

/**
 * Google-style camera: centre, zoom level and bearing (degrees) of a map view.
 */
public class CameraPosition {
	public LatLng target;
	public float zoom;
	public float bearing;
}
