/*
 * A camera preview surface that opens and configures the Camera for CameraActivity. When the
 * surface is created it opens the camera chosen by camera_id, picks the widest picture size, sets
 * quality and rotation, and then applies each key=value entry of paramList one at a time. Rejected
 * entries are collected in paramError, and the resulting parameters are saved to a text file.
 * surfaceChanged starts the preview and autofocus, whose callback sets autoFocused, which the
 * activity's timer polls. surfaceDestroyed releases the camera, and the static cameraError and
 * errorLog are read by CameraActivity.
 */
package sylelor.utils;

import android.content.Context;
import android.hardware.Camera;
import android.os.Build;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * CameraActivity reads this after the shot; the constructor resets it to 0 for each new
	 * preview.
	 */
	public static int cameraError = CameraPreview.CAMERA_ERROR_NO_INIT; 
	public static final int CAMERA_ERROR_NO_CAM		= 1,
	CAMERA_ERROR_IO_ERR		= 2,
	CAMERA_ERROR_NO_INIT	= -1;
	/**
	 * Shared log across all instances and calls, which the shown code only appends to.
	 */
	public static String errorLog = "";

	/**
	 * Stays null until surfaceCreated succeeds, and the activity's timer polls it.
	 */
	public Camera camera;
	/**
	 * paramList holds semicolon-separated key=value entries, set by the activity before the
	 * surface exists.
	 */
	public String paramError="",
				paramList="";
	public int rotationAngle =0;
	public static final String TAG = "CameraUtil"; // LogCat tag
	SurfaceHolder mHolder;
	public boolean autoFocused = false;

	
	// AutoFocusCallback
	// called when AutoFocus completed
	Camera.AutoFocusCallback myAutoFocusCallback = new Camera.AutoFocusCallback() {
		public void onAutoFocus(boolean success, Camera camera) {
			autoFocused = true;
			Log.d(TAG, "\nCameraPreview: myAutoFocusCallback called, Focusing completed");
		}
	};
	
	CameraPreview(Context context) {
		super(context);
	    // init the error state
		cameraError = 0;
		
		// Install a SurfaceHolder.Callback so we get notified when the
		// underlying surface is created and destroyed.
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Older Android versions need push buffers for a camera preview surface.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	public void surfaceCreated(SurfaceHolder holder) {
		// The Surface has been created, acquire the camera and tell it where
		// to draw.
		Log.d(TAG, "CameraPreview: Try Camera.open()");
		// Resets the focus flag so a new surface waits for a new autofocus.
		autoFocused = false;
		try {
			Camera.Parameters parameters = null;
			Camera.Size size = null;
			int camera_id = 0;
			if (paramList.contains("camera_id=")) {
				// The substring runs from "camera_id=" to the end of the list and is handed to
				// AstroUtils.getNumeric.
				camera_id = (int) AstroUtils.getNumeric(paramList.subSequence(paramList.indexOf("camera_id="), paramList.length()).toString());
			}
			try {
				camera = Camera.open(camera_id);
				Log.d(TAG, "CameraPreview: Camera.open("+camera_id+") oK, camera_id="+camera_id);
			} catch (Exception e) {
				// Camera 0 not available?
				camera = Camera.open();
				Log.d(TAG, "CameraPreview: Camera.open() oK");
			}
			try {
				parameters = camera.getParameters();
				List<Camera.Size> picSizeList= parameters.getSupportedPictureSizes();
				size = parameters.getPictureSize();
				// Keeps the first size with the largest width and takes its height with it, so
				// 1600x1200 with 2048x1536 and 3264x2448 supported ends as 3264x2448.
				for (int i=0; i<picSizeList.size(); i++) 
					if (size.width < picSizeList.get(i).width) size = picSizeList.get(i);
				parameters.setPictureSize(size.width, size.height);
				parameters.setJpegQuality(100);
				parameters.setRotation(rotationAngle);
				Log.d(TAG, "rotationAngle: "+rotationAngle);
				// The base settings are applied before any user entry, so a rejected entry does
				// not lose them.
				camera.setParameters(parameters);
				String[] paramStrg = paramList.split(";");
				for (int i=0; i<paramStrg.length; i++) {
					if (!paramStrg[i].contains("camera_id=")) {
						String[] keyStrg = paramStrg[i].split("=");
						// Only entries with exactly one "=" are used, so "a=b=c" and "flag" are
						// skipped; camera_id was already used above.
						if (keyStrg.length == 2) { 
							parameters.set(keyStrg[0], keyStrg[1]);
					    	try {
								camera.setParameters(parameters);
								Log.d(TAG, "CameraPreview: Set Camera: " + paramStrg[i]);
					    	} catch (RuntimeException e) {
					    		paramError += "ParamError: " + paramStrg[i]+";";
								Log.d(TAG, "CameraPreview: ParamError: " + paramStrg[i]);
								errorLog+="\nCameraPreview: ParamError: " +paramStrg[i]+ "\n"+Log.getStackTraceString(e);
					    	}
						}
					}
				}

				try { Log.d(TAG, "CameraPreview: actual Camera parameters: " + parameters.flatten());
					String paramOut = parameters.flatten().replace(";",";\n");
					// Add max camera_id
					if (Build.VERSION.SDK_INT> Build.VERSION_CODES.FROYO) {
						if(!paramOut.subSequence(paramOut.length()-1, paramOut.length()).equals(";")) paramOut += ";";
						paramOut += "\nmax camera_id="+(Camera.getNumberOfCameras()-1);
					}
					SystemUtils.saveString(paramOut, SystemUtils.writeableDir+"CameraParameters.txt");
				} catch (Exception e) {};

				// An IOException here gives CAMERA_ERROR_IO_ERR while the camera remains open.
				camera.setPreviewDisplay(holder);
			} catch (IOException e) {
				e.printStackTrace();
				Log.d(TAG, "CameraPreview: IOException");
				cameraError = CAMERA_ERROR_IO_ERR;
				errorLog += "\nCameraPreview: IOException\n"+Log.getStackTraceString(e);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			// A camera opened before the error is released. A null camera makes CameraActivity's
			// timer give up with CAMERA_ERROR_NO_CAM.
			if (camera != null) camera.release();
			camera = null;
			Log.d(TAG, "CameraPreview: RuntimeException " + e.toString());
			cameraError = CAMERA_ERROR_NO_CAM;
			errorLog += "\nCameraPreview: RuntimeException :\n"+Log.getStackTraceString(e);
		}
	}

	public void surfaceDestroyed(SurfaceHolder holder) {
		try {
			// Surface will be destroyed when we return, so stop the preview.
			// Because the CameraDevice object is not a shared resource, it's very
			// important to release it when the activity is paused.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		} catch (NullPointerException e) {
			e.printStackTrace();
			errorLog += "\nCameraPreview: surfaceDestroyed NullpointerExc:\n"+Log.getStackTraceString(e);
		} catch (RuntimeException e) {
			e.printStackTrace();
			errorLog += "\nCameraPreview: surfaceDestroyed RuntimeExc:\n"+Log.getStackTraceString(e);
		}
	}



	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		// Now that the size is known, begin the preview.
		try {
			camera.startPreview();
			// If autoFocus throws, autoFocused stays false and the activity falls back to its tick
			// limit.
			camera.autoFocus(myAutoFocusCallback);
		} catch (RuntimeException e) {
			e.printStackTrace();
			Log.d(TAG, "CameraPreview: surfaceChanged: " + e.toString());
			errorLog += "\nCameraPreview: surfaceChanged :\n"+Log.getStackTraceString(e);
		}
	}

}
