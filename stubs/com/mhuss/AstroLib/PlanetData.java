// Stand-in for the AstroLib library, written from its callers; the astronomy is handed to jsofa.
package com.mhuss.AstroLib;

import org.jastronomy.jsofa.JSOFA;

/**
 * Place of the Sun (0, and 3 as seen from the Earth), the planets (1, 2, 4-9) and the Moon (10):
 * geocentric ecliptic of date, then equatorial, hour angle and horizon (x south, y east, z up).
 */
public class PlanetData {
    private static final double LIGHT_AU_PER_DAY = 173.1446326846569;
    private static final double EARTH_RADIUS_AU = 6378.137 / 149597870.7;

    protected int m_planet;
    protected double m_jd;
    protected double m_centuries; // holds AstroOps.toMillenia(m_jd)
    protected boolean m_initComplete;
    protected LocationElements m_polarLEs; // heliocentric body
    protected LocationElements g_polarLEs; // heliocentric Earth, or observer when topocentric
    protected LocationElements m_eclipticLEs;
    protected LocationElements m_equatorialLEs;
    protected LocationElements m_altAzLEs;
    protected double m_rightAscension;
    protected double m_declination;
    protected double m_hourAngle;

    public PlanetData() {
    }

    public PlanetData(int planet, double jd, ObsInfo obsInfo) {
        calc(planet, jd, 0, obsInfo, false, false, false);
    }

    /**
     * jd is TT and jd - dT is UT. isPlanetoid: topocentric; doAberration: light-time;
     * isCometensis: nutation and annual aberration.
     */
    public void calc(int planet, double jd, double dT, ObsInfo obsInfo, boolean isPlanetoid,
                     boolean doAberration, boolean isCometensis) {
        m_initComplete = false;
        m_planet = planet;
        m_jd = jd;
        m_centuries = AstroOps.toMillenia(jd);
        double lst = AstroOps.greenwichSiderealTime(jd - dT) + obsInfo.getLongitudeRad();
        double ecl = AstroOps.meanObliquity(m_centuries);

        double[][] earth = Vsop.earth(jd);
        g_polarLEs = new LocationElements(earth[0]);
        double[] geo = new double[3];
        double tau = 0;
        // with light-time the body is taken at jd - tau, the Earth stays at jd
        for (int pass = doAberration ? 1 : 2; pass <= 2; pass++) {
            double[] body = heliocentric(planet, jd - tau, earth[0]);
            for (int k = 0; k < 3; k++)
                geo[k] = body[k] - earth[0][k];
            m_polarLEs = new LocationElements(body);
            tau = norm(geo) / LIGHT_AU_PER_DAY;
        }

        if (isPlanetoid) { // the Sun's distance, too, is then the observer's
            double[] observer = earth[0].clone();
            for (int k = 0; k < 3; k++)
                observer[k] += geo[k];
            TopocReductionEcl(geo, lst, obsInfo.getLatitudeRad(), ecl);
            for (int k = 0; k < 3; k++)
                observer[k] -= geo[k];
            g_polarLEs = new LocationElements(observer);
        }
        if (isCometensis) {
            double r = norm(geo);
            for (int k = 0; k < 3; k++)
                geo[k] += r * earth[1][k] / LIGHT_AU_PER_DAY;
            Nutation nutation = new Nutation(m_centuries);
            ecl += Math.toRadians(nutation.getDEpsilon() / 3600);
            MathOps.rotateVector(geo, Math.toRadians(nutation.getDPhi() / 3600), 2);
        }
        m_eclipticLEs = new LocationElements(geo);

        MathOps.rotateVector(geo, ecl, 0);
        m_equatorialLEs = new LocationElements(geo);
        m_rightAscension = m_equatorialLEs.getLongitude();
        m_declination = m_equatorialLEs.getLatitude();

        MathOps.rotateVector(geo, -lst, 2);
        m_hourAngle = Math.atan2(-geo[1], geo[0]);

        MathOps.rotateVector(geo, obsInfo.getLatitudeRad() - Math.PI / 2, 1);
        m_altAzLEs = new LocationElements(geo);
        m_initComplete = true;
    }

    /** Heliocentric longitude (0..2pi) of planets 1-9, but the geocentric Sun's for 3. */
    public double calcLon(int planet, double jd, ObsInfo obsInfo) {
        m_planet = planet;
        m_jd = jd;
        m_centuries = AstroOps.toMillenia(jd);
        m_polarLEs = new LocationElements(Vsop.helio(planet, jd));
        return JSOFA.jauAnp(m_polarLEs.getLongitude() + (3 == planet ? Math.PI : 0));
    }

    /** Moves a geocentric ecliptic vector (AU) to the observer, on a spherical Earth. */
    protected void TopocReductionEcl(double[] xyz, double lst, double lat, double ecl) {
        double[] rho = new double[3];
        MathOps.polarToCartesian(rho, lst, lat, EARTH_RADIUS_AU);
        MathOps.rotateVector(rho, -ecl, 0);
        for (int k = 0; k < 3; k++)
            xyz[k] -= rho[k];
    }

    private static double[] heliocentric(int planet, double jd, double[] earth) {
        if (0 == planet || 3 == planet)
            return new double[3];
        if (10 != planet)
            return Vsop.helio(planet, jd);
        double[] moon = Vsop.toDate(jd, JSOFA.jauMoon98(jd, 0)[0]);
        for (int k = 0; k < 3; k++)
            moon[k] += earth[k];
        return moon;
    }

    private static double norm(double[] v) {
        return Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
    }

    private void checkInit() throws NoInitException {
        if (!m_initComplete)
            throw new NoInitException();
    }

    public double getAltAzLat() throws NoInitException {
        checkInit();
        return m_altAzLEs.getLatitude();
    }

    /** Westward from south, negated: the azimuth from north is pi minus this. */
    public double getAltAzLon() throws NoInitException {
        checkInit();
        return m_altAzLEs.getLongitude();
    }

    public double hourAngle() throws NoInitException {
        checkInit();
        return m_hourAngle;
    }

    public double getRightAscension() throws NoInitException {
        checkInit();
        return m_rightAscension;
    }

    public double getDeclination() throws NoInitException {
        checkInit();
        return m_declination;
    }

    public double getEclipticLon() throws NoInitException {
        checkInit();
        return m_eclipticLEs.getLongitude();
    }

    public double getEclipticLat() throws NoInitException {
        checkInit();
        return m_eclipticLEs.getLatitude();
    }

    public double getEclipticRadius() throws NoInitException {
        checkInit();
        return m_eclipticLEs.getRadius();
    }

    public double getPolarLon() throws NoInitException {
        checkInit();
        return m_polarLEs.getLongitude();
    }

    public double getPolarRadius() throws NoInitException {
        checkInit();
        return m_polarLEs.getRadius();
    }

    public double getSolarLon() throws NoInitException {
        checkInit();
        return g_polarLEs.getLongitude() + Math.PI;
    }

    public double getSolarLat() throws NoInitException {
        checkInit();
        return -g_polarLEs.getLatitude();
    }

    public double getSolarRadius() throws NoInitException {
        checkInit();
        return g_polarLEs.getRadius();
    }
}
