// Stand-in for the AstroLib library, written from its callers; the astronomy is handed to jsofa.
package com.mhuss.AstroLib;

/** Observer's place; the default observer stands at latitude and longitude 0. */
public class ObsInfo {
    private final double m_lat;
    private final double m_lon;

    public ObsInfo() {
        this(new Latitude(0), new Longitude(0), 0);
    }

    /**
     * tzHours is ignored in this stub, unlike AstroLib, whose ObsInfo stores the time zone.
     */
    public ObsInfo(Latitude lat, Longitude lon, int tzHours) {
        m_lat = lat.rad;
        m_lon = lon.rad;
    }

    public double getLatitudeRad() {
        return m_lat;
    }

    /** East positive. */
    public double getLongitudeRad() {
        return m_lon;
    }
}
