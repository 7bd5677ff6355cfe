/*
 * Computes the apparent place of body number 11 from the orbital elements in orbElem and leaves
 * every other body number to the inherited PlanetData code. calc passes body 11 to planetoidCalc,
 * which gets the object's heliocentric position from EphemUtils.AsteroidLBR at jd minus the
 * light-time and subtracts Earth's heliocentric position from Vsop. It can then correct for
 * nutation and aberration, and turns the geocentric vector into ecliptic, equatorial, hour-angle
 * and horizontal results in the inherited fields. orbElem must be set before body 11 is
 * calculated, because calc ignores its element argument.
 */
package sylelor.utils;

import com.mhuss.AstroLib.AstroOps;
import com.mhuss.AstroLib.LocationElements;
import com.mhuss.AstroLib.MathOps;
import com.mhuss.AstroLib.Nutation;
import com.mhuss.AstroLib.ObsInfo;
import com.mhuss.AstroLib.PlanetData;
import com.mhuss.AstroLib.Vsop;

/**
 * For planetoid ephemeris calculation.
 */
public class PlanetoidData extends PlanetData {

    public static final String TAG = "PlanetoidData";

    // orbital elements
    double Mjd0;
    double T_eqx0;
    double eccentricity;
    double perihelionDistance;
    double mjdPerihel;
    double meanAnomaly;
    double Omega;
    double inclination;
    double omega;
    /**
     * The light-time start value in planetoidCalc is the only place that reads this field.
     */
    double semiMajorAxis;

    public OrbElem orbElem = null;
    public int  keplerErrCode = 0;
    public int  kepler_convergence_problem_iteration = 0;

    public PlanetoidData() {
        super();

        perihelionDistance=0.0;

        // A value of -1 with m_initComplete false marks that no calculation has run yet.
        m_planet = -1; // no planet assigned

        m_initComplete=false;
    }

    public PlanetoidData(int planetNr, double jde, ObsInfo obs) {
        super();
        perihelionDistance=0.0;
        calc(planetNr, null, jde, 0.0, obs, false, false, false);
    }

    public PlanetoidData(int type, OrbElem orbElem, double jd, double deltaT, ObsInfo obs, boolean isCometensis) {
        super();
        perihelionDistance=0.0;
        this.orbElem = orbElem;
        // Only type 11 is computed from orbElem; any other type goes to the superclass.
        calc(type, orbElem, jd, deltaT, obs, true, true, isCometensis);
    }

    public PlanetoidData(OrbElem orbElem) {
        super();
        perihelionDistance=0.0;
        this.orbElem = orbElem;

        m_initComplete=false;
    }

    public PlanetoidData(OrbElem orbElem, double jd, double deltaT, ObsInfo obs_info) {
        super();
        perihelionDistance=0.0;
        this.orbElem = orbElem;
        // The body number is fixed at 11, and topocentric reduction, light-time and the
        // nutation/aberration step are all turned on.
        calc(11,orbElem, jd, deltaT, obs_info, true, true, true);

    }

    public String getPlanetoidName()
    {
        return orbElem.name;
    }

    @Override
    public double calcLon(int planet, double jd, ObsInfo obsInfo) {
        // This path gives only the heliocentric longitude, at jd with no light-time correction.
        // Like planetoidCalc, it stores the AstroOps.toMillenia value in m_centuries.
        if (11 != planet)
            return super.calcLon(planet, jd, obsInfo);

        this.m_jd = jd;
        this.m_planet = planet;

        m_centuries = AstroOps.toMillenia(jd);

        double[] polar = new double[3]; // heliocentric [long,lat,rad]
        EphemUtils.AsteroidLBR(jd, orbElem, polar);

        m_polarLEs = new LocationElements();
        m_polarLEs.setLongitude(polar[0]);
        m_polarLEs.setLatitude(polar[1]);
        m_polarLEs.setRadius(polar[2]);

        return m_polarLEs.getLongitude();
    }

    public void calc(int type, OrbElem e, double jd, double dT, ObsInfo obsInfo, boolean isPlanetoid, boolean doAberration, boolean isCometensis) {
        calc(type, jd, dT, obsInfo, isPlanetoid, doAberration, isCometensis);
    }

    @Override
    public void calc(int planet, double jd, double dT, ObsInfo obsInfo, boolean isPlanetoid, boolean doAberration, boolean isCometensis) {
        if (planet == 11)
            planetoidCalc(jd, dT, obsInfo, isPlanetoid, doAberration, isCometensis);
         else
            super.calc(planet, jd, dT, obsInfo, isPlanetoid, doAberration, isCometensis);
    }

    public void planetoidCalc(double jd, double deltaT, ObsInfo obsInfo, boolean isPlanetoid, boolean doAberration, boolean isCometensis) {

        double lst;
        double ecl;

        double[] earth;
        double[] geocentricRect = new double[3];
        double[] polar;

        // Local sidereal time is Greenwich sidereal time at jd-deltaT plus the observer's
        // longitude in radians. The topocentric reduction and the hour angle both need it.
        lst = AstroOps.greenwichSiderealTime(jd-deltaT)+obsInfo.getLongitudeRad();
        ecl = AstroOps.meanObliquity(AstroOps.toMillenia(jd));

        polar = new double[3]; // heliocentric [long,lat,rad]
        earth = new double[3];
        // Geocentric coordinates
        double distance;
        // The light-time estimate is semiMajorAxis divided by the speed of light in AU/day.
        // Without aberration this value stays in use for the single pass.
        double tau = semiMajorAxis / 173.1446326846569; // first estimate of the light-time in days
        int pass=1;

    /* The Pass:
     * Pass 1 - estimate the light-time from the geocentric distance
     * Pass 2 - final position; without light-time correction only this pass is run
     */
        if (!doAberration) {
            // Starting at pass 2 makes the loop run once, with no light-time refinement.
            pass=2;
        }


        do	 // Pass 1,2
        {
            EphemUtils.AsteroidLBR(jd-tau,orbElem,polar); // heliocentric [long,lat,rad]

            m_polarLEs = new LocationElements();
            m_polarLEs.setLongitude(polar[0]);
            m_polarLEs.setLatitude(polar[1]);
            m_polarLEs.setRadius(polar[2]);

            AstroUtils.polarToCartesian3(polar, geocentricRect);  // cartesian heliocentric coordinates

            // Heliocentric coordinates of the Earth, computed once

            if(pass==1 || !doAberration) {
                // Earth's position is taken at jd, not at jd-tau, and is computed only on the
                // first pass that runs. Pass 2 reuses the earth array from pass 1.
                m_centuries = AstroOps.toMillenia(jd);
                g_polarLEs=new LocationElements();

                Vsop.calcAllLEs(g_polarLEs, AstroOps.toMillenia(jd), 3);
                MathOps.polarToCartesian(earth,g_polarLEs.getLongitude(), g_polarLEs.getLatitude(), g_polarLEs.getRadius());
            }

            // Geocentric coordinates of planet
            geocentricRect[0]-=earth[0]; //cx
            geocentricRect[1]-=earth[1]; //cy
            geocentricRect[2]-=earth[2]; //cz

            // Topocentric reduction is applied only to the final vector, so the light-time
            // estimate uses the geocentric distance.
            if (pass==2) {
                // Topocentric reduction
                if (isPlanetoid)  {
                    TopocReductionEcl(geocentricRect,lst,obsInfo.getLatitudeRad(),ecl);
                }
            } else {
                // light-time from the geocentric distance
                distance = Math.sqrt(geocentricRect[0]*geocentricRect[0]+geocentricRect[1]*geocentricRect[1]+geocentricRect[2]*geocentricRect[2]);
                // For example, a distance of 2 AU gives tau = 2/173.1446 ≈ 0.01155 days, about
                // 16.6 minutes, and pass 2 then evaluates the orbit at jd minus that.
                tau=distance/173.1446326846569;     // 173.1446326846569 is the speed of light in AU/day
            }

            pass++;
        }
        while (pass<=2);

        // Nutation and annual aberration
        if (isCometensis) {

            // Calculate effect of nutation

            Nutation nutationObj = new Nutation(AstroOps.toMillenia(jd));
            // Nutation values are in arcseconds. Dividing by 3600 gives degrees before the
            // conversion to radians. The obliquity correction changes the ecliptic-to-equatorial
            // rotation further down.
            ecl += Math.toRadians(nutationObj.getDEpsilon()/3600);
            double dpsi = Math.toRadians(nutationObj.getDPhi()/3600);

            MathOps.rotateVector(geocentricRect,dpsi,2); // nutation in longitude

            // cartesian to polar
            MathOps.cartesianToPolar(geocentricRect,polar);

            // Calculate aberration effect
            EphemUtils.Aberration(jd,polar);

            // polar to cartesian
            MathOps.polarToCartesian(geocentricRect, polar);

        }

        // ------------------------------------------------------
        m_eclipticLEs = new LocationElements(geocentricRect);

        MathOps.rotateVector(geocentricRect,ecl,0); // ecliptic -> equatorial
        m_equatorialLEs = new LocationElements(geocentricRect);

        // atan2 returns the right ascension in the range -π to π, not 0 to 2π.
        m_rightAscension = Math.atan2(m_equatorialLEs.getY(),m_equatorialLEs.getX());

        m_declination = Math.atan2(m_equatorialLEs.getZ(),Math.sqrt(m_equatorialLEs.getX()*m_equatorialLEs.getX()+m_equatorialLEs.getY()*m_equatorialLEs.getY()));


        // Compute hourangle
        MathOps.rotateVector(geocentricRect,-lst,2);
        // Rotating about the z axis by minus the local sidereal time makes the x axis the local
        // meridian, so this angle is the hour angle.
        m_hourAngle = Math.atan2(-geocentricRect[1],geocentricRect[0]);

        // horizontal coordinates
        MathOps.rotateVector(geocentricRect,obsInfo.getLatitudeRad()-Math.PI / 2,1);
        // Tilting about the y axis by latitude minus 90° turns the hour-angle frame into the
        // horizontal frame.
        m_altAzLEs = new LocationElements(geocentricRect);


        // This flag is set last, so the results are marked complete only once every location field
        // is filled.
        m_initComplete=true;
    }

}
