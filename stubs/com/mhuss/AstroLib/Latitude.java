// Stand-in for the AstroLib library, written from its callers; the astronomy is handed to jsofa.
package com.mhuss.AstroLib;

/** Geographic latitude, given in degrees (north positive). */
public class Latitude {
    final double rad;

    public Latitude(double deg) {
        rad = Math.toRadians(deg);
    }
}
