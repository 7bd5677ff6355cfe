package sylelor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.format.DateFormat;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Static helpers that turn Julian dates, offsets and system patterns into display strings, and
 * parse them back.
 */
public class FormatterUtils
{
  public  static final String RTL = "\u200F"; // U+200F right-to-left mark
  public  static final String LTR = "\u200E"; // U+200E left-to-right mark
           
  public  static final String HPPattern    = "yyyy-MM-dd HH:mm:ss.SSSZ",
                              YMDPattern   = "yyyy-MM-dd";
        
  public  static final String TAG = "FormatterUtils";
  
  
  /**
  * Replace Arabic numerals in 'in' by Latin ones.
  */
  public static String replaceArabic(String in)
  {
    String res = in;
    
    // U+0660 to U+0669 are the Arabic-Indic digits zero to nine and U+066B is the Arabic decimal
    // separator. Other characters pass through unchanged; a null input throws.
    res = res.replace("\u0660", "0");
    res = res.replace("\u0661", "1");
    res = res.replace("\u0662", "2");
    res = res.replace("\u0663", "3");
    res = res.replace("\u0664", "4");
    res = res.replace("\u0665", "5");
    res = res.replace("\u0666", "6");
    res = res.replace("\u0667", "7");
    res = res.replace("\u0668", "8");
    res = res.replace("\u0669", "9");
    res = res.replace("\u066B", ".");
    
    return res;
  }
  
  
  /**
  * Replace normal Space by a wider one
  */
  public static String replaceFullWidthSpace(String in)
  {
    // replaceAll takes a regex, but a single space has no special meaning, so every space is
    // replaced literally.
    return in.replaceAll(" ", "\u2001");
  }
  
  
  /**
  * Return the language code of the default locale
  */
  public static String getDefaultLanguage()
  {
    return getLanguage(Locale.getDefault());
  }
  
  
  /**
  * Return the language code of `lang`, followed by `_` and the country code
  * if the country is set and differs from the language
  */
  public static String getLanguage(Locale lang) 
  {
    // The country is compared in lower case with the language, so "de_DE" gives "de" while "en_US"
    // gives "en_US".
    String language  = lang.getLanguage(),
           countryLower = lang.getCountry().toLowerCase(),
           country   = lang.getCountry();
    
    if (countryLower.equals(language) || country.equals("")) 
        return language;
    return language + "_" + lang.getCountry();
  }
  
  
  /**
   * Widens the system date pattern to four-digit years and two-digit months and days, e.g.
   * "M/d/yy" becomes "MM/dd/yyyy". Each contains check stops an already wide field such as "MMM"
   * from being doubled again.
   */
  public static String getDatePattern(Context ctx, boolean rmDayOfWeek)
  {
    SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getDateFormat(ctx);    
    String           pattern = sdf.toPattern();
    
    if (!pattern.contains("yyyy"))
        pattern = pattern.replace("yy", "yyyy");
    
    if (!pattern.contains("MM"))
        pattern = pattern.replace("M", "MM");
        
    if (!pattern.contains("dd"))
        pattern = pattern.replace("d", "dd");
       
    if (rmDayOfWeek)
    {       
      if (pattern.contains("E,"))
          pattern = pattern.replace("E,","").replace("E","").trim();
       
      if (pattern.contains(", E"))
          pattern = pattern.replace(", E","").replace("E","").trim();  
    } 
        
    // The new formatter only validates the rewritten pattern; if it is rejected, the fixed
    // fallback string is returned instead.
    try
    {    
      sdf = new SimpleDateFormat(pattern);
    }
    catch (Exception e)
    {
      pattern = "HH:mm:ss";
    }
    return pattern;    
  }

  
  public static String getTimePattern(Context ctx)
  {
    return getTimePattern(ctx, true);
  }
  
  
  /**
  *  Get the system time pattern with two-digit hours and minutes,
  *  with seconds if `seconds` is set.
  */
  public static String getTimePattern(Context ctx, boolean seconds)
  {
    SimpleDateFormat sdf = (SimpleDateFormat) DateFormat.getTimeFormat(ctx);
    
    String pattern = sdf.toPattern();
    if (pattern.contains("k"))
        pattern = pattern.replace("k", "H");
           
    if (!pattern.contains("kk"))
        pattern = pattern.replace("k", "kk");
       
    if (pattern.startsWith("h") && !pattern.startsWith("hh"))
        pattern = "h" + pattern;
            
    if (!pattern.contains("HH"))
        pattern = pattern.replace("H", "HH");
        
    // Seconds are inserted with the same separator that precedes the minutes, so "HH.mm" becomes
    // "HH.mm.ss". A quote there is not copied, and ':' is used instead. The pattern must contain
    // "mm" after its first character, or charAt throws.
    if (!pattern.contains("ss"))
    {
      if (pattern.charAt(pattern.indexOf("mm")-1) == '\'') 
          pattern = pattern.replace("mm","mm:ss");
      else
          pattern = pattern.replace("mm","mm"+pattern.charAt(pattern.indexOf("mm")-1)+"ss");
    }
    // With an AM/PM marker, the 0-23 hour becomes K (0-11) and k becomes h (1-12).
    if (pattern.contains("a"))
    {      
      pattern = pattern.replace("H","K");
      pattern = pattern.replace("k","h"); 
    }
    try
    {
      sdf = new SimpleDateFormat(pattern);
    }
    catch (Exception e)
    {
      pattern = "HH:mm:ss";
    }    
    
    // Cutting after the minutes also drops anything that follows them, e.g. "hh:mm:ss a" becomes
    // "hh:mm" without the marker.
    if (!seconds)
    {
      int idx = pattern.indexOf("mm");
      pattern = pattern.substring(0, idx+2);
    }
    return pattern;
  }
  
  
  public static TimeZone getTimeZone(double ZON_HOURS) 
  {
    return TimeZone.getTimeZone("GMT" + DateTimeUtils.MSDurStrg(Locale.US, ZON_HOURS, true, true, 0));
  }
  
  
  /**
  * Get *time zone abbreviation* (like GMT, CET, CEST). 
  *
  * Uses *Locale.US*, if *locale* is *null*.
  */
  public static String getTimeZoneAbbrRaw(Locale locale, double jDay, double ZON_HOURS)
  {
    if (locale == null)
    {
      locale = Locale.US;
    }
    String   pattern  = "%tZ"; // Pattern for abbreviation
    TimeZone zTZ      = getTimeZone(ZON_HOURS);    
    Calendar calendar = Calendar.getInstance(zTZ, locale);
    
    // The instant matters because a zone's abbreviation can change with daylight saving time.
    calendar.setTimeInMillis(DateTimeUtils.julDat2Millis(jDay));     
    return String.format(locale, pattern, calendar);
  }
   
   
  public static String getTimeZoneAbbr(Locale locale, double jDay, TimeZone zTZ)
  {
    if (locale == null)
    {
      locale = Locale.US; 
    }
    String   pattern  = "%tZ";        
    Calendar calendar = Calendar.getInstance(zTZ, locale);
      
    calendar.setTimeInMillis(DateTimeUtils.julDat2Millis(jDay));     
    return String.format(locale, pattern, calendar);    
  }
  
    
  /**
  * @param jDay decimal Julian date (2451647.875)
  * @param ZON_HOURS time zone offset (in hours)
  * @param pattern fully qualified date format pattern
  * 
  * @return time string after_midnight based on `pattern`, using the default locale
  */
  public static String timeStrg(double jDay, double ZON_HOURS, String pattern)
  { 
    return timeStrg(jDay, ZON_HOURS, pattern, Locale.getDefault());
  }
    
    
  public static String timeStrg(double jDay, double ZON_HOURS, String pattern, Locale lang)
  {
    if (lang == null)
        lang = Locale.US;
    
    SimpleDateFormat sdf = new SimpleDateFormat(pattern, lang);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    
    // Only the time of day is kept. Julian days start at noon and 2440590 is a noon, so the
    // fraction still maps to the right clock time. For example, 2451647.875 at zone 0 keeps 0.875,
    // which is 21 h after noon, giving 09:00.
    return sdf.format(new Date(DateTimeUtils.julDat2Millis(AstroUtils.frac(jDay + ZON_HOURS/24) + 2440590D)));
  }
  
  
  /**
  * @param jDay decimal Julian date (2451647.875)
  * @param ZON_HOURS time zone offset (in hours)
  * @param pattern fully qualified date format pattern
  * 
  * @return date string based on `pattern`, using the default locale
  */
  public static String dateStrg(double jDay, double ZON_HOURS, String pattern)
  { 
    return dateStrg(jDay, ZON_HOURS, pattern, Locale.getDefault());
  }
  

  /**
  * @param jDay decimal Julian date (2451647.875)
  * @param ZON_HOURS time zone offset (in hours)
  * @param pattern fully qualified date format pattern
  * @param lang convert date string to this locale (default: `Locale.US`)
  * 
  * @return date string based on `pattern` and the specified `lang`
  */
  public static String dateStrg(double jDay, double ZON_HOURS, String pattern, Locale lang)
  {
    if (lang == null)
        lang = Locale.US;
    
    // Below 1721423, SimpleDateFormat is not used; DateTimeUtils.YMDStrg formats the value
    // instead.
    if (jDay < 1721423D || pattern == null || lang == null)
    {       
      return DateTimeUtils.YMDStrg(jDay, ZON_HOURS);
    }
    SimpleDateFormat sdf = new SimpleDateFormat(pattern, lang);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      
    // The formatter runs in UTC, so adding the zone offset first makes it print local wall-clock
    // time.
    return sdf.format(new Date(DateTimeUtils.julDat2Millis(jDay + ZON_HOURS/24)));
  }
  
  
  public static String dateStrg(long millis, String pattern, Locale lang)
  {
    if (lang == null)
        lang = Locale.US;
    
    SimpleDateFormat sdf = new SimpleDateFormat(pattern, lang);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    return sdf.format(new Date(millis));
  }
      
   
  /**
  *  @return duration `decDays` formatted with `datePattern`, dashes if it is negative
  */
  public static String formatDays(double decDays, String datePattern, Locale lang)
  {
    String dash           = "-", 
           unknownHMS     = dash+dash+dash+dash+dash;
    
    // The negated comparison is also true for NaN. Dashes shaped like the pattern are returned
    // only when both pattern and lang are given.
    if (!(decDays >= 0) && datePattern != null && lang != null)
    {
      char separator = ':',
           sep0      = ':';
      try
      {
        // If "mm" is missing or comes first, charAt throws and ':' stays as the separator.
        sep0 = datePattern.charAt(datePattern.indexOf("mm")-1);
      }
      catch (Exception e)
      {
        // no separator before the minutes, keep ':'
      }
      if (sep0 != '\'')
          separator = sep0;
      
      if (datePattern.contains("ss"))
          return "--" + separator + "--" + separator + "--";
      return "--" + separator + "--";
    }
    try
    {
      if (lang == null)
          lang = Locale.US;
      
      SimpleDateFormat sdf = new SimpleDateFormat(datePattern, lang);
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
      // The duration is formatted as a UTC time after the epoch, so 0.5 days becomes "12:00". With
      // "HH", whole days beyond 24 h drop out.
      return sdf.format(new Date((long) (86400000D * decDays)));
    }
    catch (Exception e)
    { 
      return unknownHMS; 
    }    
  }
  
  
  /**
  *  Time string based on `pattern`, using the default locale.
  */
  public static String zeitStrg(double jDay, double ZON_HOURS, String pattern)
  {
    return zeitStrg(jDay, ZON_HOURS, pattern, Locale.getDefault());
  }
  
  
  /**
  * @param jDay0 decimal Julian date (2451647.875)
  * @param ZON_HOURS time zone offset (in hours)
  * @param pattern fully qualified date format pattern
  * @param lang convert date string to this locale (default: `Locale.US`)
  */
  public static String zeitStrg(double jDay0, double ZON_HOURS, String pattern, Locale lang)
  {
    // A nudge of 1E-8 days (about 0.86 ms) stops a value a hair below a whole second from
    // truncating to the previous second. The fallback receives the nudged value as well.
    final double JDAY_DELTA = 1E-8D;    
    String   res; 
    double   jDay = jDay0 + JDAY_DELTA;
    
    if (lang == null)
        lang = Locale.US;

    if (jDay < 1721423D || pattern == null || lang == null)
    { 
      return DateTimeUtils.zeitStrg(jDay, ZON_HOURS);
    }
    if (pattern == null || lang == null)
    {
      return DateTimeUtils.zeitStrg(jDay, ZON_HOURS);
    }
    try
    {            
      SimpleDateFormat sdf = new SimpleDateFormat(pattern, lang);
      sdf.setTimeZone(TimeZone.getTimeZone("UTC"));    
      res = sdf.format(new Date(DateTimeUtils.julDat2Millis(jDay + ZON_HOURS/24)));   
      
      Date date0 = new Date(DateTimeUtils.julDat2Millis(jDay));
    }
    catch (Exception e)
    { 
      return DateTimeUtils.zeitStrg(jDay, ZON_HOURS);
    }
    return res;
  }
  
   
  public static String dayOfWeek(double jDay, double ZON_HOURS, String pattern)
  {
    return dayOfWeek(jDay, ZON_HOURS, pattern, Locale.getDefault());
  }
  
  
  public static String dayOfWeek(double jDay, double ZON_HOURS, String pattern, Locale lang)
  {
    if (lang == null)
        lang = Locale.US;
    
    SimpleDateFormat sdf = new SimpleDateFormat(pattern, lang);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    
    // 2455950 = 7 × 350850, so the shifted date is a whole number of weeks from the local date and
    // has the same weekday.
    String weekday = sdf.format(new Date(DateTimeUtils.julDat2Millis(AstroUtils.realMod(jDay + ZON_HOURS/24, 7D) + 2455950D)));
    // The first letter is upper-cased with lang's rules. An empty formatted result throws.
    weekday = weekday.substring(0, 1).toUpperCase(lang) + weekday.substring(1);
    return weekday;
  }
   
   
  public static String dayOfWeek(double jDay, double ZON_HOURS)
  {
    return dayOfWeek(jDay, ZON_HOURS, "E");
  }
     
     
  public static String inCapital(String in)
  {
    if (in == null || in.length() <= 0)
    {
      return in;
    }
    // Uses the default locale's case rules, unlike dayOfWeek.
    return in.substring(0,1).toUpperCase() + in.substring(1);
  }
  
  
  public static double jdCalc(String strDate, double ZON_HOURS, String pattern, Locale lang)
  {
    double  jDay   = 0;
    String  strg0  = strDate.replace("\n", "").replace("\t", " ").trim();
    
    if (lang == null)
        lang = Locale.US;
     
    // This assumes the weekday in the input takes exactly four characters, such as "Mon,".
    if (pattern.startsWith("EEE,"))
    {
      strg0 = strg0.substring(4).trim();
      pattern = pattern.replace("EEE,","").trim();
    }     
    // Reads hours in the 1-24 form.
    pattern = pattern.replace("H", "k");
    
    SimpleDateFormat sdf = new SimpleDateFormat(pattern, lang);
    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
    
    try
    {
      Date date0 = sdf.parse(strg0);

      jDay = DateTimeUtils.millis2JulDat(date0.getTime());
      // The string was parsed as UTC, so subtracting the offset gives the true UTC Julian date.
      // The nudge below matches zeitStrg.
      jDay -= ZON_HOURS / 24.0;
      jDay += 0.00000001D;    
    }
    catch (ParseException e)
    {
      // Only ParseException falls back to the legacy parser; other exceptions propagate.
      e.printStackTrace();
      // Legacy
      jDay = DateTimeUtils.jdCalc(strg0, ZON_HOURS);
    }    
    return jDay;
  }
 
 
  /**
  * Engineering format always has exponent a multiple of 3 and a mantissa between 1 and 999.
  */
  public static String engFormat(Locale lang, int precision, double val)
  {
    // Three integer positions make DecimalFormat use exponents in multiples of 3. Precision 3
    // gives "##0.##E0", so 12345 becomes "12.3E3", then "12.3 e3".
    String engPattern = "##0.", 
           digit      = "#",
           sciPattern = "0";
    String result,
           decPoint;                                                                                                                   
    
    /* -------------------------------------------------------------------------------------
     * Kilo (k or K) 10^3 Mega (M) 10^6 Giga (G) 10^9 Tera (T) 10^12 Peta (P) 10^15
     * Exa (E) 10^18 Zetta (Z) 10^21 Yotta (Y) 10^24
     * milli (m)	10^-3	micro (μ)	10^-6	nano (n)	10^-9	pico (p)	10^-12
     * femto (f)	10^-15	atto (a)	10^-18	zepto (z)	10^-21	yocto	10^-24    
     * -------------------------------------------------------------------------------------
     */
    for (int k=1; k < precision; ++k)
    {
      engPattern = engPattern + digit;
    }       
    engPattern = engPattern + "E" + sciPattern;

    // Formatting 1.1 and removing the ones leaves lang's decimal separator, e.g. "1,1" gives ",".
    decPoint = String.format(lang, "%1.1f", 1.1d).replace("1", "");
    // Locale.US symbols give the '.' that is replaced below, whatever the device's locale.
    DecimalFormat eFormat = new DecimalFormat(engPattern, DecimalFormatSymbols.getInstance(Locale.US));
       
    result = eFormat.format(val);       // like 1.23E999 (scientific format)
    result = result.replace(".", decPoint);
    result = result.replace("E", " e");       
    return result;
  }
  
  
  public static String getBuildDate(ApplicationInfo appInfo)
  {
    // The build time is formatted in UTC, so the day does not depend on the device's zone.
    return dateStrg(SystemUtils.getBuildMillis(appInfo), YMDPattern, Locale.US);
  }  
  
  
} // class FormatterUtils
