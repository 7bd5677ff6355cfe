/*
 * Takes one photo in a separate activity and returns an error code to the caller as the activity
 * result. TakePicture stores the rotation in a static field and starts this activity with the file
 * name and camera parameter string as extras; onCreate copies them into a new CameraPreview.
 * onStart then polls on the UI thread every 200 ms: once the preview reports focus, or enough
 * ticks have passed, releaseShutter takes the picture, and if the camera never opens the activity
 * gives up with CAMERA_ERROR_NO_CAM. jpegCallback writes the JPEG, adds GPS EXIF tags, sets the
 * result and finishes. Static fields carry state between calls and between the activity and its
 * preview.
 */
package sylelor.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class CameraActivity extends Activity {
	public static final String TAG = "CameraUtil"; // LogCat tag
	/**
	 * Result codes passed to setResult: 0 means success, CAMERA_ERROR_NO_INIT means nothing has
	 * happened yet, and the value 2 matches CameraPreview's IO error code.
	 */
	public static final int CAMERA_ERROR_NO_CAM		= 1,
							CAMERA_ERROR_IO_ERR		= 2,
							CAMERA_ERROR_RELEASE_FAIL= 3,
							CAMERA_ERROR_NO_INIT	= -1,
							CAMERA_ERROR_FILEIO		= 10,
							CAMERA_ERROR_FILENOTFOUND = 11;
	/**
	 * Delay in ms before the first focus check in onStart.
	 */
	public static final long DELAY_MILLIS			= 500;
	/**
	 * fileName is read from the intent in onCreate, replaced by a generated name in jpegCallback
	 * if it is empty, and holds the final path after writing.
	 */
	public static String fileName,
					paramError="",
					camParameters="";

	/**
	 * Request code used with startActivityForResult in TakePicture.
	 */
	public static final int CAMERAACTIVITYRESULT = 100;
	/**
	 * rotationAngle is set by TakePicture before the activity starts, because onCreate copies it
	 * into the preview.
	 */
	public static int cameraError 			= CAMERA_ERROR_NO_INIT,
						rotationAngle		= 0;
	/**
	 * Orientation codes accepted by calcRotationAngle.
	 */
	public static final int PORTRAIT		= 0,
							LANDSCAPE		= 1,
							UPSIDE_DOWN		= 2,
							LANDSCAPE_ClOCKWISE= 3;
	public static final String DEFAULT_DIR = "/sdcard/DCIM";

	public static final int CAMERA_DELAY_MS= 1100;

	// LocationManager for geotagging
	protected LocationManager locationManager;

	// Static elements hold across TakePicture calls too
	static CameraPreview cameraPreview;
	static ARView arView;

	// add a timer to wait for Camera to focus
	private Timer timer;
	/**
	 * Once the shutter is released, later ticks skip both the capture and the timeout branch.
	 */
	protected boolean releaseCalled = false;
	protected int timerCount = 0;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    FrameLayout cameraFrame = new FrameLayout(this);
	    setContentView(cameraFrame);

	    locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	    // Cleared here so parameter errors from an earlier shot are not reported again.
	    paramError = "";	// parameters not yet set - flag for parameter error of the camera

	    // Get filename for picture from calling intent
	    Intent myIntent = getIntent();
	    if (myIntent!= null) {
	    	fileName =  (String) myIntent.getCharSequenceExtra("fileName");
	    	// An empty name makes jpegCallback generate a date-time file name.
	    	if ( fileName == null) fileName = "";
	    	Log.d(TAG, "fileName preset: "+myIntent.getCharSequenceExtra("fileName"));
	    	camParameters =  (String) myIntent.getCharSequenceExtra("camParameters");
	    	if (camParameters==null) camParameters="";
	    	if (!camParameters.equals("")) {
	    		Log.d(TAG, "CameraActivity: Camera Parameters: "+camParameters);
	    	}
	    } else {
	    	camParameters="";
	    }

 		// Create our Preview view and set it as the content of our activity.
	    cameraPreview = new CameraPreview(this);
	    // The preview reads paramList and rotationAngle when its surface is created, so both are
	    // set before the view is added.
	    cameraPreview.paramList = camParameters;
	    cameraPreview.rotationAngle = rotationAngle;
	    cameraFrame.addView(cameraPreview);
		// The caller sees this code if the activity ends before any later setResult.
		cameraError  = CAMERA_ERROR_NO_INIT;
	    setResult(cameraError);
	    Log.d(TAG, "CameraActivity onCreate'd");
	}
	

	// Camera.PictureCallbacks
	//------------------------

	// Called when the shutter is opened for a picture
	Camera.ShutterCallback shutterCallback = new Camera.ShutterCallback() 
	{
		public void onShutter() {
			// Copies the preview's list of rejected parameters so the caller can read it from the
			// static field after the shot.
			paramError = cameraPreview.paramError;
			Log.d(TAG, "CameraActivity shutterCallback:   " + paramError);

		}
	};

	// Handles data for raw picture
	Camera.PictureCallback rawCallback = new Camera.PictureCallback() 
	{
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			paramError = cameraPreview.paramError;
			Log.d(TAG, "CameraActivity rawCallback:  onPictureTaken");
		}
	};

	// Handles data for jpeg picture
	Camera.PictureCallback jpegCallback = new Camera.PictureCallback() 
	{
		public void onPictureTaken(byte[] data, Camera camera) 
		{
			// The preview's error state decides whether the data is written at all; a nonzero code
			// skips straight to setResult and finish.
			cameraError = CameraPreview.cameraError;
			String fnameInfo = " error";
			if (cameraError == 0) {
				FileOutputStream outStream = null;
				try {
					// With an empty name the file goes under DEFAULT_DIR + TAG with a timestamp,
					// as built by MakeDateTimeFileName.
					if ("".equals(fileName)) fileName = MakeDateTimeFileName("");
					// Colons become dashes, so "a:b.jpg" is written as "a-b.jpg".
					fileName = fileName.replace(":","-");
					outStream = new FileOutputStream(fileName);
					outStream.write(data);
					outStream.close();
					Log.d(TAG, "CameraActivity jpegCallback: onPictureTaken " + fileName + " - wrote bytes: " + data.length);
				    fnameInfo = " OK";
					// Geotagging runs after the stream is closed, because ExifInterface reopens
					// and rewrites the finished file.
					geoTag(fileName, locationManager);
				 } catch (FileNotFoundException e){
					cameraError = CAMERA_ERROR_FILENOTFOUND;
				    e.printStackTrace();
				    Log.d(TAG, "CameraActivity jpegCallback: onPictureTaken - Camera: FileNotFound Exception: "+fileName);
				    CameraPreview.errorLog += "\nCameraActivity jpegCallback: onPictureTaken - Camera: FileNotFound Exception: " + fileName + "\n" + Log.getStackTraceString(e);
				 } catch (IOException e) {
					 e.printStackTrace();
					 try { outStream.close(); } catch (IOException e1) {}
					 cameraError = CAMERA_ERROR_FILEIO;
					 Log.d(TAG, "CameraActivity jpegCallback: onPictureTaken - Camera: IO Exception");
					 CameraPreview.errorLog += "\nCameraActivity jpegCallback: onPictureTaken - Camera: IO Exception:\n" + Log.getStackTraceString(e);
				 }
			}
			Log.d(TAG, "CameraActivity jpegCallback: onPictureTaken - jpeg " + fileName + fnameInfo);
			// Finishing here returns the error code to the caller's onActivityResult, and this is
			// the normal end after a successful release.
			setResult(cameraError);
	    	finish();
		}
	};
	
	// AutoFocusCallback
	// called when AutoFocus completed
	static Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			Log.d(TAG, "Autofocus callback");
		}
	};

	@Override
	public void onStart() {
		super.onStart();
	    Log.d(TAG, "CameraActivity onStart");
	    // Cancels a timer left over from a start that came before the last stop.
	    if (timer != null) timer.cancel();	// the timer of a start before the last stop
	    timer = new Timer("CameraActivityTimer");
	    releaseCalled = false;
	    timerCount = 0;
	    final Runnable updateTask = new Runnable() {
	    	public void run() {
	    		// The timeout is 10 ticks, or 20 when the camera uses auto or macro focus. Ticks
	    		// run at 500 ms, then every 200 ms, so tick n fires at 500+200(n-1) ms. Without
	    		// focus, the shot is forced at tick 9 (2100 ms) normally or at tick 19 (4100 ms)
	    		// in auto or macro mode.
	    		int maxTimerCount = 10;
	    		timerCount++;
	    		Log.d(TAG, "    CameraActivity Timer called #"+timerCount+", Camera accessible:"+(CameraActivity.cameraPreview.camera!=null)+", Focused: "+cameraPreview.autoFocused);
	    		if (cameraPreview.camera != null && !releaseCalled) {
	    			if (Camera.Parameters.FOCUS_MODE_AUTO.equals(cameraPreview.camera.getParameters().getFocusMode()) ||
	    					Camera.Parameters.FOCUS_MODE_MACRO.equals(cameraPreview.camera.getParameters().getFocusMode())) maxTimerCount = maxTimerCount*2;
	    			// autoFocused is set by the preview's autofocus callback.
	    			if (cameraPreview.autoFocused || timerCount > maxTimerCount-2) {
		    			// Conditions met - take Picture
		    			releaseShutter();
		    		}
	    		}
	    		// This is reached only if the shutter was never released, for example when the
	    		// camera stays null: with maxTimerCount 10 it fires at tick 11 (2500 ms).
	    		if (timerCount > maxTimerCount && !releaseCalled) {
	        		// Timer end - cancel if necessary
	        		try {
	        			timer.cancel();
	        			timer.purge();
	    			} catch (NullPointerException e) {
	    				e.printStackTrace();
	    				CameraPreview.errorLog += "\nCameraActivity run: Error NullPointerException on Timer shutdown:\n" + Log.getStackTraceString(e);
	    			}  finally {
			    		// The finally block still nulls the timer and finishes with
			    		// CAMERA_ERROR_NO_CAM even if cancelling threw.
			    		timer = null;
	     				cameraError = CAMERA_ERROR_NO_CAM;
	     				setResult(cameraError);
	        			finish();
	    			}
	    		}
	    	}
	    };
	    // The timer thread only posts updateTask, so camera access, setResult and finish run on
	    // the UI thread.
	    TimerTask updateTimerTask = new TimerTask() {
	    	public void run() {
	    		runOnUiThread(updateTask);
	    	}
	    };
	    // First check after DELAY_MILLIS, then one every 200 ms.
	    timer.schedule(updateTimerTask, DELAY_MILLIS, 200);	// initial delay
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	
	// Doing the nitty gritty of taking pictures
	public void releaseShutter() {
		try {
			Log.d(TAG, "CameraActivity releaseShutter: start");
			// The timer is cancelled and releaseCalled is set before takePicture, so a tick
			// already queued on the UI thread does nothing.
			timer.cancel();
			timer.purge();
			timer = null;
			releaseCalled = true;
			try{
				System.gc();
				// the moment of truth.
			   cameraPreview.camera.takePicture(shutterCallback, rawCallback, jpegCallback);
			   // takePicture returns before the image exists, so this only picks up errors already
			   // recorded by the preview.
			   cameraError = CameraPreview.cameraError;
			   Log.d(TAG, "CameraActivity releaseShutter: oK, cameraError " + cameraError);
			} catch (RuntimeException e) {
			  e.printStackTrace();
			  cameraError = CAMERA_ERROR_RELEASE_FAIL;
			  Log.d(TAG, "CameraActivity releaseShutter: Failed!   cameraError "+ cameraError);
			}
		} catch (NullPointerException e) {
			// camera not initialized:
			Log.d(TAG, "CameraActivity releaseShutter: Error NullPointerException");
			e.printStackTrace();
			// A null camera or a null timer ends up here.
			cameraError = CAMERA_ERROR_NO_CAM;
			CameraPreview.errorLog += "\nCameraActivity releaseShutter: Error NullPointerException :\n" + Log.getStackTraceString(e);
		} finally {
		   setResult(cameraError);
		   // On success the activity stays open until jpegCallback finishes it; on any error it
		   // finishes now.
		   if (cameraError != 0) {
			   finish();
		   }
		}
	}

	
	// Initialize Camera Start Activity, and wait for results
	public static boolean TakePicture(Context context, String filename, String camParameters, int orientation) {
		// Returns true only if the activity was started; the photo's outcome arrives later as the
		// result code for CAMERAACTIVITYRESULT. The context must be an Activity, and the
		// ClassCastException from any other context is caught as a RuntimeException and yields
		// false.
		boolean ret = true;

		rotationAngle = calcRotationAngle(orientation);
		Intent cameraIntent = new Intent(context, CameraActivity.class);
		cameraIntent.putExtra("fileName", filename);
		cameraIntent.putExtra("camParameters", camParameters);
		
		try {
			((Activity) context).startActivityForResult(cameraIntent, CAMERAACTIVITYRESULT);
			Log.d(TAG, "CameraActivity TakePicture Intent started ");
		} catch (RuntimeException e) {
			ret = false;
			e.printStackTrace();
			Log.d(TAG, "CameraActivity TakePicture intent Error");
			CameraPreview.errorLog += "\nCameraActivity TakePicture intent Error:\n" + Log.getStackTraceString(e);
		}
		return ret;
	}

	// calculate picture rotation angle from device orientation
	public static int calcRotationAngle(int orientation) {
    	// An unknown orientation maps to 0; PORTRAIT, for example, gives 90.
    	int rotate = 0;
    	switch (orientation) {
    	case PORTRAIT: rotate = 90;
    					break;
    	case LANDSCAPE: rotate = 0;
    					break;
    	case UPSIDE_DOWN: rotate = 270;
    					break;
    	case LANDSCAPE_ClOCKWISE: rotate = 180;
    					break;
    	}
    	Log.d(TAG, "CameraActivity: Orientation: " + orientation+" Angle: "+rotate);
		return rotate;
	}
	

	
	public static String MakeDateTimeFileName(String prefix) {
		return MakeDateTimeFileName(prefix, DateTimeUtils.GetCurrentTimeZone());
	}
		
	public static String MakeDateTimeFileName(String prefix, double timezone) {
		// The default base joins DEFAULT_DIR and TAG with no separator, and a non-empty prefix
		// replaces the whole base, directory included.
		String fName = DEFAULT_DIR+TAG;
		
		String outDTstring ="";
		double outJulDat = 0;

		if (!prefix.equals("")) fName = prefix;		

		// The offset is 1.1 / 86400 = 1.2731e-5 days.
		outJulDat = DateTimeUtils.nowJulDat() + 1.273148148148148e-05;	// about 1.1 s ahead, in days

		outDTstring = " "+DateTimeUtils.zeitStrg(outJulDat,timezone);
		
		fName += outDTstring + ".jpg";
		// These steps tidy the joined string: " - " becomes "-", double spaces become one, and
		// colons become dashes.
		fName = fName.replace(" - " ,"-");
        fName = fName.replace("  " ," ");
		fName = fName.replace(":" ,"-");
		return fName;
	}

	// Geo-tag the image
	// Make text from location coordinates
	public static String gpsDMSStrg(double lat) {
	    // The degrees are converted to radians for AstroUtils.DMSStrg. The result is then
	    // rewritten into EXIF rational form: decimal commas become dots first, then the degree and
	    // minute marks become "/1," separators, the seconds mark becomes "/1", plus signs are
	    // dropped and remaining spaces become zeros.
	    String sLocation = "";
	    sLocation = AstroUtils.DMSStrg(lat * (Math.PI/180), "dms2");
	    sLocation = sLocation.replace("," ,".");
	    sLocation = sLocation.replace("° " ,"/1,0");
	    sLocation = sLocation.replace("' " ,"/1,0");
	    sLocation = sLocation.replace("\"" ,"/1");
	    sLocation = sLocation.replace("+" ,"");
	    sLocation = sLocation.replace(" " ,"0");

	    return sLocation;
	}
	
	/**
	 * Any RuntimeException from the location lookup or tagging is logged to errorLog and not
	 * rethrown.
	 */
	public static void geoTag(String filename, LocationManager locationManager) {
    	try {
	    	Location loc = GeoUtils.getLocation(locationManager);
	    	geoTag(filename, loc);
    	} catch (RuntimeException e) {
    		e.printStackTrace();
			CameraPreview.errorLog += "\nCameraActivity GeoTag Error 1:\n" + Log.getStackTraceString(e);
    	}

	}
	
    public static void geoTag ( String filename, Location loc ) {
        if (loc != null) {
            try {
                ExifInterface exif = new ExifInterface ( filename );

                // EXIF stores the absolute value and the hemisphere as a separate reference
                // letter.
                if (loc.getLatitude() >= 0) exif.setAttribute ( ExifInterface.TAG_GPS_LATITUDE_REF, "N" );
                else exif.setAttribute ( ExifInterface.TAG_GPS_LATITUDE_REF, "S" );
                exif.setAttribute ( ExifInterface.TAG_GPS_LATITUDE, gpsDMSStrg(Math.abs(loc.getLatitude())));
                Log.d(TAG, "Geotag Lat: "+exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));

                if (loc.getLongitude() >= 0) exif.setAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF, "E" );
                else exif.setAttribute( ExifInterface.TAG_GPS_LONGITUDE_REF, "W" );
                exif.setAttribute ( ExifInterface.TAG_GPS_LONGITUDE, gpsDMSStrg(Math.abs(loc.getLongitude())));
                Log.d(TAG, "Geotag Lon: "+exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));

                if (loc.hasAltitude()) {
                    // Reference "0" means at or above sea level and "1" below; the altitude is
                    // rounded to whole metres, so 12.6 is written as "013/1".
                    if (loc.getAltitude()>=0) exif.setAttribute ( ExifInterface.TAG_GPS_ALTITUDE_REF, "0" );
                    else exif.setAttribute ( ExifInterface.TAG_GPS_ALTITUDE_REF, "1" );
                    exif.setAttribute ( ExifInterface.TAG_GPS_ALTITUDE, String.format( "%03.0f/1", Math.abs(loc.getAltitude()) ));
                }
                // The fix time is formatted with time zone 0, and its colons become "/1,"
                // separators for the EXIF rational time stamp.
                exif.setAttribute ( ExifInterface.TAG_GPS_TIMESTAMP, DateTimeUtils.HMSZeitStrg(DateTimeUtils.millis2JulDat(loc.getTime()), 0).replace(":", "/1," ));
                exif.setAttribute ( ExifInterface.TAG_GPS_DATESTAMP, DateTimeUtils.YMDStrg(DateTimeUtils.millis2JulDat(loc.getTime()), 0).replace(" - ", ":").replace(" ", "0"));
                // Nothing reaches the file until saveAttributes rewrites it.
                exif.saveAttributes ();
                Log.d(TAG, "Geotag finish");
            } catch ( IOException e ) {
            	e.printStackTrace();
                Log.d(TAG, "GeoTag Error");
    			CameraPreview.errorLog += "\nCameraActivity GeoTag Error 2:\n" + Log.getStackTraceString(e);
            }
        } else {
            Log.d(TAG, "GeoTag location = null");       	
        }
    }
    
    // Blinking light
	public static boolean blinkTorch(int blinkFlashMillis, LinearLayout mainLayout,  Context context) {
		Log.d(TAG, "StartBlink");
		if (arView != null) {
			mainLayout.removeView(arView);
			arView.destroy();
			arView = null;
		}

		ARView.blinkFlashMillis = blinkFlashMillis;						// set blink frequency
		// create a ARView instance for displaying the blink
		arView = new ARView(context);
		mainLayout.addView(arView);
		Log.d(TAG, "StopBlink");
		arView.destroy();
		return true;
    }

}
