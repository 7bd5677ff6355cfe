/*
 * Adds no behaviour to osmdroid's Marker beyond passing the map view to its constructor.
 */
package org.osmdroid.compatibility;

import org.osmdroid.views.MapView;

/**
 * Marker made on a long press; it carries the chosen position and title.
 */
public class Marker extends org.osmdroid.views.overlay.Marker {

	public Marker(MapView mapView) {
		super(mapView);
	}
}
