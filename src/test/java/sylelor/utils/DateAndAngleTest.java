/*
 * Checks static date and angle routines against fixed values: Julian dates on both sides of the
 * calendar reform and with a zone offset, the conversion back to calendar fields, TT - UTC from
 * the leap-second table, and degree and hour formatting. Each assertion stands alone, with no
 * shared state beyond the locale set for formatting.
 */
package sylelor.utils;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/** The Julian date, ΔT and angle formatting that every result line of the app rests on. */
public class DateAndAngleTest {

    @Test
    public void julianDateOfCalendarDates() {
        assertEquals(DateTimeUtils.JD2000, DateTimeUtils.jdCalc(2000, 1, 1, 12, 0, 0, 0), 1e-9);
        // Before the Gregorian reform the Julian calendar applies: 1582-10-04 is followed by 10-15
        assertEquals(2299159.5, DateTimeUtils.jdCalc(1582, 10, 4, 0, 0, 0, 0), 1e-9);
        assertEquals(2299160.5, DateTimeUtils.jdCalc(1582, 10, 15, 0, 0, 0, 0), 1e-9);
        // A zone of +2 h gives a moment two hours earlier in UT
        assertEquals(DateTimeUtils.JD2000 - 2 / 24.0, DateTimeUtils.jdCalc(2000, 1, 1, 12, 0, 0, 2), 1e-9);
        // ymd receives year, month, day, hour and minute; 2460389.5 is midnight starting
        // 2024-03-20, and 3.1 h past it is 3 h 6 min, since 0.1 h is 6 minutes.
        double[] ymd = new double[6];
        DateTimeUtils.jd2YMDHMS(2460389.5 + 3.1 / 24, 0, 0, ymd);
        assertEquals(2024, ymd[0], 0);
        assertEquals(3, ymd[1], 0);
        assertEquals(20, ymd[2], 0);
        assertEquals(3, ymd[3], 0);
        assertEquals(6, ymd[4], 0);
    }

    @Test
    public void deltaTFollowsTheLeapSeconds() {
        // TT - UTC from the leap-second table: 42.184 s in the first half of 1972, 65.184 s in mid-2008,
        // 66.184 s in 2009 after the leap second at the end of 2008
        assertEquals(42.184, DateTimeUtils.CalcDeltaUTC(2441400.5) * 86400, 1e-6);
        assertEquals(65.184, DateTimeUtils.CalcDeltaUTC(2454650.5) * 86400, 1e-6);
        assertEquals(66.184, DateTimeUtils.CalcDeltaUTC(2455000.5) * 86400, 1e-6);
    }

    @Test
    public void anglesFormatInDegreesMinutesSeconds() {
        // The US locale fixes the decimal point in the formatted strings.
        AstroUtils.locale = Locale.US;
        assertEquals("+12° 30' 00.0\"", AstroUtils.DMSStrgDeg(12.5, "dms1"));
        assertEquals("-12° 30.0'", AstroUtils.DMSStrgDeg(-12.5, "dm1"));
        // 59.99' rounds up to the next whole degree, not to 60'
        assertEquals("+ 2° 00'", AstroUtils.DMSStrgDeg(1.99999, "dm0"));
        // 90 degrees in radians is 6 h, at 15 degrees per hour.
        assertEquals(" 6h 00m 00s", AstroUtils.HMSStrg(Math.toRadians(90), "dms0"));
    }
}
