/*
 * Fetches the geoid height for one position from the GeographicLib GeoidEval web page on a thread
 * each constructor starts, and reports it to the Handler. run() builds the query URL, records
 * lastCall, scans the HTML line by line for the EGM2008 row and sends MSG_GEOIDHEIGHT for each
 * match; if no match is read, or an IOException occurs, finally sends MSG_GEOIDERROR instead.
 */
package sylelor.utils;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Locale;

public class RequestGeoidEval implements Runnable {

	private Handler rgHandler;
	
	// time of the last request
	public static long lastCall = 0;
	
	// msgs
	public final static int MSG_GEOIDERROR = 0;
	public final static int MSG_GEOIDHEIGHT = 1;
	
	private double rgLat,rgLon;
	
	public RequestGeoidEval(Location aLoc, Handler handler) {
		rgHandler = handler;
		rgLat = aLoc.getLatitude();
		rgLon = aLoc.getLongitude();
		Thread t = new Thread(this);
		t.start();
	}

	public RequestGeoidEval(double lat, double lon, Handler handler) {
		rgHandler = handler;
		rgLat = lat;
		rgLon = lon;
		Thread t = new Thread(this);
		t.start();
	}

	@Override
	public void run() {
		boolean noWordsFound=true;
		BufferedReader sRead = null;
		
		try{ 
			String uStr;
			uStr="http://geographiclib.sourceforge.net/cgi-bin/GeoidEval?input="+
			String.format(Locale.US, "%.5f+%+.5f",rgLat,rgLon);
			URL url = new URL(""+uStr);
			lastCall = System.currentTimeMillis();
			
			sRead=
				new BufferedReader(new InputStreamReader(url.openStream()));
			String sIn;

			while ((sIn = sRead.readLine()) != null)
				if(sIn.contains(">EGM2008</a>")){
					sIn=sIn.substring(sIn.indexOf("</a>"));
					double geoidHeight = AstroUtils.firstVal(AstroUtils.stripHTML(sIn));

					noWordsFound=false;
					
	    			Message msgE = new Message();
	    			msgE.what = MSG_GEOIDHEIGHT;
	    			// arg1 holds whole metres and arg2 centimetres, e.g. 47.386 gives 47 and 4738;
	    			// obj keeps the full value.
	    			msgE.arg1 = (int)geoidHeight;
	    			msgE.arg2 = (int)(geoidHeight*100);
	    			msgE.obj = Double.valueOf(geoidHeight);
	    			rgHandler.sendMessage(msgE);
				}
		}

    	catch (IOException e) {
			// the error message is sent in finally
		}
    	finally {
			try { if (sRead != null) sRead.close(); } catch (IOException e) { }
			if(noWordsFound){
    			Message msgE = new Message();
    			msgE.what = MSG_GEOIDERROR;
    			rgHandler.sendMessage(msgE);
			}
		}

	}
}
