/*
 * Wraps an Android Location with a display name, a country name and a geocoded flag, and converts
 * latitude, longitude and height to Earth-centred Cartesian coordinates on an ellipsoid built from
 * the two radius constants. Every constructor leaves location non-null, and a missing position is
 * marked by -999.9 for both latitude and longitude, which isValid tests against. Position, height,
 * speed and bearing accessors read and write straight through to that Location rather than keeping
 * separate copies. toXYZ feeds latLonH2XYZ, which converts degrees to radians for latLonRadH2XYZ,
 * and geoDistance then gives the straight-line distance between two such points in metres.
 */
package sylelor.utils;

import android.location.Location;

public class GeoCoordinate 
{
  /**
   * These are the semi-major and semi-minor axes from which latLonRadH2XYZ derives the
   * eccentricity, so changing either shifts every computed point.
   */
  public  static final double R_EQUATOR = 6378137.0D,      // radius at the equator [m] 
                              R_POLE    = 6356752.3142D;   // at the poles
  /**
   * INVALID_PROVIDER tags locations created without a position; DEFAULT_PROVIDER tags those built
   * from explicit coordinates.
   */
  public  static final String DEFAULT_PROVIDER  = "GeoCoordinate",
			      INVALID_PROVIDER = "void";
  public  Location    location;
  /**
   * Every constructor starts this as false.
   */
  public  boolean     isGeocoded;
  public  String      name, 
                      countryName, 
                      timeZoneStrg;
  
  
  public GeoCoordinate() 
  {
    // Builds a placeholder without a position: -999.9 lies below the -998.9 threshold in isValid,
    // so isValid stays false until both setLat and setLon store real values.
    location  = new Location(INVALID_PROVIDER);
    name	  = "";
    countryName = "";
    isGeocoded  = false;
    
    location.setLatitude(-999.9D);
    location.setLongitude(-999.9D);
  } 
  
  
  public GeoCoordinate(double lat, double lon) 
  {
    location = new Location(DEFAULT_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    
    name      = "";
    countryName = "";
    isGeocoded  = false;
  }
  
  
  public GeoCoordinate(double lat, double lon, String title) 
  {
    location = new Location(DEFAULT_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    
    // A null title becomes an empty name, so getNameAndCountry and toString get a string from this
    // constructor.
    if (title != null)
        this.name = title;
    else
        this.name = "";
    
    countryName = "";
    isGeocoded  = false;
  }
  
  
  /**
   * The passed Location is kept by reference, so later changes the caller makes to it show up
   * here; its provider string serves as the name.
   */
  public GeoCoordinate(Location loc0) 
  {
    if (loc0 != null) 
    {
      location  = loc0;
      name      = location.getProvider();
      countryName = "";
    }
    else 
    {
      location = new Location(INVALID_PROVIDER);
      name      = "";
      countryName = "";
      
      location.setLatitude(-999.9D);
      location.setLongitude(-999.9D);
    }
    isGeocoded    = false;
  }
  
  
  public GeoCoordinate(Location loc0, String title) 
  {
    if (loc0 != null) 
    {
      location  = loc0;
      // The title is stored as given, so name may be null here; getNameAndCountry and toString
      // both handle a null name.
      name      = title;
      countryName = "";
    }
    else 
    {
      location = new Location(INVALID_PROVIDER);
      name      = title;
      countryName = "";
      
      location.setLatitude(-999.9D);
      location.setLongitude(-999.9D);
    }
    isGeocoded    = false;
  }
  
  
  public GeoCoordinate(double lat, double lon, double h)
  {
    location = new Location(DEFAULT_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setAltitude(h);
    
    name = "";
    countryName = "";
    isGeocoded  = false;
  }
  
  public GeoCoordinate(double lat, double lon, double h, double headg, double speed, String title)
  {
    location = new Location(DEFAULT_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setAltitude(h);
    // Speed and heading are narrowed to float because Location stores them as float.
    location.setSpeed((float) speed);
    location.setBearing((float) headg);
      
    if (title != null)
        this.name = title;
    else
        this.name = "";
    
    countryName = "";
    isGeocoded  = false;
  }
  
  
  public GeoCoordinate(double lat, double lon, double h, String title) 
  {
    location = new Location(DEFAULT_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setAltitude(h);
    
    if (title != null)
        this.name = title;
    else
        this.name = "";
    
    countryName = "";
    isGeocoded  = false;
  }
  
    
  public GeoCoordinate(double lat, double lon, double h, String title, String country) 
  {
    location = new Location(DEFAULT_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setAltitude(h);
    
    if (title != null)
        this.name = title;
    else
        this.name = "";    
    
    if (country != null)
        this.countryName = country;
    else
        this.countryName = "";
    
    isGeocoded  = false;
  }
  
    
  public GeoCoordinate(double lat, double lon, double h, double accuracy, String title) 
  {
    location = new Location(DEFAULT_PROVIDER);
    location.setLatitude(lat);
    location.setLongitude(lon);
    location.setAltitude(h);
    // Accuracy is likewise narrowed to float for Location.
    location.setAccuracy((float) accuracy);
    
    if (title != null)
        this.name = title;
    else
        this.name = "";
    
    countryName = "";
    isGeocoded  = false;
  }
  
  
  public double    getLat() 
	{
	  return location.getLatitude();
	}
	
	
	public double    getLon() 
	{
	  return location.getLongitude();
	}
	
	
	public double    getLatRadians() 
	{
	  return Math.toRadians(location.getLatitude());	
	}
	
	
	public double    getLonRadians() 
	{
	  return Math.toRadians(location.getLongitude());	 
	}
	

  public void setLat(double lat)
	{
	  location.setLatitude(lat);
	}
	
	
  public void setLon(double lon)
	{
	  location.setLongitude(lon);
	}
	
	
  public String getName()
	{
	  return name;
	}
	
	
  public String getCountry()
	{
	  return countryName;
	}
	
	
	public String getNameAndCountry()
	{
	  return getNameAndCountry(name, countryName);
	}
	
	
	public static String getNameAndCountry(String name0, String country0)
	{
	  String name = name0, country = country0;
	  
	  if (name == null)
	      name = "";
	  
	  // The country is dropped when null, empty or equal to the name, e.g. ("Paris", "France")
	  // gives "Paris, France" but ("Monaco", "Monaco") gives "Monaco".
	  if (country == null   || 
	      country.equals("")||
	      country.equals(name))
	  {
	    return name;
	  }
	  return name + ", " + country;
	}
	
	
  public double    getHeight() 
	{
    // Returns 0 when the Location carries no altitude, whereas getAlt returns getAltitude without
    // that check.
    if (location.hasAltitude())
  	  return location.getAltitude();
	  else
	    return 0.0D;
	}
	
	
  public double    getAlt() 
	{
    return location.getAltitude();
	}		
	
	
  public void setAlt(double h) 
	{
	  location.setAltitude(h);
	}	
	
	
  public double    getAccuracy()
	{
	  return location.getAccuracy();
	}
	
	
  public double    getBearing()
	{
	  return location.getBearing();
	}
	
	
  public double    getBearingRad()
	{
	  return Math.toRadians(location.getBearing());
	}
	
	
  public double    getSpeed()
	{
	  return location.getSpeed();
	}
	
	
	public boolean   isValid()
	{
	  // Both coordinates must exceed -998.9, so the -999.9 marker fails while any real latitude or
	  // longitude, at least -180, passes.
	  return location.getLatitude() > -998.9D && location.getLongitude() > -998.9D ;
	}
	
	
  public Location toLocation() 
  {
    try
    {
      // Returns a copy made by the Location copy constructor, so callers cannot alter this
      // object's location through it; on any exception a location with provider
      // "NullGeoCoordinate" is returned instead.
      return new Location(location);
    }
    catch (Exception e) 
    {
      // fall back to an empty location
    }
    return new Location("NullGeoCoordinate");
  }
  
  
  @Override
  public String toString()
  {
    // Prints longitude before latitude, with a "name: " prefix only when the name is non-empty.
    return  (name != null && !name.equals("") ? name + ": " : "") + location.getLongitude() + "/" 
           + location.getLatitude();
  }
  
  
  public void toXYZ(double[] xyz)  
  { 
    // xyz needs at least three elements; the result is written into it rather than returned, and
    // the altitude is read without a hasAltitude check.
    latLonH2XYZ(location.getLatitude(), location.getLongitude(), location.getAltitude(), xyz); 
  }
  
  
  public static void latLonH2XYZ(double lat, double lon, double h, double[] r1)  
  { 
    double latRad = Math.toRadians(lat),
           lonRad = Math.toRadians(lon);
    
    latLonRadH2XYZ(latRad, lonRad, h, r1); 
  }

 
  /**	
  *  Calculate the Cartesian point (x, y, z) from latitude and longitude (radians)
  *  on the WGS84 ellipsoid.
  *  h == height above surface == -1 * depth below surface
  */
  public static void latLonRadH2XYZ(double latRad, double lonRad, double h, double[] r1)  
  {
    double  N,	         // Normal
	        n,    
          h2d = h; 
    
    // e = sqrt(a² − b²) / a is the first eccentricity; with these radii e² is about 0.00669.
    double  e   = Math.sqrt(R_EQUATOR*R_EQUATOR - R_POLE*R_POLE) / R_EQUATOR,  // eccentricity
            e2  = e * e,
          
            d   = R_EQUATOR;  // 6378137.0D  
    
    // N = a / sqrt(1 − e² sin² lat) is the prime-vertical radius of curvature: equal to R_EQUATOR
    // at the equator and larger towards the poles.
    n   = Math.sqrt(1 - e2 * Math.sin(latRad) * Math.sin(latRad));
    N   =  d / n;
    
    // Example: lat 0, lon 0, h 0 gives (6378137, 0, 0); at lat 90 x and y are about 0 and z = N(1
    // − e²) = (a²/b)(b²/a²), which is R_POLE.
    r1[0] = (N + h2d) * Math.cos(latRad) * Math.cos(lonRad);          // x
	  r1[1] = (N + h2d) * Math.cos(latRad) * Math.sin(lonRad);	          // y
	  // z uses N(1 − e²) rather than N because the ellipsoid is flattened along the polar axis.
	  r1[2] = (N * (1.0 - e2) + h2d) * Math.sin(latRad);               // z
  }
  
  
  /**
  *  Distance in m between positions r1 and r2 
  */
  public static double geoDistance(double[] r1, double[] r2)  
  {
    // Straight-line distance through the Earth, not a path along the surface, though the two
    // nearly agree for nearby points; both arrays need three elements.
    double dx = r1[0] - r2[0],
           dy = r1[1] - r2[1],
           dz = r1[2] - r2[2];
    
    return Math.sqrt(dx*dx + dy*dy + dz*dz);
  }
  
  
} // class GeoCoordinate
