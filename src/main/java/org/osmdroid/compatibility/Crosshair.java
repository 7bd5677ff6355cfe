/*
 * Draws a fixed red cross at the middle of the map view on every non-shadow draw pass. Its
 * position depends only on the view's size, never on map scroll or zoom.
 */
package org.osmdroid.compatibility;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

/**
 * Overlay that draws a cross of the given length (pixels) at the centre of the map view.
 */
public class Crosshair extends Overlay {
	/**
	 * Full length of each arm pair in pixels, set once in the constructor.
	 */
	private final int mLength;
	private final Paint mPaint = new Paint();

	public Crosshair(MapView mapView, int length) {
		super(mapView.getContext());
		mLength = length;
		// The paint is configured once here and reused on every draw, so no paint is allocated per
		// frame.
		mPaint.setColor(Color.RED);
		mPaint.setStrokeWidth(2);
		mPaint.setAntiAlias(true);
	}

	@Override
	protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
		// Returning on the shadow pass means the cross is drawn on the non-shadow pass only.
		if (shadow)
			return;
		// MapView (5.2) hands its overlays a canvas in view coordinates, so the centre is w/2, h/2.
		float x = mapView.getWidth() / 2f;
		float y = mapView.getHeight() / 2f;
		// Half the length goes on each side of the centre: a length of 40 on a 640x480 view gives
		// a horizontal line from x 300 to 340 at y 240.
		float half = mLength / 2f;
		canvas.drawLine(x - half, y, x + half, y, mPaint);
		canvas.drawLine(x, y - half, x, y + half, mPaint);
	}
}
