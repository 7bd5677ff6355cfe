/*
 * Draws a 24-hour chart that runs from noon through midnight to noon, using sun and body elevation
 * samples that the caller assigns to the public fields. When elevSun is set, the background is
 * tinted by interpolated sun elevation and the sun curve is drawn. A red line marks timeMark, and
 * hour ticks and labels sit on a black horizon line. An elevBody curve is drawn if present. The
 * lower half is then darkened with a translucent overlay. The view always measures to the size
 * given in its constructor.
 */
package com.welvonix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.View;

/**
 * Draws a day chart of sun and body elevation with hour marks
 * 
 */
public class VisibilityView extends View {

	public static final String TAG = "WelvoNix";

	public static final int POINTS_X = 50; // number of x points of sunelevation
											// curve

	public float textSize = 16.0f;

	/**
	 * Each array needs at least POINTS_X values spread evenly over the day. An elevation of 1 maps
	 * to the top edge, 0 to the middle line and -1 to the bottom edge.
	 */
	public double[] elevSun = null;
	public double[] elevBody = null;
	/**
	 * This is a day fraction relative to the central midnight. Its x position is width * (timeMark
	 * + 0.5), so 0 lands at the centre "0" label and ±0.5 at the edges.
	 */
	public double timeMark;
	int height, width;
	private Paint paint;

	public VisibilityView(Context context, int width, int height) {
		super(context);
		this.width = width;
		this.height = height;
		setMinimumWidth(width);
		paint = new Paint();
		Log.d(TAG, "VisibilityView.Constructor, Width: " + width + ", Height: "
				+ height);
		this.setContentDescription(getContext().getString(R.string.VisibilityView));

	}

	@Override
	protected void onDraw(Canvas canvas) {

		super.onDraw(canvas);
		int colWhi = Color.argb(255, 255, 255, 255);
		int colBla = Color.argb(255, 0, 0, 0);
		int colYel = Color.argb(255, 160, 160, 0);
		int col;

		// if night vision on then draw with red allways
		if (WelvoNix.nightVision) {
			// In night vision the base colours keep only the red channel. Because later colours
			// are ANDed with colWhi, every tint then loses green and blue too.
			colWhi = Color.argb(255, 255, 0, 0);
			colBla = Color.argb(255, 0, 0, 0);
			colYel = Color.argb(255, 160, 0, 0);
		}
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setColor(colBla); // background
		canvas.drawRect(0, 0, width, height, paint);
		if (elevSun != null) { // don't draw sunbackground if QuickView

			// Draw background interpolated from sun altitude
			for (int i = 0; i < POINTS_X - 1; i++) {
				for (int ii = 0; ii < 10; ii++) {
					// Each gap between samples i and i+1 is cut into 10 strips. ele and elo are
					// the interpolated values at a strip's two edges, and their average is its
					// midpoint. For example, with ii=0 the result is 0.95*elevSun[i] +
					// 0.05*elevSun[i+1].
					double ele = ((10 - ii) * elevSun[i] + ii * elevSun[i + 1])
							/ 10;
					double elo = ((10 - ii - 1) * elevSun[i] + (ii + 1)
							* elevSun[i + 1]) / 10;
					ele = (ele + elo) / 2;

					// The tint is chosen by comparing the midpoint elevation against thresholds of
					// ±4/60, ±8/60 and -12/60 on the chart scale. ANDing with colWhi lets night
					// vision reduce, for example, (150,150,255) to (150,0,0).
					col = colWhi & Color.argb(255, 0, 0, 32); // below -12 deg
					if (ele > 4.0 / 60)
						col = colWhi & Color.argb(255, 150, 150, 255);
					else if (ele > 0)
						col = colWhi & Color.argb(255, 200, 150, 90);
					else if (ele > -4.0 / 60)
						col = colWhi & Color.argb(255, 100, 100, 255);
					else if (ele > -8.0 / 60)
						col = colWhi & Color.argb(255, 40, 40, 180);
					else if (ele > -12.0 / 60)
						col = colWhi & Color.argb(255, 30, 0, 128);

					paint.setColor(col);
					// The 49 gaps times 10 strips give 490 strips, so strip k spans width*k/490 to
					// width*(k+1)/490 and together they cover the full width.
					canvas.drawRect(width * (ii + 10 * i) / (10 * POINTS_X - 10),
							0,
							width * (ii + 10 * i + 1) / (10 * POINTS_X - 10),
							height, paint);
				} // end for ii
			} // end for i

			// DRAW THE SUN CURVE
			paint.setColor(colYel);
			paint.setStrokeWidth(3);
			float elevSunLines[] = new float[POINTS_X * 4];
			for (int i = 0; i < POINTS_X - 1; i++) {
				elevSunLines[i * 4 + 0] = i * width / (POINTS_X - 1);
				// y = height * (1 - e) / 2. With a height of 100, e = 0.5 gives y = 25 and e = -1
				// gives y = 100.
				elevSunLines[i * 4 + 1] = (float) (height * (1 - elevSun[i]) / 2);
				elevSunLines[i * 4 + 2] = (float) ((i + 1.0) * width / (POINTS_X - 1));
				elevSunLines[i * 4 + 3] = (float) (height * (1 - elevSun[i + 1]) / 2);
			}
			canvas.drawLines(elevSunLines, paint);
		}

		// DRAW THE TIME
		paint.setStrokeWidth(1);
		paint.setColor(Color.RED);
		canvas.drawLine((float) (width * (timeMark + 0.5)), 0,
				(float) (width * (timeMark + 0.5)), height, paint);

		// Draw horizontal black line
		paint.setColor(Color.BLACK);
		canvas.drawLine(0, height / 2, width, height / 2, paint);

		paint.setTextSize(textSize);
		paint.setTextAlign(Paint.Align.LEFT);
		// This loop covers 25 hour marks, from the left edge to the right edge. Labels every 6
		// hours read (12 + i) % 24, giving 12, 18, 0, 6, 12.
		for (int i = 0; i <= 24; i++) {
			// draw tick marks every hour and every 3 hours
			// draw text every 6 hours

			// get sun altitude
			if (elevSun != null && elevSun[i * (POINTS_X - 1) / 24] > 0)
				paint.setColor(Color.BLACK);
			else
				paint.setColor(colWhi);

			// The first label is left-aligned, the last right-aligned and the rest centred, so the
			// edge labels stay inside the view.
			if (i == 24)
				paint.setTextAlign(Paint.Align.RIGHT);
			int tickHeight = height / 10;
			if (i % 3 == 0)
				tickHeight = height / 5;
			canvas.drawLine((float) (width * i / 24.0), height / 2
					- tickHeight / 2, (float) (width * i / 24.0), height / 2
					+ tickHeight / 2, paint);
			if (i % 6 == 0)
				canvas.drawText(
						String.format(WelvoNix.currentLocale, "%1d", (12 + i) % 24),
						width * i / 24, (int) (0.8 * height), paint);
			paint.setTextAlign(Paint.Align.CENTER);
		}
		if (elevBody != null) {
			paint.setColor(colWhi);
			paint.setStrokeWidth(2);
			float elevBodyLines[] = new float[POINTS_X * 4];
			for (int i = 0; i < POINTS_X - 1; i++) {
				elevBodyLines[i * 4 + 0] = i * width / (POINTS_X - 1);
				elevBodyLines[i * 4 + 1] = (float) (height * (1 - elevBody[i]) / 2);
				elevBodyLines[i * 4 + 2] = (float) ((i + 1.0) * width / (POINTS_X - 1));
				elevBodyLines[i * 4 + 3] = (float) (height * (1 - elevBody[i + 1]) / 2);
			}
			canvas.drawLines(elevBodyLines, paint);
		}
		// Half-transparent black over the lower half darkens everything below the horizon line,
		// including both curves.
		paint.setColor(Color.argb(128, 0, 0, 0));
		canvas.drawRect(0, (int) (0.5 * height), width, height, paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The measure specs are ignored, and the view always asks for the constructor's width and
		// height.
		this.setMeasuredDimension(width, height);
	}
}
