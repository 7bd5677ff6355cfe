/*
 * Converts between Julian Dates (day counts with a fractional day), calendar dates, clock times
 * and durations, and formats them as text. Zone offsets in hours join a JD as JD + hours/24, with
 * 0.5 added where days must start at midnight instead of noon. gregDatCalc turns a JD into year,
 * month and fractional day, and the date, date-time and year helpers build on it. jdCalc goes the
 * other way, and Cal2JulDat, nowJulDat, millis2JulDat and julDat2Millis bridge to Calendar and
 * epoch milliseconds. CalcDeltaT and CalcDeltaUTC return time-scale differences in days from
 * piecewise polynomials and a table of step dates.
 */
package sylelor.utils;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DateTimeUtils {
	public static final String TAG = "DateTimeUtils";

	/** Facheinheitlich Datum */
	public final static String DEFAULT_DATE_FORM = "yyyy - MM - dd";
	/** Facheinheitlich Uhrzeit ohne RDZ */
	public final static String DEFAULT_TIME_FORM = "HH:mm:ss";
	/** Zwischenraum zw. Datum und Zeit */
	public final static String DEFAULT_DATETIME_SEPARATOR = "  ";
	/** Facheinheitlich Datum/Uhrzeit ohne RDZ */
	public final static String DEFAULT_DATETIME_FORM = DEFAULT_DATE_FORM + DEFAULT_DATETIME_SEPARATOR + DEFAULT_TIME_FORM;

	/** Besselsche Epoche B1950.0 */
	public static final double JD1950 = 2433282.423;
	/** 2000 January 1.5 */
	public static final double JD2000 = 2451545.0; // Julianisches Datum 2000
	/** 1858 November 17, 0.00 Uhr. "modified Julian Date" */
	public static final double JD_MJD0 = 2400000.5;

	/** Schutz vor Rundungsfehlern an Tagesgrenzen */
	public static final double JD_ROUND_PREVENTER = 1.e-8;


	/**
	 * The day slot holds a time-of-day fraction, which the int cast drops rather than rounds,
	 * while year and month print through %02.0f.
	 */
	public static String YMDStrg(double JD, double JD_zone) {

		double[] date = new double[3];
		gregDatCalc(JD, JD_zone, date);
		return String.format("%02.0f - %02.0f - %02d", date[0], date[1], (int)date[2]);
	}


	/**
	 * Milliseconds become days by dividing by 86,400,000; e.g. 5,400,000 ms is 0.0625 days,
	 * printed as "01:30:00".
	 */
	public static String HMSDurStrg(long duration, boolean plusInPositives) {
		return HMSDurStrg(duration / (24.* 60 * 60 * 1000), plusInPositives);
	}

	public static String HMSDurStrg(Locale locale, long duration, boolean plusInPositives) {
		return HMSDurStrg(locale, duration / (24.* 60 * 60 * 1000), plusInPositives);
	}

	public static String HMSDurStrg(double JD_Duration, boolean plusInPositives) {
		return HMSDurStrg(Locale.getDefault(), JD_Duration, plusInPositives);
	}

	/** Zeit -> Stunden:Min.:Sek. */
	public static String HMSDurStrg(Locale locale, double JD_Duration, boolean plusInPositives) {

		double fStunden;
		int iMinuten;
		int iWholePart;
		// Only strictly negative input gets "-"; zero and positive values get "+" only when
		// plusInPositives is set.
		String strVZ = (JD_Duration < 0) ? "-" : (plusInPositives) ? "+" : "";
		// Half a second, in days, is added so the truncations below round to the nearest second;
		// e.g. 3599.8 s becomes 3600.3 s and prints "01:00:00".
		double fZeitweise = Math.abs(JD_Duration) + 0.5 / (24 * 60 * 60);
		fZeitweise *= 24;

		// Hours are not wrapped at 24, so 1.125 days prints as "27:00:00".
		iWholePart = (int) fZeitweise;
		fZeitweise = fZeitweise - iWholePart;
		fZeitweise *= 60;
		fStunden = iWholePart;

		iWholePart = (int) fZeitweise;
		fZeitweise = fZeitweise - iWholePart;
		fZeitweise *= 60;
		iMinuten = iWholePart;

		// Subtracting 0.5 before rounding cancels the half second added above, so this step only
		// truncates the already rounded seconds.
		iWholePart = (int) Math.round(fZeitweise - 0.5);
		return String.format(locale, strVZ + "%02d:%02d:%02d", (int) fStunden, iMinuten, iWholePart);
	}


	/**
	 * Negative input yields the placeholder instead of a signed duration.
	 */
	public static String formatDays(double days) {
		return (days >= 0) ? HMSDurStrg(days, false) : "--:--:--";
	}


	public static String MSDurStrg(double JD_Duration, boolean plusInPositives, int DK) {
		return MSDurStrg(Locale.getDefault(), JD_Duration, plusInPositives, true, DK);
	}

	/** Zeit -> Min:Sek. */
	public static String MSDurStrg(Locale locale, double JD_Duration, boolean plusInPositives, int DK) {
		return MSDurStrg(locale, JD_Duration, plusInPositives, true, DK);
	}

	/**
	 * The whole part of JD_Duration becomes the first field and the fraction times 60 the second
	 * field; e.g. 2.5 with plus sign, zeros and DK 0 gives "+02:30".
	 */
	public static String MSDurStrg(Locale locale, double JD_Duration, boolean plusInPositives, boolean bUseZeros, int DK) {

		String strVZ, strNZ0 = (bUseZeros) ? "0" : "";
		strVZ = (JD_Duration < 0) ? "-" : (plusInPositives) ? "+" : "";
		JD_Duration = Math.abs(JD_Duration);
		int strMin = (int) JD_Duration;
		double strSec = (JD_Duration - strMin) * 60;

		// Aufrunden
		if (String.format("%." + DK + "f", strSec).startsWith("60", 0)) {
			// When the seconds would print as "60" at DK decimals, e.g. 59.7 with DK 0, one is
			// carried into the first field and the seconds reset to zero.
			strMin++;
			strSec = 0;
		}

		// Width is 2 for DK 0, else DK + 3 for two digits, the point and DK decimals; e.g. DK 1
		// gives "%04.1f" and "05.3".
		return String.format(locale, strVZ + "%" + strNZ0 + "2d:%0" + ((DK == 0) ? 2 : DK + 3) + "." + DK + "f", strMin, strSec);
	}


	/** Zeit -> Stunden:Min.:Sek. */
	public static String HMSZeitStrg(double dTime, double DTime_zone) {
		return HMSZeitStrg(dTime, DTime_zone, 0);
	}

	/** Zeit -> Stunden:Min.:Sek. */
	public static String HMSZeitStrg(double dTime, double DTime_zone, int DK) {
		return HMSZeitStrg(Locale.getDefault(), dTime, DTime_zone, DK);
	}

	/** Zeit -> Stunden:Min.:Sek. */
	public static String HMSZeitStrg(Locale locale, double dTime, double DTime_zone, int DK) {
		double[] hms = new double[3];
		// JD days begin at noon, so 0.5 is added to count from midnight; the zone hours become
		// days by /24. E.g. JD 2451545.0 with zone 1 gives a fraction near 0.5417, printed as
		// "13:00:00".
		days2HMS(AstroUtils.frac(dTime + 0.5 + JD_ROUND_PREVENTER + DTime_zone / 24.), DK, hms);
		String strFormat = "%0" + (DK + 3) + "." + DK + "f";
		return String.format(locale, "%02d:%02d:" + ((DK == 0) ? "%02.0f" : strFormat), (int) hms[0], (int) hms[1], hms[2]);
	}

	/** Zeit -> Stunden:Min. */
	public static String HMZeitStrg(double dTime, double JDZone) {
		double[] hms = new double[3];
		// The day fraction goes through AstroUtils.roundFloat with a step of one minute (1/1440
		// day); the outer frac keeps the value inside one day.
		days2HMS(AstroUtils.frac(AstroUtils.roundFloat(AstroUtils.frac(dTime + 0.5 + JD_ROUND_PREVENTER + JDZone / 24.), 1 / 1440.)), 0, hms);
		// Seconds are folded into the minutes as a fraction so %02.0f rounds to the nearest
		// minute.
		return String.format("%02.0f:%02.0f", hms[0], hms[1] + hms[2] / 60);
	}


	/** current time */
	public static String zeitStrg() {
		// The offset is the system's current one, daylight saving included.
		return zeitStrg(nowJulDat(), GetCurrentTimeZone());
	}

	/** zeit */
	public static String zeitStrg(double dTime, double DTimeZone) {

		double[] ymdhms = new double[6];
		// DK 0 gives whole seconds; the array receives year, month, day, hours, minutes, seconds
		// in that order.
		jd2YMDHMS(dTime, DTimeZone, 0, ymdhms);
		return String.format("%02.0f - %02.0f - %02.0f  %02.0f:%02.0f:%02.0f", ymdhms[0], ymdhms[1], ymdhms[2], ymdhms[3], ymdhms[4], ymdhms[5]);
	}

	/** Zeitzone in Stunden -> 'UTC +x.x h' */
	public static String UTCZeitZoneStrg(double dTimeZone) {
		// %+04.1f always shows the sign; e.g. 2 gives "UTC +2.0 h" and -5.5 gives "UTC -5.5 h".
		return String.format("UTC %+04.1f h", dTimeZone);
	}





	/** Wird direkt auf JD bezogen und miteinander in Stunden verrechnet */
	public static double getTimeZoneHrs(double JD, double JDTimeZone) {
		// A zone with the UTC id has no daylight saving rules, so getOffset returns the raw offset
		// set here and the result equals JDTimeZone apart from millisecond truncation.
		TimeZone zone = TimeZone.getTimeZone("UTC");
		zone.setRawOffset((int)(JDTimeZone * 60 * 60 * 1000));
		return zone.getOffset(julDat2Millis(JD)) / (1.0 * 60 * 60 * 1000);
	}

	/** Wird direkt auf JD bezogen und miteinander in Stunden verrechnet */
	public static double getTimeZoneHrs(double JD, TimeZone tzNow) {
		// The offset includes any daylight saving in force at the instant JD names.
		return tzNow.getOffset(julDat2Millis(JD)) / (1.0 * 60 * 60 * 1000);
	}

	/** @return e.g. 1.2345 */
	public static double GetCurrentTimeZone() {
		// Raw offset in hours plus the daylight saving in force now, not at any given date; e.g. a
		// +1 h zone in summer gives 2.0.
		double tzMillis = TimeZone.getDefault().getRawOffset();
		return tzMillis / (60.0 * 60 * 1000) + GetCurrentDSTOffset();
	}

	/** Liefert die aktuelle Sommerzeit-Differenz (TimeZone.)
	 * Falls nicht mit Sommerzeit gerechnet wird, 0 */
	public static double GetCurrentDSTOffset() {
		TimeZone tzNow = TimeZone.getDefault();
		// Savings count only when the default zone is in daylight time at the moment of the call.
		if (tzNow.inDaylightTime(new Date()))
			return tzNow.getDSTSavings() / (60.0 * 60 * 1000);
		return 0;
	}

	/** e.g. GMT+0.333 => GMT+0:20 */
	public static TimeZone getTimeZone(double tzHrs) {
		// MSDurStrg yields a signed "HH:MM" from hours, e.g. 5.5 gives "+05:30" and 0.333 gives
		// "+00:20" (19.98 minutes round to 20).
		return TimeZone.getTimeZone("GMT" + MSDurStrg(Locale.getDefault(), tzHrs, true, true, 0));
	}





	/**
	 * Liefert aktuelles JulianischesDatum bezueglich GMT
	 */
	public static double nowJulDat() {
		// A new GregorianCalendar holds local time of the default zone; Cal2JulDat subtracts the
		// current offset to reach GMT.
		return Cal2JulDat(new GregorianCalendar());
	}

	/** Millisekunden seit 1.1.1970 => JD */
	public static double millis2JulDat(long millis) {
		 // 2440587.5 is the JD of 1970-01-01 00:00 UTC; e.g. 0 ms gives 2440587.5 and 86,400,000
		 // ms gives 2440588.5.
		 return millis / (24.0 * 60 * 60 * 1000) + 2440587.5;
	}

	public static Calendar julDat2Cal(Locale locale, double JD) {
		// The calendar uses the default zone, so its fields show local time for that instant.
		Calendar cal = Calendar.getInstance(TimeZone.getDefault(), locale);
		cal.setTimeInMillis(DateTimeUtils.julDat2Millis(JD));
		return cal;
	}

	/** Liefert Julianisches Datum bezueglich GMT */
	public static double Cal2JulDat(GregorianCalendar cal) {
		int Y = cal.get(Calendar.YEAR);
		int M = cal.get(Calendar.MONTH) + 1;	// GregCal Janner=0 ; Dezember=11
		double D = cal.get(Calendar.DATE) + cal.get(Calendar.HOUR_OF_DAY) / 24.0 + cal.get(Calendar.MINUTE) / 1440.0 + cal.get(Calendar.SECOND) / 86400.0 + cal.get(Calendar.MILLISECOND) / (86400.0 * 1000);
		// The offset is the system's current one and is not read from cal, so the fields are
		// treated as local time of the default zone as it is now.
		double ZD = GetCurrentTimeZone();	// Zeitdifferenz des *Systems*
		return jdCalc(Y, M, D, ZD);
	}

	/** Liefert Julianisches Datum fuer gegeb. Datum bezueglich der Zeitzone ZD */
	public static double jdCalc(int Y, int M, int D, int h, int m, double s, double ZD) {
		// Hours, minutes and seconds fold into the day; e.g. 6 h 30 m adds 0.270833.
		return jdCalc(Y, M, D + h / 24.0 + m / 1440.0 + s / 86400.0, ZD);
	}


	/** @param D Tag inkl. Tagesbruchteil */
	public static double jdCalc(int Y, int M, double D, double ZD) {
		int A;
		// January and February count as months 13 and 14 of the year before, so a leap day falls
		// at the end of the counted year and the 30.6001 month formula holds.
		if (M <= 2) {
			Y--;
			M += 12;
		}
		// Y + M/100 + D/10000 packs the date as a number; from 1582.1015 (15 October 1582) on the
		// Gregorian correction Y/400 - Y/100 (integer division) applies, earlier dates use the
		// fixed Julian value -2.
		if (Y + M / 100.0 + D / 10000 >= 1582.1015) {	// Gregorianische Datumsangabe
			A = Y / 400 - Y / 100;
		}
		else {
			A = -2;
		}
		double B = (Y > 0) ? Math.floor(Y * 365.25) : Math.floor(Y * 365.25 - 0.75);
		// E.g. 2000-01-01.5, ZD 0: Y 1999, M 13, A -15, B 730134, month term 428, so 730134 + 428
		// - 15 + 1.5 + 1720996.5 = 2451545.0 (JD2000). Subtracting ZD/24 turns local time into
		// GMT.
		return B + Math.floor((M + 1) * 30.6001) + A + D + 1720996.5 - ZD / 24;
	}


	/** Datum/Zeit-String (Y M D [h m [s]]) -> JD */
	public static double jdCalc(String dateTimeSTRG, double ZD) {

		// Only unsigned digit runs are read, so any other character separates fields and no number
		// is negative; "2024-03-05 12:30" yields 2024, 3, 5, 12, 30.
		Pattern p = Pattern.compile("[0-9]+");	// Muster mit mind. einer Ziffer
		Matcher dateTimeZahlen = p.matcher(dateTimeSTRG);

		int Y = (dateTimeZahlen.find()) ? Integer.parseInt(dateTimeZahlen.group()) : -9999;
		int M = (dateTimeZahlen.find()) ? Integer.parseInt(dateTimeZahlen.group()) : 0;
		int D = (dateTimeZahlen.find()) ? Integer.parseInt(dateTimeZahlen.group()) : 0;
		// A missing month or day returns a fixed result for year -9999 instead of throwing.
		if (M == 0 || D == 0)	return jdCalc(-9999, 9, 9.9999, ZD);

		int h = (dateTimeZahlen.find()) ? Integer.parseInt(dateTimeZahlen.group()) : 0;
		int m = (dateTimeZahlen.find()) ? Integer.parseInt(dateTimeZahlen.group()) : 0;
		// Sind h und m gueltig?
		if (h < 0 || h >= 24|| m < 0 || m >= 60)	return jdCalc(Y, M, D, ZD);

		// Invalid hours or minutes above drop the whole time of day; invalid seconds drop only the
		// seconds.
		int s = (dateTimeZahlen.find()) ? Integer.parseInt(dateTimeZahlen.group()) : 0;
		// Ist s gueltig?
		if (s < 0 || s >= 60) return jdCalc(Y, M, D, h, m, 0, ZD);

		return jdCalc(Y, M, D, h, m, s, ZD);
	}


	/** Liefert bezueglich gegebener Zeitzone das Datum */
	public static void gregDatCalc(double JD, double zoneDiffHrs, double[] gregDat) {
		double Ja, Jb, Jc, JHj, Jd, Je;
		// The zone shift and 0.5 make days start at local midnight, the nudge keeps exact
		// boundaries from falling back a day, and floor gives the day number.
		Ja = JD + zoneDiffHrs / 24.0;	// Julianische Tag mit Zeitzone
		Ja += 0.5 + JD_ROUND_PREVENTER;
		Ja = Math.floor(Ja);

		JHj = 2299161;	// =Gregoryanischer Kalenderbeginn
		// Day numbers before 2299161 are read as Julian calendar dates; later ones get the
		// Gregorian century correction Jb.
		if (Ja < JHj) {
			Jc = Ja;
		}
		else {
			Jb = Math.floor((Ja - 1867216.25) / 36524.25);
			Jc = Ja + 1 + Jb - Math.floor(Jb / 4);
		}
		Jc += 1524;
		Jd = Math.floor((Jc - 122.1) / 365.25);
		Je = Jc - Math.floor(365.25 * Jd);
		int iMonate = (int) Math.floor(Je / 30.6001);
		// The day keeps the time of day as its fraction. E.g. JD2000, zone 0: Jc 2453082, Jd 6715,
		// Je 429, iMonate 14, day 1 + 0.5 = 1.5.
		gregDat[2] = Math.round(Je - Math.floor(30.6001 * iMonate)) + AstroUtils.frac(JD + zoneDiffHrs / 24.0 + 0.500001);
		// iMonate 14 and 15 map to January and February, smaller values to month iMonate - 1.
		gregDat[1] = Math.round(iMonate - 1 - 12 * Math.floor(iMonate / 14.0));

		// From March on 4716 is subtracted, for January and February 4715; for the example 6715 -
		// 4715 gives 2000.
		gregDat[0] = Math.round(Jd - 4715 - Math.floor((gregDat[1] + 7.0) / 10));
	}

	/** Liefert bezueglich gegebener Zeitzone das Gregorinanische Kalenderjahr */
	public static int gregDatYear(double JD, double zoneDiffHrs) {
		double[] YMD = new double[3];
		gregDatCalc(JD, zoneDiffHrs, YMD);
		return (int)YMD[0];
	}
	
	

	/** Consider sign! */
	public static void days2HMS(double days, int DK, double[] hms) {
		// The sign is applied to the hours only; minutes and seconds stay non-negative.
		double sign = Math.signum(days);
		double Delta_JD = 1.0 / Math.pow(10.0, DK);
		// Delta_JD is the seconds step (1 for DK 0, 0.1 for DK 1); half a step is added so
		// truncating hours and minutes keeps values just below a boundary.
		days = Math.abs(days) + (0.5 * Delta_JD) / (24 * 60 * 60);	// Vermeide Rundungsfehler
		days = days * 24;
		hms[0] = (int)days;
		days = (days - hms[0]) * 60;
		hms[1] = (int)days;
		days = (days - hms[1]) * 60;
		hms[2] = 0.5 * Delta_JD;
		// Removes the half step and rounds to a multiple of the step; e.g. DK 1, 12.34 s gives
		// 123.4 steps, rounded to 123, so 12.3 s.
		hms[2] = Math.round((days - hms[2]) / Delta_JD) * Delta_JD;
		hms[0] *= sign;
	}


	public static void jd2YMDHMS(double dTime, double DTime_zone, int DK, double[] ymdhms) {
		// ymdhms needs at least six slots; the day's fraction is split into time, then the day is
		// floored and the time copied into slots 3 to 5.
		gregDatCalc(dTime, DTime_zone, ymdhms);
		double[] hms = new double[3];
		days2HMS(AstroUtils.frac(ymdhms[2]), DK, hms);
		ymdhms[2] = Math.floor(ymdhms[2]);
		System.arraycopy(hms, 0, ymdhms, 3, hms.length);
	}



	/** @param dateDezimal e.g. 19700612 */
	public static double ymd2JD(long dateDezimal) {
		// E.g. 19700612 splits into 1970, 6, 12 and gives JD at midnight GMT.
		return jdCalc(
				(int) (dateDezimal / 10000.),// Year
				(int) (dateDezimal % 10000 / 100.),// Month
				(int) (dateDezimal % 100 + 0.), // Day
				0);
	}


	public static int dayOfWeek(double JD, double DTimeZone) {
		// Rounding maps every local calendar day, midnight to midnight, to one integer; modulo 7,
		// Monday is 0 and Sunday 6, e.g. JD2000 (a Saturday) gives 5.
		double tempJD = Math.round(JD + DTimeZone/24. + JD_ROUND_PREVENTER);
		tempJD /= 7.;
		return (int) Math.round((tempJD - Math.floor(tempJD)) * 7.);
	}




	/**
    DeltaUTC = Differenz Weltzeit <-> Atomzeit
	 */

	public static double CalcDeltaUTC(double JD) {

		// Vor 1972 January 1 gilt CalcDeltaT(JD)
		if (JD >= 2441317.5) { // 1972 January 1.0
			// Seconds, later converted to days; before the 1972 start date the branch is skipped
			// and DeltaT is returned.
			double UTCDifferenz = 0; // Differenz Weltzeit <-> Atomzeit

			if (JD < 2441499.5) {	//  1972 July 1
				UTCDifferenz = 42.184;
			}
			else {
				UTCDifferenz = 43.184;
			}

			// The tests are cumulative, so each step date passed adds one second; e.g. June 1980
			// gives 43.184 + 8 = 51.184 s.
			if (JD >= 2441683.5) { // 1973 January 1
				UTCDifferenz++;
			}
			if (JD >= 2442048.5) { // 1974 January 1
				UTCDifferenz++;
			}
			if (JD >= 2442413.5) { // 1975 January 1
				UTCDifferenz++;
			}
			if (JD >= 2442778.5) { // 1976 January 1
				UTCDifferenz++;
			}
			if (JD >= 2443144.5) { // 1977 January 1
				UTCDifferenz++;
			}
			if (JD >= 2443509.5) { // 1978 January 1
				UTCDifferenz++;
			}
			if (JD >= 2443874.5) { // 1979 January 1
				UTCDifferenz++;
			}
			if (JD >= 2444239.5) { // 1980 January 1
				UTCDifferenz++;
			}

			if (JD >= 2444786.5) { // 1981 July 1
				UTCDifferenz++;
			}
			if (JD >= 2445151.5) { // 1982 July 1
				UTCDifferenz++;
			}
			if (JD >= 2445516.5) { // 1983 July 1
				UTCDifferenz++;
			}

			if (JD >= 2446247.5) { // 1985 July 1
				UTCDifferenz++;
			}

			if (JD >= 2447161.5) { // 1988 January 1
				UTCDifferenz++;
			}
			if (JD >= 2447892.5) { // 1990 January 1
				UTCDifferenz++;
			}
			if (JD >= 2448257.5) { // 1991 January 1
				UTCDifferenz++;
			}
			if (JD >= 2448804.5) { // 1992 July 1
				UTCDifferenz++;
			}
			if (JD >= 2449169.5) { // 1993 July 1
				UTCDifferenz++;
			}
			if (JD >= 2449534.5) { // 1994 July 1
				UTCDifferenz++;
			}
			if (JD >= 2450083.5) { // 1996 January 1
				UTCDifferenz++;
			}
			if (JD >= 2450630.5) { // 1997 July 1
				UTCDifferenz++;
			}
			if (JD >= 2451179.5) { // 1999 January 1
				UTCDifferenz++;
			}
			if (JD >= 2453736.5) { // 2006 January 1
				UTCDifferenz++;
			}
			if (JD >= 2454832.5) { // 2009 January 1
				UTCDifferenz++;
			}

			// From this date on the table's sum is discarded and the value is estimated from
			// DeltaT.
			if (JD >= 2455927.5) { // 2012 January 1
				// Ab hier wird DeltaUTC aus DeltaT geschaetzt
				double deltaT = CalcDeltaT(JD);
				return estimateDeltaUTC(deltaT);
			}

			return UTCDifferenz / 86400;
		}

		return CalcDeltaT(JD);
	}



	public static double estimateDeltaUTC(double deltaT) {
		// Keeps the 0.184 s fraction and rounds the whole seconds; e.g. 69.0 s gives floor(69.216)
		// + 0.184 = 69.184 s, 68.7 s gives 68.184 s.
		return (Math.floor((deltaT * 86400.) + 0.4 - 0.184) + 0.184) / 86400.;
	}




	/**
    Die Differenz zwischen Erdzeit und gleichfoermig laufender Zeit
    Zur Berechnung der Ortszeit 'MEZ' kann bei 25km Genauigkeit UTC verwendet werden, bei 4' Genauigkeit muessen Weltdatum und DeltaUTC herangezogen werden
    TermischeExzentrizität der Erde -> Änderung der eigenen Umlaufbahn (vereinfacht, bei urspruenglicher Beschleunigung am Neujahrstag)

    DeltaT = UTC + DeltaUTC
	 */
	public static double CalcDeltaT(double JD) {
		double y, u, DeltaT;

		// Decimal year from JD; e.g. JD2000 gives about 2000.0.
		y = JD / (365.2425) - 4712.0991;	// in Jahren
		DeltaT = 0;

		// The ranges are adjacent and half-open, so exactly one polynomial sets DeltaT in seconds
		// for any finite y.
		if (y < -500) {
			u = (y - 1820) / 100;
			DeltaT = -20 + 32 * u * u;
		}

		if (y >= -500 && y < 500) {
			u = y / 100;
			DeltaT = 10583.6 - 1014.41 * u + 33.78311 * u * u - 5.952053 * u * u * u - 0.1798452 * u * u * u * u + 0.022174192 * u * u * u * u * u + 0.0090316521 * u * u * u * u * u * u;
		}

		if (y >= 500 && y < 1600) {
			u = (y - 1000.0) / 100;
			DeltaT = 1574.2 - 556.01 * u + 71.23472 * u * u + 0.319781 * u * u * u - 0.8503463 * u * u * u * u - 0.005050998 * u * u * u * u * u + 0.0083572073 * u * u * u * u * u * u;
		}

		if (y >= 1600 && y < 1700) {
			u = y - 1600;
			DeltaT = 120 - 0.9808 * u - 0.01532 * u * u + u * u * u / 7129.0;
		}

		if (y >= 1700 && y < 1800) {
			u = y - 1700;
			DeltaT = 8.83 + 0.1603 * u - 0.0059285 * u * u + 0.00013336 * u * u * u - u * u * u * u / 1174000;
		}

		if (y >= 1800 && y < 1860) {
			u = y - 1800;
			DeltaT = 13.72 - 0.332447 * u + 0.0068612 * u * u + 0.0041116 * u * u * u - 0.00037436 * u * u * u * u + u * u * u * u * u * 0.00001212720 - u * u * u * u * u * u * 0.00000016990 + u * u * u * u * u * u * u * 0.000000000875;
		}

		if (y >= 1860 && y < 1900) {
			u = y - 1860;
			DeltaT = 7.62 + 0.5737 * u - 0.251754 * u * u + 0.01680668 * u * u * u - 0.0004473624 * u * u * u * u + u * u * u * u * u / 233174.0;
		}

		if (y >= 1900 && y < 1920) {
			u = y - 1900;
			DeltaT = -2.79 + 1.494119 * u - 0.0598939 * u * u + 0.0061966 * u * u * u - 0.000197 * u * u * u * u;
		}

		if (y >= 1920 && y < 1941) {
			u = y - 1920;
			DeltaT = 21.20 + 0.84493 * u - 0.0761 * u * u + 0.0020936 * u * u * u;
		}

		if (y >= 1941 && y < 1961) {
			u = y - 1950;
			DeltaT = 29.07 + 0.407 * u - u * u / 233 + u * u * u / 2547;
		}

		if (y >= 1961 && y < 1986) {
			u = y - 1975;
			DeltaT = 45.45 + 1.067 * u - u * u / 260 - u * u * u / 718;
		}

		if (y >= 1986 && y < 2005) {
			u = y - 2000;
			DeltaT = 63.86 + 0.3345 * u - 0.060374 * u * u + 0.0017275 * u * u * u + 0.000651814 * u * u * u * u + 0.00002373599 * u * u * u * u * u;
		}

		if (y >= 2005 && y < 2050) {
			u = y - 2000;
			DeltaT = 62.92 + 0.32217 * u + 0.005589 * u * u;
		}

		if (y >= 2050 && y < 2150) {
			// The last term falls to zero at 2150, where this equals the parabola used from 2150
			// on.
			DeltaT = -20 + 32 * ((y - 1820) / 100) * ((y - 1820) / 100) - 0.5628 * (2150 - y);
		}

		if (y >= 2150) {
			u = (y - 1820) / 100;
			DeltaT = -20 + 32 * u * u;
		}

		// Seconds to days.
		return DeltaT / 86400;
	}


	public static double epoch2JulDat(double dEpoche) {
		// Julian years of 365.25 days from J2000; e.g. 2010.0 gives 2455197.5.
		return (dEpoche - 2000) * 365.25 + JD2000;
	}


	public static double jd2MJD(double _JD) {
		return _JD - JD_MJD0;
	}


	public static long julDat2Millis(double JD) {
		// Inverse of millis2JulDat; the cast truncates toward zero, dropping fractions of a
		// millisecond.
		return (long) ((JD - 2440587.5) * (24.0 * 60 * 60 * 1000));
	}


	public static double mjd2JD(double mjd) {
		return mjd + JD_MJD0;
	}

}
