/*
 * Holds a longitude/latitude pair, set directly, from an array, or zero.
 */
package sylelor.utils;

public class AnglePair {
	public double lon;
	public double lat;
	
	public AnglePair(double ax, double ay) {
		lon = ax;
		lat = ay;
	}

	/**
	 * Needs at least two entries; later ones are ignored.
	 */
	public AnglePair(double[] vals) {
		lon = vals[0];
		lat = vals[1];
	}
	public  AnglePair() {
		lon = 0.0;
		lat = 0.0;
	}
}
