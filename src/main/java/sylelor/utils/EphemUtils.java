package sylelor.utils;

import android.util.Log;

import com.mhuss.AstroLib.AstroOps;
import com.mhuss.AstroLib.LunarCalc;
import com.mhuss.AstroLib.MathOps;
import com.mhuss.AstroLib.NoInitException;
import com.mhuss.AstroLib.Nutation;
import com.mhuss.AstroLib.ObsInfo;
import com.mhuss.AstroLib.PlanetData;

/**
 * Ephemeris helper functions: positions on parabolic, hyperbolic and elliptic orbits,
 * nutation, aberration, topocentric reduction, moon phases and the search for
 * conjunctions, oppositions and maximum elongations.
 */

public class EphemUtils {

	public static final String TAG = "EphemUtils";
	public static final double DEGFAKT = 180 / Math.PI;
	public static final double RADFAKT = Math.PI / 180;
	public static final double HALF_PI = Math.PI / 2.0, TWO_PI = Math.PI * 2.0;

	// Mean daily motion in longitude in rad/day, indexed by planet number (3 = Earth).
	// Index 11 is recalculated for an asteroid or comet in AspectTable.
	private static double[] PLANET_RADS_PER_DAY = {
			0.017202706429618516, 0.06934198532607178, 0.02796233225990884,
			0.017202706429618516, 0.00914604598334752, 0.0014502365899189444,
			0.0005839740114610129, 0.00020000821334284984, 0.00010438535454865606,
			5.7785375981251324e-05, 0.11498399288448112, 0.017202706429618516 };

	/**
	 * One quarter of the synodic month: 29.530588861 / 4 = 7.38264721525 days.
	 */
	private static final double PHASE_DUR = 7.38264721525;

	/**
	 * A procedure to calculate, up to a specified accuracy, 
	 * the parameters c0, c1 and c2 which are useful for the calculation 
	 * of parabolic and hyperbolic orbit, according to the Stumpff functions.
	 * 
	 * @param z argument of the Stumpff functions
	 * @param st result of calculation
	 */
	public static void stumpff(double z, double[] st) {
		double eps = 1e-12;
		st[0] = 0.0;
		st[1] = 0.0;
		st[2] = 0.0;
		double n = 2.0;
		double y = 1.0;
		// st[0], st[1] and st[2] are sums of (-z)^k over (2k+1)!, (2k+2)! and (2k+3)!. At z = 0
		// they are 1, 1/2 and 1/6. The loop stops once a term drops below 1e-12, so a large |z|
		// needs many passes.
		do {
			st[0] += y;
			y /= n;
			st[1] += y;
			y /= (n + 1);
			st[2] += y;
			y *= - z;
			n += 2;
		} while (Math.abs(y) >= eps);
	}

	/**
	 * Procedure to calculate the position of an object in a parabolic orbit
	 * 
	 * @param JD The date of the calculation  
	 * @param TP Epoch of perihelion transit
	 * @param q Perihelion distance
	 * @param e Eccentricity 
	 * @param i Orbit inclination
	 * @param w Longitude of node
	 * @param N Argument of perihelion
	 * @param koord The resulting polar coordinates
	 */
	public static void ParabelKoord(double JD, double TP, double q, double e,
			double i, double w, double N, double[] koord) {
		double F = AstroUtils.KGAUSS, eps = 1e-9,
				st[] = new double[3], y, x = 0.0, g, s;
		int zl = 0;
		double z = 0.5 * e;
		double MJD = (JD - TP) * F;
		double x_old;
		do {
			x_old = x;
			y = Math.sqrt(z / (q * q * q)) * 1.5 * MJD;
			g = Math.sqrt(y * y + 1);
			s = y + g;
			// With W = cbrt(y + sqrt(y² + 1)), s = W - 1/W is the closed-form root of s³ + 3s =
			// 2y.
			s = Math.cbrt(s);
			s = s - 1 / s;
			x = s * s * (1 - e) / z;
			stumpff(x, st);
			// z is refined from the Stumpff term. For e = 1 and x = 0, st[2] = 1/6 gives z = 0.5,
			// the starting value.
			z = 3 * e * st[2];
			zl++;
		} while (Math.abs(x - x_old) >= eps && (zl < 20));
		if (zl == 20) {
			Log.d(TAG, " Iteration convergence problem in EphemUtils.PARABELKOORD"); }
		double[] Kxy = new double[2];
		double[] Kpol = new double[2];
		double[] Kxyz = new double[3];
		// x points to perihelion and y along the direction of motion in the orbit plane.
		Kxy[0] = q * (1 - (st[1] * s * s) / z);
		Kxy[1] = q * Math.sqrt((e + 1) / z) * s * st[0];
		AstroUtils.cartesianToPolar2(Kxy, Kpol);
		// Rotate within the orbit plane by N first, then tilt by the inclination, then add w.
		// Changing this order changes the resulting direction.
		Kpol[0] = Kpol[0] + N;
		AstroUtils.polarToCartesian2(Kpol, Kxy);
		Kxyz[0] = Kxy[0];
		Kxyz[1] = Kxy[1] * Math.cos(i);
		Kxyz[2] = Kxy[1] * Math.sin(i);
		AstroUtils.cartesianToPolar3(Kxyz, koord);
		koord[0] = koord[0] + w;

	}

	/**
	 * A function to solve the equation of an hyperbolic orbit, whereby: e is the 
	 * eccentricity of the orbit, N is the mean anomaly after a time t, H is the 
	 * corresponding hyperbolic anomaly. 
	 * The relation is: e * sinh(H) - H = N.
	 * 
	 * @param N Angle after time t
	 * @param e Eccentricity 
	 * @return H
	 */
	public static double HYPANOM(double N, double e) {
		double D = 1.8;
		// The starting guess comes from sinh H ≈ e^|H|/2 for large |H|. Adding 1.8 keeps the
		// logarithm finite and positive at N = 0.
		double H = Math.log(Math.abs(N) * 2 / e + D);
		// The equation is odd in H, so a negative mean anomaly has a negative root.
		if (N < 0) 
			H = -H;
		int i = 0;
		double eh = Math.exp(H);
		double ehi = 1 / eh;
		double sh = (eh - ehi) * 0.5;
		double ch = (eh + ehi) * 0.5;
		double fo = e * sh - H - N;// fo ist Abweichung
		// Newton iteration with derivative e·cosh H - 1. The tolerance grows with |H + N|, and
		// after 15 steps the last estimate is returned with only a log entry.
		while (Math.abs(fo) > (Math.abs(H + N) + 1) * 1e-10 && i < 15) {
			H = H - fo / (e * ch - 1);
			eh=Math.exp(H);
			ehi=1/eh; 
			sh=(eh-ehi)*0.5;
			ch=(eh+ehi)*0.5;
			fo = e * sh - H - N;
			i++;
		}
		if (i >= 15) { 
			Log.d(TAG, " Iteration convergence problem in EphemUtils.HYPANOM"); 
		}
		return (H);
	}

	/**
	 * A procedure to calculate the orbit of a hyperbolic path
	 * 
	 * @param JD Julian Date
	 * @param TP Epoch of periheldistance
	 * @param q Periheldistance
	 * @param e Eccentricity
	 * @param i Inclination
	 * @param w Longitude of node
	 * @param N Argument of perihelion
	 * @param koord Resulting coordinates
	 */
	public static void HyperbelKoord(double JD, double TP, double q, double e,
			double i, double w, double N, double[] koord) {
		double F = AstroUtils.KGAUSS; // k in Meeus 
		// The sign of q is dropped; AsteroidLBR passes 1 / n, the semi-axis it derived.
		q = Math.abs(q);
		double a = q; 
		double n = F / Math.sqrt(a);
		n = n * (JD - TP) / a;
		double H = HYPANOM(n, e);
		double eh = Math.exp(H);
		double ehi = 1 / eh;
		// sqrt(e² - 1) is only real for e >= 1; e < 1 gives NaN.
		double b = Math.sqrt((e + 1) * (e - 1));
		double[] Kxy = new double[2];
		double[] Kpol = new double[2];
		double[] Kxyz = new double[3];
		// Hyperbolic position relative to the focus: x = a(e - cosh H), y = b·a·sinh H.
		Kxy[0] = a * (e - (eh + ehi) * 0.5);
		Kxy[1] = b * a * (eh - ehi) * 0.5;
		AstroUtils.cartesianToPolar2(Kxy, Kpol);
		Kpol[0] = Kpol[0] + N; 
		AstroUtils.polarToCartesian2(Kpol, Kxy);
		Kxyz[0] = Kxy[0];
		Kxyz[1] = Kxy[1] * Math.cos(i);
		Kxyz[2] = Kxy[1] * Math.sin(i);
		AstroUtils.cartesianToPolar3(Kxyz, koord);
		koord[0] = koord[0] + w;

	}

	/**
	 * A procedure to calculate the orbit of an elliptic path
	 * 
	 * @param M Mean anomaly
	 * @param a Half ellipsis axis
	 * @param e Eccentricity
	 * @param i Inclination
	 * @param w Longitude of node
	 * @param N Argument of perihelion
	 * @param koord Koordinates
	 */
	public static void EllipticKoord(double M, double a,
			double e, double i, double w, double N, double[] koord) {
		double[] kpol = new double[2];
		double[] kxyz = new double[3];
		double[] kxy = new double[2];
		double E, E_old;
		M = AstroUtils.realMod(M, TWO_PI); // Range 0 to 2PI - modified
		E_old = M;
		// Fixed-point iteration E = M + e sin E. It converges for e < 1, but slowly near 1, and
		// has no pass limit.
		do {
			E = M + e * Math.sin(E_old); // eccentric anomaly in rad
			if (!(Math.abs(E - E_old) > 1e-7)) {
				E = AstroUtils.realMod(E, TWO_PI); // Range 0 to 2PI - modified
				// kpol holds polar values here: [1] is the radius a(1 - e cos E)
				// and [0] the true anomaly.
				kpol[1] = a * (1 - e * Math.cos(E));
				// The formula is tan(v/2) = sqrt((1+e)/(1-e))·tan(E/2). Because atan returns
				// -pi/2..pi/2, v lies in -pi..pi: E = 3.5 rad with e = 0 gives v = 3.5 - 2pi,
				// which is the same direction.
				kpol[0] =
						2 * Math.atan(Math.tan(E / 2)
								* Math.sqrt((1 + e) / (1 - e)));
				kpol[0] = kpol[0] + N;
				AstroUtils.polarToCartesian2(kpol, kxy);
				kxyz[0] = kxy[0];
				kxyz[1] = kxy[1] * Math.cos(i);
				kxyz[2] = kxy[1] * Math.sin(i);
				AstroUtils.cartesianToPolar3(kxyz, koord);
				koord[0] = koord[0] + w;
				return;
			}
			E_old = E;
		} while (true);
	}

	/**
	 * Procedure to calculate the position of a comet or asteroid. 
	 * 
	 * @param JD the Julian date
	 * @param mp orbital elements
	 * @param coords resulting coordinates
	 */
	public static void AsteroidLBR(double JD, OrbElem mp, double[] coords) {
		final double RAD = Math.toRadians(5.0);
		double F = AstroUtils.KGAUSS; // gauss parameter
		double a = mp.getSemimajorAxis();
		double b = Math.abs(1.0 - mp.eccentricity);
		double M0, TP = mp.perihelionTime;
		double n;
		if (TP == 0.0) TP = mp.calcPerihelionJD();


		// A zero semi-major axis is replaced by q / |1 - e|. For e = 1 this makes n = 0 and a
		// infinite, and the e == 1 test below then takes the parabola branch.
		if (!(a == 0.0))
			n = 1/a;
		else {
			n = b / mp.perihelionDistance;
			a = 1/n;
		}

		// A given mean anomaly is advanced from the osculation epoch; otherwise it is counted from
		// the perihelion time.
		if (!(mp.meanAnomaly == 0.0))
			M0 = mp.meanAnomaly + (F * (JD - mp.epochOfOsculation)) / Math.sqrt(a * a * a);
		else
			M0 = (F * (JD - TP)) / Math.sqrt(a * a * a);
		double[] koord = new double[3];
		// Near perihelion (M0 below 5°) with e within 0.1 of 1, or with e exactly 1, the parabolic
		// solution is used instead of the Kepler iteration.
		if (M0 < RAD && b < 0.1 || mp.eccentricity == 1) {
			ParabelKoord(JD, TP, mp.perihelionDistance, mp.eccentricity, mp.inclination,
					mp.longitudeOfAscendingNode, mp.argumentOfPerihelion, koord);
		}
		else if (mp.eccentricity < 1) {
			EllipticKoord(M0, a, mp.eccentricity,
					mp.inclination, mp.longitudeOfAscendingNode,
					mp.argumentOfPerihelion,koord);
		} else {
			// 1 / n equals the semi-axis a derived above.
			HyperbelKoord(JD, TP,	1 / n, mp.eccentricity,
					mp.inclination, mp.longitudeOfAscendingNode,
					mp.argumentOfPerihelion,koord);
		}
		AstroUtils.redEcl(koord, coords, mp.equinoxOfElements, JD);
	}

	/**
	 * Procedure for the calculation of nutation of the ecliptic reference system. 
	 * The parameters are: JD - the Julian Date, 
	 * [0]RA, [1]DEC, [2]R rel. to the average vernal equinox of of the date in RA/DEC, 
	 * which will be replaced by the shifted coordinates
	 *  
	 * @param JD calculation date
	 * @param koord coordinates
	 */
	public static void Nutat_Aeq(double JD, double[] koord) {
		// T is in Julian centuries from J2000.0. The fundamental arguments are fractions of a
		// revolution, scaled to radians.
		double T = (JD - AstroUtils.JD2000) / 36525.0;
		double D = AstroUtils.frac(0.993133 + 99.997306 * T);
		D = D * TWO_PI;
		double M = AstroUtils.frac(0.827362 + 1236.853087 * T);
		M = M * TWO_PI;
		double M1 = AstroUtils.frac(0.259089 + 1342.227826 * T);
		M1 = M1 * TWO_PI;
		double Om1 = AstroUtils.frac(0.347346 - 5.372447 * T);
		Om1 = Om1 * TWO_PI;
		// Mean obliquity in radians.
		double OE = 0.4090928 - 0.00022696 * T;
		double jal = -17.20 * Math.sin(Om1) - 1.319 * Math.sin(2.0 * (M1 - M + Om1));
		jal = jal - 0.227 * Math.sin(2.0 * (M1 + Om1));
		jal = jal + 0.206 * Math.sin(2.0 * Om1) + 0.143 * Math.sin(D);
		// There are 206264.8062 arcseconds per radian.
		jal = jal / 206264.8062; // arc seconds to rad
		double deps = 9.203 * Math.cos(Om1) +	0.574 * Math.cos(2.0 * (M1 - M + Om1));
		deps = deps + 0.098 * Math.cos(2.0 * (M1 + Om1)) - 0.090 * Math.cos(2.0 * Om1);
		deps = deps / 206264.8062; // arc seconds to rad
		double sinjal = jal * Math.cos(OE);
		double cosjal = jal * Math.sin(OE);
		double[] korv = new double[3];
		MathOps.polarToCartesian(korv, koord[0], koord[1], koord[2]);
		double px = -(sinjal * korv[1] + cosjal * korv[2]); 
		double py = sinjal * korv[0] - deps * korv[2];
		double pz = cosjal * korv[0] + deps * korv[1];
		korv[0] = korv[0] + px;
		korv[1] = korv[1] + py;
		korv[2] = korv[2] + pz;
		MathOps.cartesianToPolar(korv, koord);
	}

	/**
	 * Procedure to correct coordinates for the annual aberration caused by the
	 * motion of the earth.
	 * The parameters are:
	 * JD is the Julian Date
	 * koord - input: coordinates to be corrected, output: the corrected coordinates.
	 * 
	 * @param JD the date
	 * @param koord coordinates
	 */
	public static void Aberration(double JD, double[] koord) {
		// 0.0056932° is 20.4955 arcseconds.
		double abkonst = Math.toRadians(0.0056932);// aberration constant in radians
		double T = (JD - AstroUtils.JD2000) / 36525.0;
		double sunlong = calcSunLon(JD); // Sun longitude in rad
		double e = 0.016708617 - 0.000042037 * T - 0.0000001236 * T * T;
		double meanlong = Math.toRadians(102.93735 + 0.71953 * T + 0.00046 * T * T);
		// The division by cos(latitude) grows without bound near the ecliptic poles.
		double dphi = (-abkonst * Math.cos(sunlong - koord[0]) + abkonst * e
				* Math.cos(meanlong - koord[0]))
				/ Math.cos(koord[1]);
		double dep = -abkonst * Math.sin(koord[1]) * (Math.sin(sunlong - koord[0]) - e
						*Math.sin(meanlong - koord[0]));
		koord[0] = koord[0] + dphi;
		koord[1] = koord[1] + dep;
	}

	/**
	 * Returns Elongation angle in rad
	 * 
	 * @param Mpolar_lon Planet geocentric ecl. longitude
	 * @param Mpolar_lat Planet geocentric ecl. latitude
	 * @param sol_lon Sun's geocentric ecl. longitude
	 * @return Elongation angle 
	 */
	public static double Elongation(double Mpolar_lon, double Mpolar_lat,
			double sol_lon) {
		double cbl, d;
		cbl = Math.cos(Mpolar_lat);
		// acos gives 0..pi; the sign of sin(Δlon) makes the result positive east of the Sun and
		// negative west of it.
		d = Math.acos(cbl * Math.cos(Mpolar_lon - sol_lon)); // result is in rad
		if (Math.sin(Mpolar_lon - sol_lon) < 0.0)
			d = -d;
		return d;
	}

	/**
	 * Returns Elongation angle between Planet and Sun, in rad
	 * with the help of Elongation(planet_polar_lon,planet_polar_lat,sol_lon)
	 * @param data planet coordinates
	 * @return Elongation angle, 0 if the data is not initialized
	 */
	public static double Elongation(PlanetData data) {
		double dd;
		try {
			dd = Elongation(data.getEclipticLon(), data.getEclipticLat(), data.getSolarLon());
		} catch (NoInitException e) {
			// A returned 0 for missing data cannot be told apart from a conjunction.
			Log.d("Elongation:","NoInitException!");
			dd = 0.0;
		}
		return dd;
	}

	/**
	 * Function TopozReduktion is used to reduce the geocentric to local coordinates
	 * Parameters are planet coordinates (koord), date, mjd, geographic longitude (glon)
	 * and latitude (glat, in degrees).
	 * parallax is calculated from R0
	 * 
	 * @param koord the coordinates
	 * @param mjd Julian Date
	 * @param glon geographic longitude
	 * @param glat geographic latitude in degrees
	 */
	public static void TopozReduktion(double[] koord, double mjd, double glon, double glat) {
		double R0 = 4.2563738511707793e-05; //calculated from parallax
		// Local sidereal time converted at 15 degrees per hour.
		double sg = AstroUtils.sternzeit(mjd, glon) * 15.0; // degrees
		double[] observer = new double[3];
		double[] rechtwinkelig = new double[3];
		MathOps.polarToCartesian(rechtwinkelig, koord);
		// The observer is placed on a sphere of radius R0 using glat directly, so koord[2] must be
		// in the same distance unit as R0.
		MathOps.polarToCartesian(observer, Math.toRadians(sg), Math.toRadians(glat), R0);
		rechtwinkelig[0] = rechtwinkelig[0] - observer[0];
		rechtwinkelig[1] = rechtwinkelig[1] - observer[1];
		rechtwinkelig[2] = rechtwinkelig[2] - observer[2];
		AstroUtils.cartesianToPolar3(rechtwinkelig, koord);
	}

	/**
	 * "iterate" the moon phase, as used in procedure MoonPhases:
	 * moves the date to the nearest exact quarter phase of the moon.
	 * @param jd the Julian Day
	 * @return modified jd
	 */
	private static double IteratePhase(double jd) {
		// 1/4000 day is about 21.6 seconds; at most 20 passes are made.
		double limit = 1.0 / 4000;// Limit in Tagen
		int n = 0;
		double dd;
		do {
			// After realMod and the -3 shift, dd lies in -3 .. 4.38 days. A date up to 4.38 days
			// after a quarter moves back to that quarter, and a date up to 3 days before one moves
			// forward to it.
			dd = LunarCalc.ageOfMoonInDays(jd) + 3;// shift so the deviation lies in -3 .. PHASE_DUR - 3
			dd = AstroUtils.realMod(dd, PHASE_DUR);
			dd = dd - 3;
			jd = jd - dd;
			n++;
		} while (Math.abs(dd) > limit && n < 20);
		return (jd);
	}

	/**
	 * Moon Phase procedure
	 *  
	 * @param mjd the Julian day
	 * @param phase dates of the most recent quarter phase and the three following ones
	 * @return the current quarter (0 to 3)
	 */
	public static int MoonPhases(double mjd, double[] phase) {
		double luphase = LunarCalc.ageOfMoonInDays(mjd);
		// Ages below one synodic month give 0 to 3; an age of 10 days gives floor(10 / 7.383) = 1.
		int res = (int)Math.floor(luphase / (PHASE_DUR)); // quarter --> 0-->3
		// For an age of 10 days this moves back 10 - 7.383 = 2.617 days, to the last quarter.
		mjd = mjd - AstroUtils.realMod(luphase, PHASE_DUR); // most recent quarter phase
		phase[0] = IteratePhase(mjd);
		phase[1] = IteratePhase(phase[0] + PHASE_DUR);
		phase[2] = IteratePhase(phase[1] + PHASE_DUR);
		phase[3] = IteratePhase(phase[2] + PHASE_DUR);
		return res;
	}

	/**
	 * The function NewMoons calculates the NewMoon corresponding 
	 * to a given mjd, and the following one.
	 * @param mjd the Julian Day
	 * @param NewMoon the New Moons
	 */
	public static void NewMoons(double mjd, double[] NewMoon) {
		double luphase = LunarCalc.ageOfMoonInDays(mjd);
		// Subtracting the age lands near the preceding new moon, and IteratePhase snaps to that
		// quarter.
		mjd = mjd - luphase; // first day nearest to mjd
		NewMoon[0] = IteratePhase(mjd); //Result = nearest NewMoon
		NewMoon[1] = IteratePhase(NewMoon[0] + AstroUtils.LUNATIONTIME); // one synodic month later
	}


	/**
	 * Returns favorable Aspect date, mjd mode.
	 * 
	 * @param indi Planet index: 3=Earth, 11=asteroid or comet
	 * @param mp orbital elements for asteroid or comet
	 * @param JD initial Julian day
	 * @param forwd forward search in time or not (backward) to find solution
	 * @param konj true to search for an opposition, false for a conjunction
	 * @return Julian Date, -1 if no valid value was found
	 */
	public static double AspectFinder(int indi, OrbElem mp, double JD, boolean forwd,
			boolean konj) {
		// Earth itself and index 0 have no aspect, so the start date is returned unchanged.
		if (indi == 3 || indi == 0)
			return (JD);
		double HalfSatObs_Angle = AstroUtils.degRad(20.0);
		// hphi0 starts at 999 so that the first |phi| > |hphi0| test is false.
		double lon, phi, phid, dphi, hphi0 = 999.0;
		double dtage, dt2;
		int l;
		double swstep;
		ObsInfo info = new ObsInfo();
		Log.d("Aspect Iteration", DateTimeUtils.YMDStrg(JD, 0)+"  Start, Opposition: "+konj+"   forw: "+forwd);
		dt2 = 1.0;
		swstep = 1.0;
		l = 0;
		do {
			PlanetData earthobj = new PlanetData();
			double Earthlon = earthobj.calcLon(3, JD, info); // 3 = Earth
			PlanetoidData coordobj = new PlanetoidData(mp);
			lon = coordobj.calcLon(indi, JD, info); // ecliptic longitude of planet
			if (konj) {
				Earthlon = Earthlon - Math.PI;
			} // opposition	: shift by 180 deg
			if (forwd) {//forward
				while (Earthlon > (lon + HalfSatObs_Angle)) {
					Earthlon = Earthlon - TWO_PI;
				}
			}
			else {// backward
				while (Earthlon < (lon - HalfSatObs_Angle)) {
					Earthlon = Earthlon + TWO_PI;
				}
			}

			phi = Earthlon - lon;
			phi = AstroUtils.latAngle(phi); // transform to range from -180 to +180 deg
			// Eccentricities of 0.9 or more use the damped stepping below instead of the
			// relative-motion estimate.
			if (indi == 11 && !(Math.abs(mp.eccentricity) < 0.9)) { // for asteroids with high eccentricity
				dphi = AstroUtils.latAngle(phi - hphi0);
				if (l > 1) { // start with second iteration
					if (((Math.abs(dphi) * DEGFAKT) > Math.abs(swstep))) {
						dt2 *= 0.5;// if 2 step sizes are too far apart, do bisection (0.5)
					}
				}
				if (Math.abs(phi) < HalfSatObs_Angle) { // small enough to use quadratic
					if (Math.abs(phi) > Math.abs(hphi0)) { 
						dt2 *= -0.5;// check if result has grown and take opposite direction
					}
					else {
						if (Math.abs(dphi) * DEGFAKT < Math.abs(swstep) / 2.0) {
							if (l > 1) {
								//if last stepsize histories were smaller than current, increase the step size
								dt2 *= 1.2;
							}
						}
					}
				}
				// The step uses the fixed rate of table entry 4 whatever the object, clamped to
				// ±30 days.
				dtage = phi / PLANET_RADS_PER_DAY[4];
				if (dtage > 30) {
					dtage = 30.0;
				} //limit step size
				if (dtage < -30.0) {
					dtage = -30.0;
				}
				// if it is so small that phi is within 20 deg., 
				// use quadratic, else step size proportional to angle.
				if ((Math.abs(phi)) < HalfSatObs_Angle) { //Phi < 20 deg
					dtage = dtage * 0.5; //quadratic in 1:2 and 2:1 stepsize ranges
				}
				if ((Math.abs(phi)) > HalfSatObs_Angle) { // far away: step in search direction
					dtage = Math.abs(dtage);  
					if (!forwd) { //forward / backward defines ranges
						dtage = -dtage;
					}
				}
				hphi0 = phi;
				swstep = dtage;
				dtage = dtage * dt2; 	
			}  
			else { //planets and asteroids at low eccentricity
				phid = (PLANET_RADS_PER_DAY[indi] - PLANET_RADS_PER_DAY[3]) ; // rad/day relative speed of planet
				dtage = phi / phid;
				if ((swstep != 0) && (swstep != dtage)) { // step size factor smaller for close searches
					// Secant-style acceleration: with a previous step of 10 days and a new raw
					// step of 5 days, dt2 = 10 / (10 - 5) = 2, so the applied step is doubled,
					// while swstep keeps the raw step for the next comparison.
					dt2 = swstep / (swstep - dtage);
				} 
				else {
					dt2 = 1.0;
				}
				// A factor outside 0.5 to 2.0 falls back to 1.0, so one step is never scaled by
				// more than a factor of two.
				if (!(dt2 > 2.0) && !(dt2 < 0.5)) { // keep the step size factor in the range 0.5 - 2.0
					swstep = dtage;
				}
				else { // outside that range, reset the factor
					swstep = dtage;
					dt2 = 1.0;
				}
				dtage = dtage * dt2; // transform corresponding to stepwidth change
			}

			JD = JD + dtage;
			l++;
		} while (Math.abs(swstep) > (1.0 / 1440.0) && l < 100); // 1 minute precision
		Log.d("Aspect Iteration", "Finish, result valid: "+(Math.abs(swstep) <= (1.0/1440.0)));
		if (Math.abs(swstep) <= (1.0 / 1440.0))
			return(JD);
		else		
			return(-1.0); //Error indicator - no valid value
	}

	/**
	 * AspectIteration, which is used to find adjacent appropriate
	 * aspect of side with 3 values, AspectFinder is used at first.
	 * Result is VektAspect, with index 0 = referencing the previous appropriate value, 
	 * index 1 = referencing the value around the mjd, and the index 2 
	 * = referencing the following appropriate value. Result (function value) is
	 * +1 : the directly preceding is above mjd, 
	 * 0 : OK. -1 is negativ (no success, there is no appropriate value).
	 * HalfSynTime : Time value indicating the duration between one conjunction,
	 * on which takes place to the next. It is calculated from the synodic periods.
	 * @param indi Planet index: 3=Earth, 11=asteroid or comet
	 * @param mp orbital elements for the asteroid or comet
	 * @param mjd given day 
	 * @param VektAspect result
	 * @return side
	 */
	public static int AspectTable(int indi, OrbElem mp, double mjd,	double[] VektAspect) {
		double HalfSynTime, semimajor, qq;
		if (indi == 11) { // asteroid or comet: estimate its mean daily motion
			if (mp.eccentricity < 0.99) {
				semimajor = mp.getSemimajorAxis();
				// By Kepler's third law the mean motion scales as a^-1.5, so a = 4 AU gives one
				// eighth of Earth's rate. This writes a shared static entry that AspectFinder and
				// later calls read.
				PLANET_RADS_PER_DAY[indi] = PLANET_RADS_PER_DAY[3] / Math.sqrt(semimajor*semimajor*semimajor);
			}
			else
				PLANET_RADS_PER_DAY[indi] = PLANET_RADS_PER_DAY[4];
		}
		// Half the synodic period: for table entry 4, pi / (0.017203 - 0.009146) is about 390
		// days.
		HalfSynTime = Math.PI / Math.abs(PLANET_RADS_PER_DAY[indi] - PLANET_RADS_PER_DAY[3]);// Half days
		// highly eccentric orbits: limit halfsyntime
		if (indi == 11 && mp.eccentricity > 0.95) {
			HalfSynTime = 40.0;
		}
		Log.d("Aspect Table", "HalfSynTime: " + HalfSynTime);
		Log.d("Aspect Table", "Start #1 "+DateTimeUtils.YMDStrg(mjd, 0) + 
			"  (find next opposition / inf. conj.)");
		VektAspect[1] = AspectFinder(indi, mp, mjd, true, true);
		if (VektAspect[1] > 0.0) { //time of conjunction/opposition
			// A result on or before mjd is pushed one synodic period ahead and searched again.
			if (VektAspect[1] <= mjd) { // result lies before mjd, search the next one
				Log.d("Aspect Table", "Find #1   " + DateTimeUtils.YMDStrg(mjd, 0) +
					"  (find next opposition)");
				VektAspect[1] = AspectFinder(indi, mp, (VektAspect[1] + 2 * HalfSynTime), true, true);
			}
			if (VektAspect[1] < 0.0) {
				return(-1); //Error indication value
			}
			Log.d("Aspect Table", "Find #0 a " + DateTimeUtils.YMDStrg(mjd, 0) +
				"  (find conjunction before)");
			qq = AspectFinder(indi, mp, (VektAspect[1] - HalfSynTime),
					false, false);
			VektAspect[0] = qq;
			// Returns 0 without this call setting VektAspect[2].
			if (qq < 0.0) { // also a negative value at the Result
				return (0);
			} // keine Qualitaet für den gewünschten Zeitpunkt
			if (qq <= mjd) { // conjunction lies before mjd
				Log.d("Aspect Table", "Find #2   " + DateTimeUtils.YMDStrg(mjd, 0) +
					"  (find conjunction after)");
				VektAspect[2] = AspectFinder(indi, mp,	(VektAspect[1] + HalfSynTime), true, false);
				return (0);
			}
			else { // the conjunction lies after mjd
				// The conjunction follows mjd, so the entries shift: it becomes the middle value,
				// and the earlier opposition is searched for index 0.
				VektAspect[2] = VektAspect[1];
				VektAspect[1] = qq;
				Log.d("Aspect Table", "Find #0 b " + DateTimeUtils.YMDStrg(mjd, 0) +
					"  (find opposition before)");
				VektAspect[0] = AspectFinder(indi, mp, (VektAspect[1] - HalfSynTime), false, true);
				return (1);
			}

		}
		else { 
			VektAspect[0] = -1.0;
			VektAspect[1] = -1.0;
			VektAspect[2] = -1.0;
			Log.d("Aspect Table", "Invalid values");
			return (-1); //returns error indicator
		}
	}

	/**
	 * MaxElongationFind, used to calculate the approximate day of maximum elongation. 
	 * Parameter: indi is the number of the planet, mjd is the approximate date of the maximum value.
	 * Result: MaxSchbReihe[0] is the mjd of greatest eastern (western) elongation of Mercury and Venus, 
	 * result: MaxSchbReihe[1] is the corresponding elongation in RAD 
	 * (positive / negative angle value for eastern / western elongation).
	 * @param indi Planet index
	 * @param mjd Julian Calendar date
	 * @param MaxSchbReihe the result
	 */
	public static void MaxElongationFinder(int indi, double mjd, double[] MaxSchbReihe) {
		double dd = 0.0;
		if (!(indi == 1 || indi == 2)) { // ...No Venus or Mercury 
			MaxSchbReihe[0] = 0.0;
			MaxSchbReihe[1] = 0.0;
		}
		double HalfSatObs_Angle = AstroUtils.degRad(20.0);
		double slon = 0.0, sdau, snext, dtag;
		ObsInfo info = new ObsInfo();
		PlanetData planet_obj = new PlanetData(indi, mjd, info);
		try {
			slon = planet_obj.getSolarLon() + Math.PI; // anti-solar longitude
			dd = planet_obj.getPolarLon();
		} catch (NoInitException e) {
			MaxSchbReihe[0] = 0.0;
			MaxSchbReihe[1] = 0.0;
			Log.d("MaxElongationFinder", "NoInitException!");
		}
		do {
			slon = slon - dd; // anti-solar longitude relative to the planet
			dd = TWO_PI;
		} while (slon > Math.PI);
		while (slon < -Math.PI) {
			slon = slon + TWO_PI; // reduce to range -PI to +PI
		}

		planet_obj = new PlanetData(indi, mjd, info);
		//  in radians
		snext = Elongation(planet_obj);
		dtag = 5.0; // initial step size in days

		do {
			planet_obj = new PlanetData(indi, mjd + dtag, info);
			sdau = Elongation(planet_obj);
			// Magnitudes are compared, so the search climbs to the nearest local maximum of
			// |elongation| from the start date.
			if (!((Math.abs(sdau) < Math.abs(snext))))  // if sdau is not smaller than snext
			{
				mjd = mjd + dtag; // new distance to next day
				snext = sdau;
			} 
			else
			{
				// Reversing and scaling by -0.35 gives steps of 5, -1.75, 0.61, -0.21, 0.075,
				// -0.026 and 0.009 days; the loop ends below 0.02 day, about 29 minutes.
				dtag = dtag * (-0.35); // overshot: reverse and reduce the step width
			}
		} while (Math.abs(dtag) > 0.02);

		MaxSchbReihe[0] = mjd; // elongation date
		MaxSchbReihe[1] = snext; // elongation in rad

	}

	/**
	 * Function to return the Sun longitude in range -PI to +PI
	 * @param mjd modified Julian Day
	 * @return Sun's ecliptic longitude in radians
	 */
	public static double calcSunLon(double mjd) {
		ObsInfo info = new ObsInfo();
		PlanetData earth = new PlanetData();
		// calcLon(3) is the geocentric Sun longitude in 0 .. 2pi; only values above pi are
		// wrapped.
		double lon = earth.calcLon(3, mjd, info);
		while (lon > Math.PI) lon -= TWO_PI;
		return lon;
	}
	
	/**
	 * Function to find day when Sun is at specified longitude (in rad)
	 * @param mjd guess date of event
	 * @param rlon specified longitude
	 * @return date when the Sun reaches the longitude
	 */
	public static double sunLonFinder(double mjd, double rlon) {
		ObsInfo info = new ObsInfo();
		PlanetData earth = new PlanetData();
		// target longitude corrected for nutation and a constant offset
		double target = rlon - Math.toRadians(new Nutation(AstroOps.toMillenia(mjd)).getDPhi()/3600.0) +
            Math.toRadians(0.005833333333333334);
		double R;
		double sunlon;
		double step;
	    do {
		   sunlon = earth.calcLon(3, mjd, info);
		   R = target - sunlon;
		   while (R > Math.PI) R = R - TWO_PI;
		   while (R < -Math.PI) R = R + TWO_PI;
		   // Newton-like step using Earth's mean rate. The loop stops when a step falls below 3
		   // seconds (3/86400 day) and has no pass limit.
		   step = R/PLANET_RADS_PER_DAY[3];
		   mjd = mjd + step;
	    } while (Math.abs(step) > 3/86400.0);	 // 3 seconds precision
		return mjd;
	}

}
