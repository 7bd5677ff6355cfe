/*
 * Fluent builder whose setters store values for OsmMapView.addPolyline and return this for
 * chaining. Geodesic drawing is on by default, path repetition is off, and zero width or color
 * mean the polyline's defaults are kept.
 */
package org.osmdroid.compatibility;

import java.util.List;

import org.osmdroid.util.GeoPoint;

public class PolylineOptions {
	LatLng mpoint;
	List<GeoPoint> mpoints;

	float mwidth;
	int mcolor;
	boolean mgeodesic = true;
	boolean repeatPath = false;

	public PolylineOptions add(LatLng point) {
		mpoint = point;
		return this;
	}

	/**
	 * Keeps the caller's list itself, not a copy.
	 */
	public PolylineOptions addAll(List<GeoPoint> points) {
		mpoints = points;
		return this;
	}

	public PolylineOptions color(int color) {
		mcolor = color;
		return this;
	}

	public PolylineOptions geodesic(boolean geodesic) {
		mgeodesic = geodesic;
		return this;
	}

	public PolylineOptions repeatPath() {
		repeatPath = true;
		return this;
	}

	public PolylineOptions width(float width) {
		mwidth = width;
		return this;
	}

}
