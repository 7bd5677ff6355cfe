package sylelor.utils;

import android.util.Log;

import com.mhuss.AstroLib.MathOps;
import com.mhuss.AstroLib.NoInitException;
import com.mhuss.AstroLib.PlanetData;

/**
 * Physical ephemeris of the Sun, the Moon and the planets.
 */
public class PhysEph {
    /**
     * Row index of Jupiter System II in CentralMer's table. Changing it moves Jupiter's out[3]
     * onto another row.
     */
    public static int JUPITER_SYS_II   = 11;

    /**
     * ****************************************************************************
     * Calculate the phase angle from the cosine rule
     *
     * @param side1 side A of triangle
     * @param side2 side B of triangle
     * @param side3 side C of triangle (opposite phase angle)
     * @param sign  a negative value gives a negative phase angle
     * @return The phase angle is reported as an angle
     */
    public static double PhaseAngle(double side1, double side2, double side3, double sign)
    {
        // Law of cosines: the angle between side1 and side2, opposite side3, in [0, π]. Sides 3,
        // 4, 5 give acos(0) = π/2. A ratio pushed past ±1 by rounding yields NaN.
        double phaseAngle = Math.acos((side1 * side1 + side2 * side2 - side3 * side3) / (2.0 * side1 * side2));
        return (sign < 0.0) ? -phaseAngle : phaseAngle;
    }

    /**
     * ****************************************************************************
     * Calculate the phase angle of a planet
     *
     * @param planetData planet ephemeris data
     * @return The phase angle is reported as an angle
     * @throws NoInitException if PlanetData is not initialized
     */
    public static double PhaseAngle(PlanetData planetData) throws NoInitException
    {
        double side1 = planetData.getEclipticRadius();
        double side2 = planetData.getPolarRadius();
        double side3 = planetData.getSolarRadius();

        // Same cosine rule, with the angle opposite getSolarRadius.
        double phaseAngle = Math.acos((AstroUtils.sqr(side1) + AstroUtils.sqr(side2) - AstroUtils.sqr(side3)) / (2 * side1 * side2));
        double diff = planetData.getEclipticLon() - planetData.getSolarLon();
        // Negative when the ecliptic longitude lies 180 to 360 degrees past the solar longitude.
        return Math.sin(diff) < 0.0 ? -phaseAngle : phaseAngle;
    }


    /**
     * ****************************************************************************
     * Calculate the percent illumination given phase angle
     *
     * @param phaseAngle in radians.
     * @return percent illuminated
     */
    public static double PercentIllum(Double phaseAngle)
    {
        // Linear in the angle: 0 gives 100, π/2 gives 50 and π gives 0. The sign of the angle is
        // ignored.
        return (100.0 - Math.abs(phaseAngle.doubleValue() * 100.0 / Math.PI));
    }

    /***
     * Angular diameter of a body
     *      planetNr        body number (Sun=0, Mercury=1, ..., Pluto=9, Moon=10)
     *      distanceAu      distance in AU
     */
    public static double DiameterSec(int planetNr, double distanceAu)
    {
        // equatorial radii in km
        double[] equatorialRadii = { 695500, 2439.0, 6052.0, 6367.4446499999995, 3397.2, 71398.0, 60000, 25400.0, 24300, 1195.0, 1735 };
        // A planetNr outside 0..10 throws ArrayIndexOutOfBoundsException.
        return DiameterSec(equatorialRadii[planetNr],distanceAu);
    }

    /***
     * Angular diameter of a body
     *      radius          equatorial radius in km
     *      distance        distance in AU
     *
     * @return         double diameter in arcsec
     */
    public static double DiameterSec(double radius, double distance)
    {
        // Inversely proportional to distance, so doubling the distance halves the result.
        return (radius * 0.00275759 / distance);
    }

    /** ****************************************************************************
     * Computes the apparent magnitude of the Sun, the Moon and the planets
     *
     * @param planetNr  body number to compute, Sun=0, Mercury=1, Venus=2, etc., Moon=10
     * @param jd        Julian day (used for Saturn's rings)
     * @param planetData planet ephemeris data
     * @return       magnitude of planet
     * @throws NoInitException if PlanetData is not initialized
     */
    public static double Magnitude(int planetNr, double jd, PlanetData planetData) throws NoInitException
    {
        double r = planetData.getEclipticRadius();
        double magnitude = 0.0;

        double fi = 0.0;
        // The Sun (0) and planetNr 3 keep fi at 0, so PhaseAngle is never evaluated for them.
        if (planetNr != 0 && planetNr != 3)
            fi = AstroUtils.RadDeg(Math.abs(PhaseAngle(planetData))); // phase angle in degrees

        // For the Moon rsun equals r, but its formula below uses log10(r) alone.
        double rsun = (planetNr==10) ? r : planetData.getPolarRadius();

        // At most one branch below matches. planetNr 3, or any value outside 0..10, returns 0.0.
        if (planetNr == 1)                                                // Mercury
            magnitude = -0.42 + 5.0 * Math.log10(rsun * r) + 0.038 * fi - 0.000273 * fi * fi + 2e-6 * fi * fi * fi;
        if (planetNr == 2)                                                // Venus
            magnitude = -4.4 + 5.0 * Math.log10(rsun * r) + 0.0009 * fi + 0.000239 * fi * fi - 6.5e-7 * fi * fi * fi;
        if (planetNr == 4)                                                // Mars
            magnitude = -1.52 + 5.0 * Math.log10(rsun * r) + 0.016 * fi;
        if (planetNr == 5)                                                // Jupiter
            magnitude = -9.4 + 5.0 * Math.log10(rsun * r) + 0.005 * fi;
        if (planetNr == 6)                                                // Saturn, including the rings
        {
            // Julian centuries since JD 2451545.0.
            double t = (jd - AstroUtils.JD2000) / 36525.0;
            double ringIncl = Math.toRadians(28.075216 - 0.012998 * t + 4e-6 * t * t);
            double ringNode = Math.toRadians(1.394681 * t + 169.50847 + 0.000412 * t * t);
            double lon = planetData.getEclipticLon();
            double lat = planetData.getEclipticLat();
            // latitude of the Earth referred to the ring plane
            double b = Math.asin(Math.sin(lat) * Math.cos(ringIncl) - Math.cos(lat) * Math.sin(ringIncl) * Math.sin(lon - ringNode));
            // Zero when the Earth lies in the ring plane (b = 0). At b = 30 degrees it is -2.6*0.5
            // + 1.25*0.25 = -0.9875, which brightens Saturn.
            double ringMag = -2.6 * Math.sin(Math.abs(b)) + 1.25 * Math.sin(b) * Math.sin(b);
            magnitude = -8.88 + 5.0 * Math.log10(rsun * r) + 0.044 * fi + ringMag;
        }
        if (planetNr == 7)                                                // Uranus
            magnitude = -7.19 + 5.0 * Math.log10(rsun * r);
        if (planetNr == 8)                                                // Neptune
            magnitude = -6.87 + 5.0 * Math.log10(rsun * r);
        if (planetNr == 9)                                                // Pluto
            magnitude = -1.0 + 5.0 * Math.log10(rsun * r);

        if (planetNr == 10)                                               // Moon
            magnitude = 0.23 + 5.0 * Math.log10(r) + 0.026 * fi + 4e-09 * fi * fi * fi * fi;

        if (planetNr == 0)                                               // sun apparent mag
            magnitude = -26.8 + 5.0 * Math.log10(r);

        return magnitude;
    }


    // MAGNITUDE OF CELESTIAL BODIES:   Minor planets  ---------------------------
    // Compute the magnitude of minor planets as function of phase angle
    //
    //     abs_magnitude   absolute magnitude of object
    //     slope_g         asteroid slope parameter 'g'
    //     deltaGeo        geocentric distance of the object in AU
    //     deltaSun        distance Earth - Sun in AU
    //     radiusSun       heliocentric distance of the object in AU
    //
    public static   double AsteroidMagnitude(double abs_magnitude, double slope_g, double deltaGeo, double deltaSun, double radiusSun)
    {
        // ****  First compute the phase angle
        double phaseAngle = Math.acos((AstroUtils.sqr(radiusSun) + AstroUtils.sqr(deltaGeo) - AstroUtils.sqr(deltaSun)) / (2.0 * radiusSun * deltaGeo));

        double fi = Math.abs(Math.toDegrees(phaseAngle));
        // With slope_g 0.15 the phase term is 0.023 magnitudes per degree. At fi 0 the result is
        // abs_magnitude + 5 log10(deltaGeo * radiusSun).
        return abs_magnitude + slope_g * fi * 0.023 / 0.15 + 5.0 * Math.log10(deltaGeo * radiusSun);
    }


    // MAGNITUDE OF CELESTIAL BODIES:   Comets  ---------------------------
    //  Compute the magnitude of comets
    //
    //      m1            absolute magnitude of object
    //      k             comet total magnitude parameter 'k'
    //      delta         distance in AU, weighted with 2.5 * k
    //      r             distance in AU, weighted with 5
    //
    public static double CometMagnitude(double m1, double k, double delta, double r)
    {
        // For example, k = 4 weights log10(delta) by 10, and r = delta = 1 AU gives exactly m1.
        return m1 + 5.0 * Math.log10(r) + 2.5 * k * Math.log10(delta);
    }

    // rotation pole of the body set by calcP0_B0_ZM and used by CentralMer
    private static double poleRa;
    /**
     * Shared by every call. CentralMer always uses the pole stored by the most recent calcP0_B0_ZM
     * call, whatever body that was.
     */
    private static double poleDec;

    /**
     * Computes the physical ephemeris of the Sun.
     * @param jd Julian day
     * @param qPlanet solar ephemeris data
     * @param out P0, B0 and L0 in radians (must be allocated)
     */
    public static void SunParams(double jd, PlanetData qPlanet, double[] out) {
        double[] temp = new double[3];
        double[] sunPolar = new double[3];

        try {
            MathOps.polarToCartesian(temp, (qPlanet.getEclipticLon() - 1.3220869083857045), qPlanet.getEclipticLat(), qPlanet.getEclipticRadius());
        } catch (NoInitException e) {
            e.printStackTrace();
            Log.d("PhysEph.SunParams", "NoInitException!");
        }

        // Rotation about the x axis into the frame of the solar equator
        MathOps.rotateVector(temp, 0.12655382406210886, 0);

        MathOps.cartesianToPolar(temp, sunPolar);  // x,y,z -> Long, Lat, Rad

        sunPolar[0] += 1.3220869083857045;  // undo the longitude shift

        out[1] = sunPolar[1]; // B0 [radians] calculated here...

        // Both sine terms below use sunPolar[0] after the shift has been undone.
        double meanAnomaly = -sunPolar[0] + 4.695982885415943;
        out[0] = 0.4631056637241754 * Math.sin(4.979389449354782 - sunPolar[0]) + 0.006771877497737999 * Math.sin(3.00 * meanAnomaly) + 0.00017453292519943296 * Math.sin(5.00 * meanAnomaly);  // P0, position angle of the solar axis

        // L0, heliographic longitude of the central meridian
        // as a fraction of a turn
        out[2] = ((sunPolar[0] * AstroUtils.DEGFAKT) - ((14.1844 * (jd - AstroUtils.JD2000)) + 84.1100 + (((jd - AstroUtils.JD2000) * 1.222) / 36525.0)) + 165.357) / 360.0;
        // x - floor(x) lies in [0, 1), and adding 1 makes it [1, 2), so the test below always
        // subtracts 1 again. For example, -0.25 becomes 1.75 and then 0.75.
        out[2] = out[2] - Math.floor(out[2]) + 1.00;

        if (out[2] >= 1.00)
            out[2] = out[2] - 1.00;

        // Radians in [0, 2π).
        out[2] = 2.0 * Math.PI * out[2];
    }


    /*  Compute carrington number / revolution
    */
    public static int GetCarringtonNr (double jd, PlanetData qPlanet)
    {
        double[] sunParams = new double[3];

        SunParams(jd,qPlanet, sunParams);
        double l0 = sunParams[2];
        // 27.2753046 = synodic period of 1 solar rotation [days]

        double revolutionCount = ((jd - 2398167.0) / 27.2753046) + 1.0;
        // The fractional part, shifted into [-1, 0).
        double revolution = revolutionCount - Math.floor(revolutionCount) - 1.0;
        double revolutionTemp = Math.floor(revolution+(l0 / (2.0 * Math.PI)));
        // The 1.0e-7 keeps floor from losing a whole rotation when the sum lands a hair below an
        // integer. Math.round returns a long, hence the int cast.
        revolutionTemp = Math.round(Math.floor(Math.floor(revolutionCount)+revolutionTemp+(1.0-(l0/(2.0 * Math.PI)))+1.0e-7));
        return (int)revolutionTemp;
    }

    /** ****************************************************************************
     * Gets p0, b0, central meridian of a planet; for Jupiter out[3] receives the
     * central meridian of System II
     */
    public static void calcP0_B0_ZM(int planetNr, double t, PlanetData qPlanet, double[] out)
            throws NoInitException {
        // The row index is planetNr, 0..10. The Earth and Moon rows are all zero.
        double[][] poleElements = {
                // right ascension of the pole: value, two rates; declination of the pole: value, two rates
                //
                { 285.96, 0.0, 0.183, 063.96,0.0,0.154 },// Sun
                { 281.02, -0.033, 0.276, 061.45,-0.005,0.107 },// Mercury
                { 272.78, 0.0, -0.043, 067.21,0.0,0.027 },// Venus
                { 0.0000, 0.0000, 0.0000, 0.0000, 0.0000, 0.0000 }, // Earth

                { 317.681, -0.108, +0.786, 052.886, -0.061, +0.413 },	// Mars

                { 268.05, -0.009, +0.116, 064.49, 0.003, -0.018 },	// Jupiter
                { 040.66, -0.036, +4.731, 083.52, -0.004, +0.407 },	// Saturn
                { 257.43, 0.000, +1.429, -015.1, 0.0,  -0.114 },	// Uranus
                { 295.33, 0.000, +0.849, 040.65, 0.0, +0.242 },	// Neptune
                { 311.63, 0.000, +1.250, 004.18, 0.0, +0.374 },	// Pluto
                {000,000,0,			// Moon
                        000,000,0,			},
        };

        double[] p0b0zm = new double[3];

        // For the Sun, t is taken as a Julian day and SunParams fills out[0..2]. For every body
        // out must hold 3 values, and 4 for Jupiter (planetNr 5).
        if(planetNr==0)
        {
            SunParams(t, qPlanet, p0b0zm);
            out[0] = p0b0zm[0];
            out[1] = p0b0zm[1];
            out[2] = p0b0zm[2];
            return;
        }

        AstroUtils.redEqu(qPlanet.getRightAscension(),qPlanet.getDeclination(),t,AstroUtils.JD2000);
        final AnglePair ep = new AnglePair(qPlanet.getRightAscension(), qPlanet.getDeclination());
        // From here on t is days since JD 2451545.0, no longer a Julian day. The light-time term
        // grows with getEclipticRadius.
        t= t-AstroUtils.JD2000 - 0.005776 * Math.abs(qPlanet.getEclipticRadius());	// days since J2000.0, corrected for light-time
        double centuries = t/36525.0;

        // Both rate columns of the row are added and scaled by Julian centuries. CentralMer reads
        // these statics, so they must be set before the CentralMer calls below.
        poleRa = Math.toRadians(poleElements[planetNr][0] + (poleElements[planetNr][1]+poleElements[planetNr][2])*centuries);
        poleDec = Math.toRadians(poleElements[planetNr][3] + (poleElements[planetNr][4]+poleElements[planetNr][5])*centuries);

        // position angle of the rotation axis
        double cx = Math.sin(poleDec) * Math.cos(ep.lat) - Math.cos(poleDec) * Math.sin(ep.lat) * Math.cos(poleRa - ep.lon);
        double cy = Math.cos(poleDec) * Math.sin(poleRa - ep.lon);
        // Completes a unit vector from cx and cy. Math.sqrt gives NaN if rounding makes cx*cx +
        // cy*cy exceed 1.
        double cz = Math.sqrt(1-cx*cx-cy*cy);

        double p0b0[] = new double[3];
        AstroUtils.cartesianToPolar3(cx,cy,cz,p0b0);
        out[0]=p0b0[0];

        AnglePair zm = CentralMer(planetNr, ep.lon, ep.lat, t, centuries);
        out[2] = zm.lon;
        out[1] = zm.lat;

        if(planetNr==5)  // Jupiter
        {
            out[3] = CentralMer(JUPITER_SYS_II, ep.lon, ep.lat, t, centuries).lon;
        }
    }


    /**
     * Compute selenographic longitude and latitude of the point facing the given ecliptic direction
     *
     * @param jd  - Julian date to compute
     * @param moonLon - ecliptic longitude for jd
     * @param moonLat  ecliptic latitude  (must have been calculated for the same jd)
     * @return AnglePair with selenographic lon and lat
     */
    public static AnglePair MoonLibrat(double jd, double moonLon, double moonLat)
    {
        // Julian centuries since JD 2415020.0.
        double t = (jd - 2415020.0) / 36525.0;

        // Calculate the mean longitude L
        double L = Math.toRadians(1336.0 * t * 360.0 + 270.434164 + 307.883142 * t - 0.001133 * t*t);

        // Inclination of the lunar equator to the ecliptic
        double Ie = 0.026474899423501983;

        // Calculate the mean longitude of the ascending node O
        double O = Math.toRadians(259.183275 - 5.0 * t * 360.0 - 134.142008 * t + 0.002078 * t*t);

        // Longitude measured from the ascending node
        double B = moonLon - O;

        double cx = Math.cos(B)*Math.cos(moonLat);
        double cy = Math.sin(B)*Math.cos(moonLat) * Math.cos(Ie) - Math.sin(moonLat) * Math.sin(Ie);
        double cz = -Math.sin(B)*Math.cos(moonLat) * Math.sin(Ie) - Math.sin(moonLat) * Math.cos(Ie);

        double vec[] = new double[3];

        AstroUtils.cartesianToPolar3(cx,cy,cz,vec);

        // Retrieve spherical coordinates in the selenographic frame
        double lon = vec[0];
        double lat = vec[1];

        lon = lon - L + O + 0.013089969389957472;

        // realMod followed by the two loops leaves lon in [-π, π].
        lon = AstroUtils.realMod(lon,2.0 * Math.PI);

        while (lon>Math.PI)
            lon-=2.0 * Math.PI;
        while (lon<-Math.PI)
            lon+=2.0 * Math.PI;

        return new AnglePair(lon,lat);
    }

    public static AnglePair MoonLibrat(double jd, PlanetData qPlanet)
    {
        try {
            return MoonLibrat(jd, qPlanet.getEclipticLon(), qPlanet.getEclipticLat());
        } catch (NoInitException e) {
            Log.d("PhysEph.MoonLibrat", "NoInitException!");
            e.printStackTrace();
        }
        // Returns null when qPlanet is not initialized, so callers must check.
        return null;
    }

    /* Compute colongitude - selenographic longitude of the Terminator
    */
    public static AnglePair MoonColong(double jd, PlanetData qPlanet)
    {
        AnglePair sunLib = null;

        // selenographic position of the sub-solar point
        try {
            // The solar longitude minus π, with negated latitude, is the direction opposite the
            // Sun. It is handed to MoonLibrat as if it were a lunar position.
            sunLib = MoonLibrat(jd,qPlanet.getSolarLon()-Math.PI,-qPlanet.getSolarLat());
        } catch (NoInitException e) {
            Log.d("PhysEph.MoonColong", "NoInitException!");
            e.printStackTrace();
            // Like MoonLibrat, null when qPlanet is not initialized.
            return null;
        }

        // colongitude = 90 deg - selenographic longitude of the sun
        sunLib.lon = -sunLib.lon + Math.PI / 2;
        while (sunLib.lon > 2.0 * Math.PI) sunLib.lon -= 2.0 * Math.PI;
        while (sunLib.lon < 0) sunLib.lon +=  2.0 * Math.PI;

        return sunLib;
    }

    /**
     * Compute the central meridian and the planetocentric latitude of the sub-Earth point
     * from the apparent position and the pole set by calcP0_B0_ZM
     * @param planetNr body number (Sun=0, ..., Moon=10, Jupiter System II=11)
     * @param lon_ - right ascension [radians]
     * @param lat_ - declination [radians]
     * @param t   days since J2000.0
     * @param centuries Julian centuries since J2000.0
     */
    private static AnglePair CentralMer(int planetNr, double lon_, double lat_, double t, double  centuries)
    {
        // Rotational elements W
        double[][] rotationElements = { // W0, daily rate, rate per century
                {084.16, +14.1844, -1.2220 },	// Sun
                {329.71, +6.1385025, +1.1450 },	// Mercury
                {159.91, -1.4814205, +1.4360 },	// Venus
                {000.00, +0.0000000, +0.0000 },	// Earth      (not used)
                {176.655, +350.891983, +0.62 },	// Mars
                {067.1,	877.900, +1.291 },	// Jupiter (System I)
                {227.2037, +844.3, -3.47 },	// Saturn
                {261.62, -554.913, +0.5640 },	// Uranus
                {107.21, +468.75 , +0.6620 },	// Neptune
                {252.66,  -56.364, +0.4130 },	// Pluto
                {319.5,   +13.177, +0.0000 },	// Moon
                {043.3,	 870.270, +1.291  } 	// Jupiter (System II)
        };

        // For example, Mars one day after J2000.0: 176.655 + 350.891983 = 527.546983, which is
        // 167.546983 degrees modulo 360. The century term adds only about 0.00002.
        double wDegrees = 		AstroUtils.realMod(rotationElements[planetNr][0] + rotationElements[planetNr][1] * t + rotationElements[planetNr][2] * centuries, 360.0);  // modulo 360
        double W 	=       Math.toRadians(wDegrees);

        double px = -Math.sin(poleDec) * Math.sin(lat_) - Math.cos(poleDec) * (Math.cos(lat_) * Math.cos(poleRa - lon_));
        double py = - Math.cos(poleDec) * Math.sin(lat_) + Math.sin(poleDec) * (Math.cos(lat_) * Math.cos(poleRa - lon_));
        double pz = Math.cos(lat_) * Math.sin(poleRa - lon_);

        double[] vec = new double[3];
        // The components go in reversed order (pz, py, px); swapping them changes which angle
        // comes back in vec[0].
        AstroUtils.cartesianToPolar3(pz,py,px,vec);
        double pLon = W - vec[0];

        // retrograde rotation and the Sun count the other way
        if (rotationElements[planetNr][1]<0 || planetNr==0)
            pLon = -pLon;

        // Brings pLon into [0, 2π].
        while (pLon<0)
            pLon+=2.0 * Math.PI;
        while (pLon>2.0 * Math.PI)
            pLon-=2.0 * Math.PI;

        return new AnglePair(pLon,vec[1]);
    }


    /**
     * Calculate Colongitude to Solar longitude of Terminator
     */
    public static double Colong2Terminator(double colong)
    {
        double terminator = 2.0 * Math.PI - colong;	// Colong to Full Terminator

        // The bounds are strict, so exactly 90 and 270 degrees take the other branch.
        if (colong>Math.PI / 2 && colong<4.71238898038469)	// between 90 and 270 deg.
            terminator+=Math.PI;		// Add another 180 deg. if this is the lower terminator
        while(terminator>Math.PI / 2) terminator-=Math.PI;		// Bring it into plus/minus 90 deg.
        while(terminator<-Math.PI / 2) terminator+=Math.PI;
        return terminator;				// selenographic longitude of the terminator
    }
}
