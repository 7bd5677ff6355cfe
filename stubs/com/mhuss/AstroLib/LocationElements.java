// Stand-in for the AstroLib library, written from its callers; the astronomy is handed to jsofa.
package com.mhuss.AstroLib;

/** A position held as longitude, latitude (radians) and radius (AU). */
public class LocationElements {
    private final double[] m_lbr = new double[3];

    public LocationElements() {
    }

    /** Copies the cartesian vector. */
    public LocationElements(double[] xyz) {
        MathOps.cartesianToPolar(xyz, m_lbr);
    }

    public void setLongitude(double lon) {
        m_lbr[0] = lon;
    }

    public void setLatitude(double lat) {
        m_lbr[1] = lat;
    }

    public void setRadius(double r) {
        m_lbr[2] = r;
    }

    public double getLongitude() {
        return m_lbr[0];
    }

    public double getLatitude() {
        return m_lbr[1];
    }

    public double getRadius() {
        return m_lbr[2];
    }

    double[] toXyz() {
        double[] xyz = new double[3];
        MathOps.polarToCartesian(xyz, m_lbr);
        return xyz;
    }

    public double getX() {
        return toXyz()[0];
    }

    public double getY() {
        return toXyz()[1];
    }

    public double getZ() {
        return toXyz()[2];
    }
}
