// Stand-in for the AstroLib library, written from its callers; the astronomy is handed to jsofa.
package com.mhuss.AstroLib;

/** Geographic longitude, given in degrees (east positive). */
public class Longitude {
    final double rad;

    public Longitude(double deg) {
        rad = Math.toRadians(deg);
    }
}
