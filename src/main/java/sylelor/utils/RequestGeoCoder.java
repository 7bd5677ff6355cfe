/*
 * Runs one geocoding request per instance on a background thread and reports the outcome to a
 * Handler as a Message whose what is one of the MSG_ constants. Each constructor stores its
 * inputs, sets the request kind in gcRequestID and then starts the thread, so run() only sees a
 * fully set-up object; the GeoCoordinate constructor alone may instead answer MSG_GC_BUSY without
 * starting it. run() switches on the kind: a place name becomes a GeoCoordinate through the
 * platform Geocoder with GeoNames search as fallback, a position becomes an Address, or a position
 * becomes a GeoNames time-zone id. The static requestRunning flag and t0 timestamp are shared by
 * all instances to hold back overlapping reverse lookups.
 */
package sylelor.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class RequestGeoCoder implements Runnable {

	public static final int MSG_ADDRESS = 1;
	public static final int MSG_NO_ADDRESS = 2;
	public static final int MSG_GC_BUSY = 3;
	public static final int MSG_NULL = 4;
	public static final int MSG_GC_TIMEOUT = 5;
	
	/**
	 * MSG_COORDINATE and MSG_TIMEZONE are both request kinds for run() and result codes; MSG_ERROR
	 * is sent when a forward lookup fails without GeoNames reporting zero hits.
	 */
	public static final int MSG_COORDINATE = 11;
	public static final int MSG_ERROR = 12;
	public static final int MSG_TIMEZONE = 13;
	
	/**
	 * Request paths such as search? and timezone? are appended directly to this base, which the
	 * system property can replace.
	 */
	public static final String GEONAMES_URL = System.getProperty("welvonix.geonames.url", " http://api.geonames.org/");
	/**
	 * Appended as the last parameter of every GeoNames query.
	 */
	public static String geoNamesUser = "&username=GEONAMES_USERNAME";
	/**
	 * Once t0 is older than this, the GeoCoordinate constructor treats a still-set requestRunning
	 * as stale.
	 */
	public static final long TIMEOUT_MILLIS = 10000;
	
	public static final long GOOGLE_RATE_MILLIS = 35000;
	
	private double gcLat,gcLon;
	private String gcString;
	private boolean gcRequestTimeZone=false;
	private Context gcContext;
	public Thread gcThread;
	private Handler gcHandler;
	public Timer timer;
	private int gcRequestID;
	
	/**
	 * Shared by all instances: true only while a platform reverse lookup in run() is blocking; t0
	 * is the start time of the latest run() of any instance.
	 */
	public static boolean requestRunning;
	public static long t0;
	
	public static String TAG = "WelvoNix";
	
	public RequestGeoCoder(Context context, double lat, double lon, Handler handler) {
		gcLat = lat;
		gcLon = lon;
		gcHandler = handler;
		gcContext = context;
		gcRequestID = MSG_ADDRESS;
		Thread t = new Thread(this);
		t.start();
	}

	public RequestGeoCoder(Context context, Location aLoc, Handler handler) {
		gcLat = aLoc.getLatitude();
		gcLon = aLoc.getLongitude();
		gcHandler = handler;
		gcContext = context;
		gcRequestID = MSG_ADDRESS;
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * requestID selects the branch in run(), e.g. MSG_TIMEZONE for a time-zone lookup; a value
	 * run() does not switch on makes it send nothing.
	 */
	public RequestGeoCoder(Context context, Location aLoc, Handler handler, int requestID) {
		gcLat = aLoc.getLatitude();
		gcLon = aLoc.getLongitude();
		gcHandler = handler;
		gcContext = context;
		gcRequestID = requestID;
		Thread t = new Thread(this);
		t.start();
	}

	public RequestGeoCoder(Context context, String loc, Handler handler) {
		gcString = loc;
		gcHandler = handler;
		gcContext = context;
		gcRequestID = MSG_COORDINATE;
		gcThread = new Thread(this);
		gcThread.start();
	}

	public RequestGeoCoder(Context context, GeoCoordinate gCor, Handler handler) {
		gcLat = gCor.getLat();
		gcLon = gCor.getLon();
		gcHandler = handler;
		gcContext = context;
		gcRequestID = MSG_ADDRESS;
		// Example: requestRunning still true but t0 twelve seconds back exceeds TIMEOUT_MILLIS, so
		// a new request starts; the flag is cleared first so run() does not reject it as busy.
		if (!requestRunning || System.currentTimeMillis() - t0 > TIMEOUT_MILLIS) {
			requestRunning = false;
			gcThread = new Thread(this);
			gcThread.start();
		} else {
			Message msg = new Message();
			msg.what = MSG_GC_BUSY;
			gcHandler.sendMessage(msg);
		}
		
	}

	/**
	 * fetchTimeZone makes run() also fill timeZoneStrg once a coordinate is found.
	 */
	public RequestGeoCoder(Context context, String loc, boolean fetchTimeZone, Handler handler) {
		gcString = loc;
		gcHandler = handler;
		gcRequestTimeZone = fetchTimeZone;
		gcContext = context;
		gcRequestID = MSG_COORDINATE;
		gcThread = new Thread(this);
		gcThread.start();
	}

	/**
	 * Uses only the first platform match; returns true and fills gCor on a hit, false when nothing
	 * is found or any exception is thrown.
	 */
	public boolean requestGeocoderCoord(String aLoc,GeoCoordinate gCor,Context context) {
		boolean success = false;
		
		try{
			
			Geocoder gc = new Geocoder(context);
			List<Address> aLocs = gc.getFromLocationName(aLoc,1);
			if(aLocs != null && aLocs.size()>0){
				gCor.setLat(aLocs.get(0).getLatitude());
				gCor.setLon(aLocs.get(0).getLongitude());
				String name = aLocs.get(0).getLocality();
				if(name != null && !name.equals("")){
					gCor.name = name;
				} else { // save original location string
					gCor.name = aLoc;
				}
				String countryName = aLocs.get(0).getCountryName();
				if(countryName != null && !countryName.equals("")){
					gCor.countryName = countryName;
				} 
				Log.d(TAG,"requestGeocoderCoord, found: "+aLocs.size());
				gCor.isGeocoded = true;
				success = true;
			} else {
				Log.d(TAG,"requestGeocoderCoord: nothing found!");
			}
		} 
		catch (Exception e){
			try {
				e.printStackTrace();
			} catch (Exception e1) {
				e1.printStackTrace();
			}
		} 
		
		return success;

	}

	/**
	 * Parses one geoname XML fragment; any exception from XmlTokenizer yields false, and gCor may
	 * then already hold a latitude or longitude.
	 */
	public static boolean parseGeoNamesCoord(String geonamesRes, GeoCoordinate gCor){
		boolean success = false;
		
		try{
			gCor.setLat(XmlTokenizer.getItemDouble("lat", geonamesRes));
			gCor.setLon(XmlTokenizer.getItemDouble("lng", geonamesRes));
			String name = XmlTokenizer.getItem("name", geonamesRes);
			if(name == null || name.equals("")){
				name = XmlTokenizer.getItem("toponymName", geonamesRes);
			}
			if(name != null && !name.equals("")) {
				gCor.name = name;
			} 
			String countryName = XmlTokenizer.getItem("countryName", geonamesRes);
			if(countryName == null || countryName.equals("")){
				countryName = XmlTokenizer.getItem("countryCode", geonamesRes);
			}
			if(countryName != null && !countryName.equals("")){
				gCor.countryName = countryName;
			} 
			success = true;
		}
		catch (Exception e){
		} 
		
		return success;

	}

	/**
	 * Searches GeoNames by name and parses only the first geoname element; returns false when the
	 * reply has no hit.
	 */
	public static boolean requestGeoNamesCoord(String aLoc,GeoCoordinate gCor){
		boolean success = false;
		
		String gName = "";
		try {
			// Encoding keeps spaces or & in the name from breaking the query, e.g. "New York"
			// becomes New+York.
			gName = URLEncoder.encode(aLoc,"UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			gName = aLoc;
		}

		String queryStr = GEONAMES_URL+"search?"+"&name="+gName+geoNamesUser;
		
		String listRes = SystemUtils.downloadFile(queryStr);
		// headers: "totalResultsCount" "geoname", items within geoname: "lat" "lng" "countryName" "countryCode" "name" "toponymName"
		int cts = XmlTokenizer.getItemInt("totalResultsCount", listRes);
		Log.d(TAG,"Rq Geonames: "+queryStr+" , cts: "+cts);
		if(cts >= 1){
			XmlTokenizer t = new XmlTokenizer(listRes, "geoname");
			if(t.countTokens() > 0){
				String firstRes = t.nextToken();
				success = parseGeoNamesCoord(firstRes, gCor);
				// Falls back to the query text when the result left gCor.name empty.
				if(gCor.name.equals("")) gCor.name = aLoc;
				gCor.isGeocoded = true;
			}
		} else if (listRes.contains("<totalResultsCount>")) gCor.setLon(0);	// answered without a hit: run() reports not found
		
		return success;

	}

	public static String requestGeoNamesTimeZone(Location aLoc){
		return requestGeoNamesTimeZone(aLoc.getLatitude(),aLoc.getLongitude());
	}

	public static String requestGeoNamesTimeZone(double latitude,double longitude){
		// Locale.US keeps a dot as decimal separator whatever the device locale, e.g. 48.1 becomes
		// lat=48.1000000.
		String queryStr = GEONAMES_URL+String.format(Locale.US,"timezone?lat=%.7f&lng=%.7f",latitude, longitude)+geoNamesUser;
		
		String listRes = SystemUtils.downloadFile(queryStr);
		return XmlTokenizer.getItem("timezoneId", listRes);
	}

	@Override
	public void run() {
		// Set before any work so the GeoCoordinate constructor can tell how long the current
		// request has been running.
		t0 = System.currentTimeMillis();
		
		switch (gcRequestID) {
		case MSG_COORDINATE:
			Message msg = new Message();
			GeoCoordinate locCoord = new GeoCoordinate();
			// GeoNames is tried only if the platform geocoder found nothing or threw.
			boolean success = requestGeocoderCoord(gcString, locCoord,gcContext);
			Log.d(TAG,"requestGeocoderCoord: "+success+" after "+(System.currentTimeMillis() - t0)+" ms");
			if(!success){
				success = requestGeoNamesCoord(gcString, locCoord);
			}
			if(success) locCoord.isGeocoded = true;
			Log.d(TAG,"requestGeoNamesCoord: "+success+" after "+(System.currentTimeMillis() - t0)+" ms");
			// A success is reported as a coordinate only with a latitude above -999; the time zone
			// is looked up from the coordinate's location field.
			if(success && locCoord.getLat() > -999){
				if(gcRequestTimeZone){
					locCoord.timeZoneStrg = requestGeoNamesTimeZone(locCoord.location);
					Log.d(TAG,"found Timezone: "+locCoord.timeZoneStrg+" after "+(System.currentTimeMillis() - t0)+" ms");
				}
				msg.what = MSG_COORDINATE;
				msg.obj = locCoord;
			} else if (locCoord.getLon() == 0) {
				msg.what = MSG_NO_ADDRESS;
			} else {
				msg.what = MSG_ERROR;
			}
			Log.d(TAG,"MSG: "+msg.what);
			gcHandler.sendMessage(msg);
			break;
		case MSG_ADDRESS:
			double lat = gcLat;
			double lon = gcLon;
			
			// also rejects NaN coordinates
			if (requestRunning || !(Math.abs(lat) <= 90 && Math.abs(lon) <= 360)){
				
				// Busy or out-of-range input, e.g. latitude 95, is answered at once with
				// MSG_NO_ADDRESS and no lookup.
				Message msgB = new Message();
				msgB.what = MSG_NO_ADDRESS;
				gcHandler.sendMessage(msgB);
				
				break;
			}

			try {
				// True only across the blocking Geocoder call; it is cleared after success, in the
				// catch, and again after the timer cleanup.
				requestRunning = true;

				Geocoder gc = new Geocoder(gcContext);
				List<Address> aLocs = gc.getFromLocation(lat, lon, 1);
				
				requestRunning = false;
				Message msgC;
				// A null list throws here, so the catch reports it as MSG_NULL.
				if(aLocs.size() > 0){
					msgC = new Message();
					msgC.what = MSG_ADDRESS;
					msgC.obj = aLocs.get(0);
					gcHandler.sendMessage(msgC);
				} else {
					msgC = new Message();
					msgC.what = MSG_NO_ADDRESS;
					gcHandler.sendMessage(msgC);
				}

			} 
			catch (Exception e){
				requestRunning = false;
				Message msgA = new Message();
				msgA.what = MSG_NULL;
				gcHandler.sendMessage(msgA);
				e.printStackTrace();
			} 

			// remove timeout timer
			if(timer != null){
				timer.cancel();
				timer.purge();
				timer = null;
			}

			requestRunning = false;

			break;
		case MSG_TIMEZONE:
			// No busy check here: each instance queries GeoNames directly and sends whatever
			// timezoneId it reads.
			String tZone = requestGeoNamesTimeZone(gcLat, gcLon);
			Message msgT = new Message();
			msgT.what = MSG_TIMEZONE;
			msgT.obj = tZone;
			gcHandler.sendMessage(msgT);
			break;
		default:
			break;
		}

	}

	/**
	 * Builds "thoroughfare feature" delim "locality", e.g. "Main St 5, Springfield" with ", ".
	 * Without a locality it uses the admin area, else the country name, else "".
	 */
	public static String getAddress(Address addr, String delim){
		String address = "";
		// Thoroughfare and feature name appear only together with a locality, e.g. "Main St" + "5"
		// placed before the locality.
		if(addr.getLocality() != null){
			address += addr.getLocality();
			if(addr.getThoroughfare() != null){
				String thouro = addr.getThoroughfare();
				if(addr.getFeatureName() != null){
					thouro += " " +addr.getFeatureName();
				}
				address = thouro + delim + address;
			} 
		} else {
			if(addr.getAdminArea() != null){
				address += addr.getAdminArea();
			} else if(addr.getCountryName() != null){
				address += addr.getCountryName();
			}
		}
		
		return address;
	}
	
	public static String getAddress(Address addr){
		return getAddress(addr, ", ");
	}
	
	/**
	 * Checks from sub-locality up to country and returns the first non-null name, or "" when all
	 * are null, so the result is never null.
	 */
	public static String getLocName(Address addr){
		String locName = null;
		if(locName == null) locName = addr.getSubLocality(); 
		if(locName == null) locName = addr.getLocality(); 
		if(locName == null) locName = addr.getSubAdminArea(); 
		if(locName == null) locName = addr.getAdminArea(); 
		if(locName == null) locName = addr.getCountryName();
		if(locName == null) { 
			locName = ""; 
		}
		return locName;
	}
	
}
