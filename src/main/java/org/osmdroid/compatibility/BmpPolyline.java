/*
 * Subclasses osmdroid's Polyline so that switching geodesic mode also lays out again the points
 * that were already set.
 */
package org.osmdroid.compatibility;

import android.content.Context;

import org.osmdroid.views.overlay.Polyline;

/**
 * Coloured polyline on osmdroid's Polyline: a great-circle line when geodesic is set, drawn again
 * on the wrapped world copies when mRepeatPath is set.
 */
public class BmpPolyline extends Polyline {

	public BmpPolyline(Context context) {
		super(context);
	}

	/**
	 * Polyline applies geodesic only while setting points, so the points already set are laid out
	 * again.
	 */
	@Override
	public void setGeodesic(boolean geodesic) {
		super.setGeodesic(geodesic);
		// The flag is set first, so that setPoints lays the points out with the new mode.
		setPoints(getPoints());
	}
}
