package sylelor.utils;

import android.content.Context;
import android.hardware.Camera;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Surface that shows the live camera preview. The camera is opened on every surfaceChanged and
 * released by destroy, which surfaceChanged also calls first for the camera of an earlier call.
 */
public class ARView extends SurfaceView implements SurfaceHolder.Callback {
	public Camera camera;
	public SurfaceHolder mHolder;
	
	public final static int CAMERA_ERROR_NO_INIT = -1;
	public final static int CAMERA_PREVIEW_OK    = 21;
	public final static int CAMERA_ERROR_NO_CAM  = 1;
	public final static int CAMERA_ERROR_IO_ERR  = 2;
	
	/**
	 * Set to CAMERA_ERROR_NO_CAM before Camera.open and to CAMERA_PREVIEW_OK only once the preview
	 * has started.
	 */
	public static int cameraError = CAMERA_ERROR_NO_INIT;  

	public static double horizontalViewAngle = 52.0;
	/**
	 * By default the vertical angle is the horizontal one scaled by 480/800, which gives 31.2
	 * degrees.
	 */
	public static double verticalViewAngle   = 52.0 * 480.0 / 800.0;
	public static boolean autoViewAngle      = false;
	
	public static int blinkFlashMillis = 0;
	
	public ARView(Context context) {
		super(context);
		mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }
	public static String TAG = "ARView"; 


@Override
public void surfaceCreated(SurfaceHolder holder) {
}

/**
 * Returns the largest supported preview size that fits into the given bounds.
 */
private Camera.Size getBestPreviewSize(int width, int height)
{
    // Stays null when no supported size fits the bounds, so the caller keeps the camera's default
    // size.
    Camera.Size result=null;
    Camera.Parameters p = camera.getParameters();
    for (Camera.Size size : p.getSupportedPreviewSizes()) {
        if (size.width<=width && size.height<=height) {
            if (result==null) {
                result=size;
            }
            else {
                // A larger area wins and equal areas keep the earlier size, so 640x480 (307200)
                // beats 800x360 (288000).
                int resultArea=result.width*result.height;
                int newArea=size.width*size.height;

                if (newArea>resultArea) result=size;
            }
        }
    }
    return(result);
}


@Override
public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	Camera.Parameters	p;
    Camera.Size  s;
	
	Log.d(TAG,"CameraPreview: Try Camera.open()");
	
	
	// try to initialize connection to camera and display preview
	try {
		// This stays NO_CAM if Camera.open or the parameter setup throws.
		cameraError = CAMERA_ERROR_NO_CAM; 
		destroy();	// releases the camera of an earlier surfaceChanged
        camera = Camera.open();
        Log.d(TAG,"CameraPreview: Camera.open() oK");
        try {
	        p = camera.getParameters();
	        s = getBestPreviewSize(width, height);
	        
	        	
	        if (s != null) {
	            p.setPreviewSize(s.width, s.height);
	            camera.setParameters(p);
	        }
	        camera.setPreviewDisplay(holder);
	        camera.startPreview();
	        cameraError = CAMERA_PREVIEW_OK;
	        
	     	// get View Angles defined in configuration
	    	verticalViewAngle = horizontalViewAngle * (double) camera.getParameters().getPreviewSize().height 
	        		/ (double) camera.getParameters().getPreviewSize().width; 
		
			// If requested, switch the torch on for blinkFlashMillis and then release the camera
			if (blinkFlashMillis > 0) {
				// In blink mode the torch stays on for blinkFlashMillis, then the camera is
				// released and the counter is reset so the next surface change opens a normal
				// preview.
				Log.d(TAG,"CameraActivity Blink Torch: StartFlash " + blinkFlashMillis + " ms");
			
	       		// Exposure lock and focus mode are optional, and failures are ignored so the torch
	       		// still turns on.
	       		try {
    				p.setAutoExposureLock(true);
        			p.setFocusMode(Camera.Parameters.FOCUS_MODE_INFINITY);
        			
				} catch (Exception e) {
				}
				
				p.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        		camera.setParameters(p);
				
				// keep the torch on for blinkFlashMillis
				try {
					// This blocks the calling thread for the whole flash.
					Thread.sleep(blinkFlashMillis);
					Log.d(TAG,"CameraActivity Blink Torch: StopFlash");
				} catch (InterruptedException e) {
					e.printStackTrace();
					Log.d(TAG,"CameraActivity Blink Torch: SleepError");
				}
				// destroy runs while blinkFlashMillis is still positive, so it turns the torch off
				// first.
				destroy();	
				blinkFlashMillis =0;
			}
			
			// GET VIEW ANGLES FROM CAMERA
		    
	    	if (autoViewAngle) {
	    		Log.d(TAG,"ARView.srfChanged: read Auto FoV");
	    		// These override both configured angles, including the vertical one derived above.
	    		horizontalViewAngle = p.getHorizontalViewAngle();
	    		verticalViewAngle   = p.getVerticalViewAngle();
	    	}
	    	
	    	
	     	Log.d(TAG, String.format("ARView.srfChanged: %.0f deg x %.0f deg Auto: "+autoViewAngle,horizontalViewAngle, verticalViewAngle));
			
		} catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG,"CameraPreview: IOException");
			  	
		}
	}
	catch (RuntimeException e) {
    	e.printStackTrace();
    	// A camera opened before the error is released; a null camera makes destroy skip the release.
    	destroy();
    	camera = null;
    	Log.d(TAG,"CameraPreview: RuntimeException " + e.toString());
    }
    
	
	
}

@Override
public void surfaceDestroyed(SurfaceHolder holder) {
    destroy();
}

public void destroy(){
	Log.d(TAG,"ARView.surfaceDestroyed");
    // surfaceChanged, the blink path and surfaceDestroyed call this, and the null check makes a
    // second call do nothing.
    if (camera != null) {
		try {
			Camera.Parameters p;
			if (blinkFlashMillis > 0) {
				p = camera.getParameters();
				p.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(p);
			}
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
	        camera = null;
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (RuntimeException e1) {
			e1.printStackTrace();
		}
    }
}

}
