package sylelor.utils;

import com.mhuss.AstroLib.AstroOps;
import com.mhuss.AstroLib.Latitude;
import com.mhuss.AstroLib.Longitude;
import com.mhuss.AstroLib.NoInitException;
import com.mhuss.AstroLib.ObsInfo;
import com.mhuss.AstroLib.TimePair;

//===================================================
/**
	Provides almost the same functions as RiseSet (AstroLib), but with support
	of arbitrary palnetoids
*/

public class RiseSet extends com.mhuss.AstroLib.RiseSet
{

	public static final int GOLDEN_HOUR = 5;
	/**
	 * Marks "no event" in the azimuth arrays.
	 */
	public static final double INVALID_ANGLE = -999.9;
	/**
	 * Radians, about -0.833 degrees.
	 */
	public static final double SUN_RISE_ALT = -0.014538592669112763;
	/**
	 * Target altitude for the GOLDEN_HOUR type (5), +6 degrees in radians.
	 */
	public static final double GOLDEN_HOUR_ALT = 
			Math.toRadians(6.0);

	//---------------------------------------------------
	void mini_moon(double jd, double[] retval) {
	    
	/*  mini_moon:  approximate RA. (retval[0]) and Dec. (retval[1]) of the
	    moon in radians for the given Julian date (JD).
	*/

	    final double DTMAX = 36525.0;         // days per century
	    final double AST = 206264.8062;       // arcseconds per radian
	    final double ARCSEC_CIRCLE = 1.296E06; // arcseconds per revolution
	    final double TWO_PI = 2.0 * Math.PI;

	    double T;             /* centuries since the epoch  */
	    double L0;            /* mean longitude of the Moon (fraction of a revolution) */
	    double DD, MS, LL, UU; /* periodic arguments in radians */
	    double dL;            /* longitude perturbation in arcseconds */
	    double S, h, N;       /* latitude terms */
	    double lMoon, bMoon;  /* ecliptic longitude and latitude */

	    double x,y,z;
	    

	    // Julian centuries counted from JD 2451545.0 (J2000), the same epoch mini_sun uses.
	    T = (jd - AstroUtils.JD2000) / DTMAX;

	    // frac keeps each argument as a fraction of one revolution before it is scaled to radians.
	    L0 = AstroUtils.frac(1336.855225 * T + 0.606433);
	    DD = AstroUtils.frac(1325.55241 * T + 0.374897) * TWO_PI;
	    MS = AstroUtils.frac(99.997361 * T + 0.993133) * TWO_PI;
	    LL = AstroUtils.frac(1236.853086 * T + 0.827361) * TWO_PI;
	    UU = AstroUtils.frac(T * 1342.227825 + 0.259086) * TWO_PI;

	/* perturbations of the longitude */
	    dL = Math.sin(DD) * 22640.0 - Math.sin(DD - LL - LL) * 4586.0 + Math.sin(LL + LL) * 2370.0
	        + Math.sin(DD + DD) * 769.0 - Math.sin(MS) * 668.0
	        - Math.sin(UU + UU) * 412.0 - Math.sin(DD + DD - LL - LL) * 212.0
	        - Math.sin(DD + MS - LL - LL) * 206.0 + Math.sin(DD + LL + LL) * 192.0
	        - Math.sin(MS - LL - LL) * 165.0 - Math.sin(LL) * 125.0 - Math.sin(DD + MS) * 110.0
	        + Math.sin(DD - MS) * 148.0 - Math.sin(UU + UU - LL - LL) * 55.0;

	    // dL and the other terms here are arcseconds; dividing by AST turns them into radians
	    // before UU is added.
	    S = (Math.sin(UU + UU) * 412.0 + dL + Math.sin(MS) * 541.0) / AST + UU;
	    h = UU - LL - LL;
	    N = Math.sin(h) * -526.0 + Math.sin(DD + h) * 44.0
	        - Math.sin(-DD + h) * 31.0 - Math.sin(MS + h) * 23.0 + Math.sin(-MS + h) * 11.0
	        - Math.sin(-DD - DD + UU) * 25.0 + Math.sin(-DD + UU) * 21.0;

	    // dL / ARCSEC_CIRCLE is a fraction of a revolution, the same unit as L0.
	    lMoon = AstroUtils.frac(L0 + dL / ARCSEC_CIRCLE) * TWO_PI;
	    bMoon = (Math.sin(S) * 18520.0 + N) / AST;

	    double cosB = Math.cos(bMoon);
	    x = Math.cos(lMoon) * cosB;
	    y = cosB * Math.sin(lMoon);
	    double sinB = Math.sin(bMoon);

	/* equatorial coords. conversion */
	    double sineps = 0.39778;
	    double coseps = 0.91748;

	    // sineps and coseps are the sine and cosine of the ecliptic obliquity, about 23.44
	    // degrees.
	    z = y * sineps + sinB * coseps;
	    double rho = Math.sqrt(1.0 - z * z);
	    
	    // atan(z / rho) with rho = sqrt(1 - z*z) equals asin(z) for |z| < 1.
	    retval[1] = Math.atan(z / rho);
	    double ra = 2.0 * Math.atan((y * coseps - sinB * sineps) / (x + rho));
	    retval[0] = ra;
	    
	    if (ra < 0.0)
	        retval[0] = ra + TWO_PI;

	    return;
	    
	}

	//---------------------------------------------------
	void mini_sun(double jd, double[] retval) {

	/*  mini_sun:  approximate RA. (retval[0]) and Dec. (retval[1]) of the
	    sun in radians for the given Julian date (JD).
	*/

	    final double DTMAX = 36525.0;         // days per century
	    final double ARCSEC_CIRCLE = 1.296E06; // arcseconds per revolution
	    final double TWO_PI = 2.0 * Math.PI;

	    double T;             /* centuries since the epoch  */
	    double L;             /* longitude of the Sun  */
	    double MS;            /* Mean  Anomalies of Sun  */

	    double x,y,z;
	    

	    T = (jd - AstroUtils.JD2000) / DTMAX;

	// Mean anomaly of the Sun 
	    MS = AstroUtils.frac(99.997361 * T + 0.993133) * TWO_PI;

	// true longitude of the Sun 
	    L = AstroUtils.frac(MS / TWO_PI + 0.7859453
	            + (T * 6191.2 + (Math.sin(MS) * 6893.0 + Math.sin(MS + MS) * 72.0)) / ARCSEC_CIRCLE) * TWO_PI;


	// equatorial coords. conversion 
	    double sineps = 0.39778;
	    double coseps = 0.91748;

	    y = Math.sin(L);
	    x = Math.cos(L);
	    z = y * sineps;
	    double rho = Math.sqrt(1.0 - z * z);
	    retval[1] = Math.atan(z / rho);
	    double ra = 2.0 * Math.atan(coseps * y / (x + rho));
	    retval[0] = ra;
	    if (ra < 0.0)
	        retval[0] = ra + TWO_PI;

	    return;

	}

	//---------------------------------------------------
	public static TimePair getTimesExtended(int type, // type: 0=sun, 1=moon
			double jd,ObsInfo anObs, PlanetoidData p) {
		return getTimesExtended(type, jd, anObs, p, new double[3]);
	}

	//---------------------------------------------------
	public static TimePair getTimesExtended(int type, // type: 0=sun, 1 or 20=moon, 2-4=twilights, 5=golden hour, otherwise planetoid
			double jd,ObsInfo anObs, PlanetoidData p, double[] azimuths) {
	/* 
	Computes the rise (a), set (b) and transit (c) times as day fractions
	relative to jd, -1 if there is none within the next 24 hours.
	The crossings are located hour by hour and then refined iteratively.
	azimuths[0..2] receive the corresponding azimuths, INVALID_ANGLE if none.
	*/
		final double INIT = -1;
		int planet;
		double altThen;
		double hourAngleThen;
		double dAltitude, hourAngleInc;
		double dt;
		double altitude=SUN_ALT;
		
	    // Types above 10 select planet type - 10, e.g. 13 gives 3. Every lower type except the
	    // moon uses planet 3, and type 10 behaves like 0.
	    if (type > 10) {
	        planet = type - 10;  // planet zurückrechnen
	    } else {
	    	planet = 3;
	    }
	    switch (type){
	    case 1: // MOON_ALT
	    case 20:
	    	altitude = MOON_ALT;
	        planet = 10;
	        break;
	    case 2: // C_TWI_ALT
	    	altitude = C_TWI_ALT;
	    	break;
	    case 3: // N_TWI_ALT
	    	altitude = N_TWI_ALT;
	    	break;
	    case 4: // A_TWI_ALT
	    	altitude = A_TWI_ALT;
	    	break;
	    case GOLDEN_HOUR: 
	    	altitude = GOLDEN_HOUR_ALT;
	    	break;
	    case 0: // SUN_ALT
	    case 10:
	    	altitude = SUN_ALT;
	    	break;
	    default: // PLANET_ALT
	    	altitude = PLANET_ALT;
	    }

		TimePair tr = new TimePair(INIT,INIT,INIT);
		
		azimuths[0] = INVALID_ANGLE;
		azimuths[1] = INVALID_ANGLE;
		azimuths[2] = INVALID_ANGLE;
		
		double alt[] = new double[25];
		double h[] = new double[25];

		// Takes 25 hourly samples for hours 0..24 inclusive, so each of the 24 intervals has both
		// ends. Altitudes are stored relative to the target altitude, so an event is a sign
		// change. If NoInitException is thrown, the sample stays 0.0, which counts as below.
		for (int hour = 0; hour<=24; hour++) {
			p.calc(planet, jd+AstroOps.toDays(hour), (double)0, anObs, false, false, false);
			try
			{
				alt[hour] = p.getAltAzLat() - altitude;
				h[hour] = p.hourAngle();
			} catch (NoInitException e) { }
		}

		for (int hour=0; hour<24; hour++)
		{
			
			// A rise is a change from <=0 to >0 and a set the reverse. A transit is the hour angle
			// crossing 0 upward.
			int test = 
				(0.0 >= alt[hour] && 0.0 < alt[hour+1]) ? 1 :
					(0.0 < alt[hour] && 0.0 >= alt[hour+1]) ? 2 : 0;
			// a transit takes precedence over a rise or set in the same hour
			if (0.0 >= h[hour] && 0.0 < h[hour+1]) test = 3;
						
			if (test != 0) // Nulldurchgang zwischen 'hour' und 'hour+1'
			{
				double dayOffset = AstroOps.toDays(hour);

				altThen = alt[hour];
				dAltitude = alt[hour+1] - altThen;
				hourAngleThen = h[hour];
				hourAngleInc = h[hour+1] - hourAngleThen;

				double azimuth = INVALID_ANGLE;
				
				// Each step moves by -value/slope hours, using the fixed slope of the hourly
				// interval, and /24 converts that to days. At most 10 steps are taken, ending once
				// a step is not above 0.0001 day (about 8.6 s).
				int rsh=10;
				dt = 1;
				while (dt > 0.0001 && rsh-- > 0)
				{
					// Once the first transit is stored, later transit hours are refined on
					// altitude and their result is discarded.
					dt = ((3 == test && tr.c == INIT) ?
						-hourAngleThen/hourAngleInc : 
						-altThen/dAltitude) / 24;
					dayOffset += dt;
					p.calc(planet, jd+dayOffset, (double)0, anObs, false, false, false);
					try
					{
						altThen = p.getAltAzLat() - altitude;
						hourAngleThen = p.hourAngle();
						// Azimuth from the last refinement step; it stays INVALID_ANGLE if every
						// step threw.
						azimuth = Math.PI - p.getAltAzLon();
					} catch (NoInitException e) { }
				}

				// Only the first event of each kind within the 24 hours is kept.
				if (1 == test && tr.a == INIT) {
					tr.a = dayOffset;
					azimuths[0] = azimuth;
				}
				else if (2 == test && tr.b == INIT) {
					tr.b = dayOffset;
					azimuths[1] = azimuth;
				}
				else if (3 == test && tr.c == INIT ) {
					tr.c = dayOffset;
					azimuths[2] = azimuth;
				}
			} // if
		} // for
		
		return tr;
	}
	
	/**
	 * get Sun rise | set | culminate times of the local day containing julianday
	 * @param julianday
	 * @param timezoneH
	 * @param gLoc GeoCoordinate
	 * @param times_rs receives [RISE,SET,ZENITH] as Julian days
	 */
	public static void sunRiseSetCulm(double julianday,double timezoneH,GeoCoordinate gLoc,double[] times_rs){
		double[] azimuths = new double[3];
		sunRiseSetCulm(julianday, timezoneH, gLoc, times_rs, azimuths);
	}

	/**
	 * get Sun rise | set | culminate times of the local day containing julianday
	 * @param julianday
	 * @param timezoneH
	 * @param gLoc GeoCoordinate
	 * @param times_rs receives [RISE,SET,ZENITH] as Julian days
	 * @param azis receives the azimuths of rise, set and culmination
	 */
	public static void sunRiseSetCulm(double julianday,
			double timezoneH,GeoCoordinate gLoc,double[] times_rs, double[] azis){
		
		// ObsInfo gets the zone rounded to whole hours (5.5 becomes 6), while the midnight below
		// uses the exact timezoneH.
		ObsInfo oi = new ObsInfo(new 
				Latitude(gLoc.getLat()),
				new Longitude(gLoc.getLon()),
				(int)(Math.round(timezoneH))
	      );

		PlanetoidData p = new PlanetoidData(0, // sun
				julianday, oi);
		
		double nowFractionDays = (julianday-0.5 + (timezoneH/24)); // fraction days computed as "julianday-0.5". midnight currentDay is counted as rise current day.
		// JD days start at noon UT, so this is the JD of local midnight. With timezoneH 2 and
		// julianday 2460000.3: 2459999.8 + 0.0833 floors to 2459999, giving 2459999.4167.
		double thisMidnight = Math.floor(nowFractionDays) + 0.5 - (timezoneH/24); 
		
		TimePair tr = RiseSet.getTimesExtended(0,thisMidnight,oi,p,azis);
		
		// A missing event stays -1, so its entry becomes thisMidnight - 1, and callers must test
		// for that.
		times_rs[0] = thisMidnight+tr.a; // rise time
		times_rs[1] = thisMidnight+tr.b; // set time
		times_rs[2] = thisMidnight+tr.c; // zenith time
		
	}

	public static void moonRiseSetCulm(double julianday,double timezoneH,GeoCoordinate gPos,double[] times_rs) {
		moonRiseSetCulm(julianday, timezoneH, gPos, times_rs, new double[3]);
	}

	/**
	 * computing moon times of the local day containing julianday
	 * @param julianday
	 * @param timezoneH
	 * @param gPos GeoCoordinate
	 * @param times_rs receives [RISE,SET,ZENITH] as Julian days
	 * @param azis receives the azimuths of rise, set and culmination
	 */
	public static void moonRiseSetCulm(double julianday,double timezoneH,GeoCoordinate gPos,double[] times_rs, double[] azis){
		
		ObsInfo oi = new ObsInfo(new 
				Latitude(gPos.getLat()),
				new Longitude(gPos.getLon()),
				(int)(Math.round(timezoneH))
		  );

		PlanetoidData p = new PlanetoidData(10, // moon
				julianday, oi);
 
		double nowFractionDays = (julianday-0.5 + (timezoneH/24)); // fraction days computed as "julianday-0.5". midnight currentDay is counted as rise current day.
		double thisMidnight = Math.floor(nowFractionDays) + 0.5 - (timezoneH/24); 

		// Type 1 selects the moon target altitude and planet 10, matching the PlanetoidData above.
		TimePair tr = RiseSet.getTimesExtended(1,thisMidnight,oi,p,azis);
		
		times_rs[0] = thisMidnight+tr.a; // rise time
		times_rs[1] = thisMidnight+tr.b; // set time
		times_rs[2] = thisMidnight+tr.c; // zenith time
		
	}

}
