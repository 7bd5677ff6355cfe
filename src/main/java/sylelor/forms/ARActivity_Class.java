/*
 * Shows an augmented-reality sky overlay: accelerometer and magnetometer readings are fused and
 * averaged into a viewing azimuth, elevation and screen rotation, and a custom view draws the
 * horizon with an azimuth scale, the ecliptic, eight solar-system objects, rise and set markers
 * and text around that direction. onResume computes the horizontal coordinates of the ecliptic and
 * the objects once, from tdt and obsLocation. onSensorChanged then updates the static direction
 * fields and repaints the view only when the direction has moved by more than LIMIT_ANGLE. An
 * accelerometer bias is loaded at creation and subtracted from every reading. The bias can be
 * measured again from the menu: a worker thread and the sensor callback share the nAcc counter to
 * time the sampling. Smoothing length, shift factor and field of view are read from preferences in
 * onCreate and written back in onPause.
 */
package sylelor.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;

import com.mhuss.AstroLib.AstroOps;
import com.mhuss.AstroLib.Latitude;
import com.mhuss.AstroLib.Longitude;
import com.mhuss.AstroLib.ObsInfo;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

import sylelor.utils.ARView;
import sylelor.utils.AnglePair;
import sylelor.utils.AstroUtils;
import sylelor.utils.FormatterUtils;
import sylelor.utils.OrbElem;
import sylelor.utils.PlanetoidData;
import sylelor.utils.SystemUtils;

/**
 * Receives sensor events and view clicks itself; most state is static, so DrawView, helper methods
 * and the static calcR read the direction fields without a reference to the activity.
 */
public class ARActivity_Class extends Activity implements SensorEventListener, View.OnClickListener {

    /**
     * Root layout; onResume adds the ARView (unless blackBackground) and then the DrawView, and
     * onPause removes both again.
     */
    public RelativeLayout rl;
    /**
     * Created only by doCalibPortrait; onDestroy dismisses it only while nAcc >= 0, which first
     * happens after it has been created.
     */
    private ProgressDialog progressBar;
    public DrawView dv;
    public ARView arView;

    /**
     * Built in onCreate from SystemUtils.writeableDir and ACC_CALIB_FILE_NAME0, before
     * loadAccelCalib reads it.
     */
    public static String ACC_CALIB_FILE_NAME; // to be set with writable dir


    public SensorManager sensorManager;

    /**
     * Indexed by calcPlanets: entry 0 for id 0, entry 1 for the moon (id 10), id + 1 for ids 1 and
     * 2, and the id itself for higher ids, so it must be filled before onResume.
     */
    public static CharSequence[] planetsList;

    /**
     * Read by calcPlanets; while it is null the exception there is caught and printed, and the
     * coordinate arrays keep their previous contents.
     */
    public Location obsLocation = null;
    /**
     * The time passed to sternzeit, meanObliquity and PlanetoidData, and formatted by onDraw for
     * the date line.
     */
    public double tdt = 0;



    public static final int Menu_Settings = 1;
    public static final int Menu_CalibPortrait = 2;

    /**
     * Screen rotation in radians, taken from the averaged accelerometer x and y plus the display
     * rotation; onDraw rotates text by this value rounded to quarter turns and the sky by the
     * exact value.
     */
    public double oriRad = 0;

    public static boolean drawEcliptic = true;
    public static boolean drawCross = false;
    /**
     * When true, onResume adds no ARView, so only the DrawView shows.
     */
    public static boolean blackBackground;

    /**
     * Filled by onDraw with azimuth and elevation in degrees.
     */
    public static String AZI_ELE_STRING = "Az. %3.0f°  El. %3.0f°";
    public static String ShortNorth, ShortEast, ShortSouth,
            ShortWest;
    public static String ShortNW, ShortSW, ShortSE,
            ShortNE;



    /**
     * 16 entries give the 4x4 matrix form that getRotationMatrix and remapCoordinateSystem accept.
     */
    private final static int matrix_size = 16;

    /**
     * Set while onDraw runs; a second onDraw arriving meanwhile returns at once without drawing.
     */
    protected boolean isDrawing = false;

    float[] R1 = new float[matrix_size];
    float[] outR = new float[matrix_size];
    float[] I = new float[matrix_size];


    /**
     * Display density times 22, for example 44 px at density 2; the rise and set labels use 0.7 of
     * it and the compass letters double it.
     */
    static int TEXT_SIZE;
    /**
     * One tenth of the canvas height, recomputed on every onDraw; it sizes crosses, ticks, arrows
     * and label offsets.
     */
    public static int BAR_SIZE;

    /**
     * Azimuth, pitch and roll in radians from getOrientation; the azimuth is then corrected in
     * place before averaging.
     */
    float[] values = new float[3];

    /**
     * accels holds the latest accelerometer reading with the bias applied, mags the latest
     * magnetic reading; fusion waits until neither is null.
     */
    private float[] accels;
    private float[] mags;

    /**
     * Canvas centre, set in onDraw; drawObject, getXY and the arrows measure from it.
     */
    public static int cenX, cenY;

    // geographic declination
    public static double geomagDec = 0;

    /**
     * Rounded to whole hours for ObsInfo and passed unrounded to zeitStrg.
     */
    public static double timeZone;
    /**
     * Baseline of the azimuth/elevation text; the date line is drawn one text size below it.
     */
    protected static float yt;
    public static String dateTimePattern = "yyyy - MM - dd  HH:mm:ss";
    public static Locale locale = Locale.getDefault();

    static String dateLine = "";
    /**
     * When false, the readout and the scale labels are shifted by 180 degrees.
     */
    public static boolean azimFromNorth = true;
    /**
     * -9 means no marker; onDraw draws an arrow for any value above -9 at elevation 0.
     */
    public static double azimutRise = -9, azimutSet = -9;

    /**
     * The object arrays have MAX_PLANET + 1 slots; the last slot holds the user-selected object.
     */
    protected static final int MAX_PLANET = 7;

    /* Planet */

    public static OrbElem orbElem;


    /**
     * Id computed for the last slot; id 11 takes its name from orbElem.
     */
    public static int planet = 0;

    static final int ENTER_HORZ = 1, CALIB_CONFIRM = 0;
    public static String riseStrg, setStrg, enterHorZStrg, calibToast,
            calibDialogStrg, doNotMove, okStrg, cancelStrg;

    /**
     * Slot 6 is computed with id 10 and named from planetsList[1].
     */
    protected static final int OBJ_MOON = 6;

    // limit arrays
    public static final int MAX_SUM_SIZE = 200;
    /**
     * 144 points around the ecliptic, 2.5 degrees apart in longitude.
     */
    public static final int ECLIPTIC_SIZE = 144;

    // object arrays
    public static double[] objectAziRad = new double[MAX_PLANET + 1];
    /**
     * objectAziRad and objectElevRad are filled by calcPlanets and read by drawObject for the same
     * slot index.
     */
    public static double[] objectElevRad = new double[MAX_PLANET + 1];

    /* Object names */
    public static String[] objectName = new String[MAX_PLANET + 1];
    /**
     * One preference file holds the view settings and the accelerometer bias.
     */
    public static String prefsName = "ARPreferences";


    /**
     * Not read by any of the code shown here.
     */
    public static float aboveOrBelow = 0f;

    /*
     * Ecliptic coords
     */
    static double[] eclAzi = new double[ECLIPTIC_SIZE];
    /**
     * Horizontal coordinates of the ecliptic points from calcPlanets; onDraw joins each point to
     * the next and wraps from the last to the first.
     */
    static double[] eclEle = new double[ECLIPTIC_SIZE];

    /* viewing direction */
    public static double aziRad = 0;
    /**
     * Averaged viewing direction written by onSensorChanged; every projection measures angular
     * separation from it.
     */
    public static double eleRad = 0;

    /**
     * Scales the azimuth correction that onSensorChanged derives from elevation changes; saved in
     * onPause.
     */
    public static double shiftFactor = 5.0;

    /**
     * 0 until the first onDraw stores the time from which the calibration hint is shown for 10
     * seconds.
     */
    public static long calibReminderStart = 0;

    /**
     * Length of the moving-average window; the ring buffers have MAX_SUM_SIZE entries, so the
     * value must stay within 1..200.
     */
    public static int SUM_SIZE = 10;
    public static volatile float direction = 0f;
    public static volatile float rollingZ = 0f;
    public static volatile float kFilteringFactor = 0.05f;

    /**
     * Half a degree; smaller changes of direction do not cause a repaint.
     */
    public static final double LIMIT_ANGLE = Math.toRadians(0.5);
    /**
     * Direction at the last repaint; oldElevation also feeds the azimuth shift in onSensorChanged.
     */
    private double oldAzimuth, oldElevation;


    public static final String ACC_CALIB_FILE_NAME0 = "accels.txt";
    /**
     * Tip codes for drawArrow's start and head parameters; each end is compared with ==, so only
     * one code applies per end.
     */
    public static final int NO_TIP = 0;
    public static final int BAR_TIP = 1;
    public static final int ARROW_TIP = 2;
    public static final int CIRCLE_TIP = 4;
    public static String TAG = "ARActivity";

    /**
     * Called when the activity is first created.
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before loadAccelCalib, which checks for and reads this path.
        ACC_CALIB_FILE_NAME = SystemUtils.writeableDir + ACC_CALIB_FILE_NAME0;

        // The views are added in onResume, not here, so they can be removed and added again on
        // each pause and resume.
        rl = new RelativeLayout(this); // for DrawView
        setContentView(rl);
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        dv = new DrawView(this);

        // apply Pixel Density
        TEXT_SIZE = (int) (getBaseContext().getResources()
                .getDisplayMetrics().density * 22.0f);

        // Resets nAcc to -1 and loads the bias into the sums, so the first accelerometer event
        // already has the bias subtracted.
        loadAccelCalib();
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // Reads the settings saved by onPause, with the current static values as defaults on the
        // first run.
        SUM_SIZE = prefs.getInt("arSUM_SIZE", SUM_SIZE);
        shiftFactor = prefs.getFloat("shiftFactor", (float) shiftFactor);
        // fall back to the older "getViewAngle" key if "autoViewAngle" does not exist
        ARView.autoViewAngle = prefs.getBoolean("autoViewAngle",
                prefs.getBoolean("getViewAngle", true));
        ARView.horizontalViewAngle = prefs.getFloat("horizontalViewAngle",
                (float) ARView.horizontalViewAngle);
        Log.d(TAG, String.format(
                "AR_Activity_Class.onCreate, read FoV %1.0f°, Auto: "
                        + ARView.autoViewAngle, ARView.horizontalViewAngle));
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(ARActivity_Class.TAG, "ARActivity_Class.onResume");
        /* calculate Ecliptic Coords */
        calcPlanets();

        // A new ARView is created on each resume because onPause destroys the previous one.
        arView = new ARView(this); // FoV assessment
        // Added before the DrawView, so the overlay is drawn on top of it.
        if (!blackBackground) rl.addView(arView);

        rl.addView(dv);

		/* Sensors */

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && !ViewConfiguration.get(this).hasPermanentMenuKey())
            dv.setOnClickListener(this);

        // Both sensors report at normal rate into the same callback; fusion starts only after each
        // has delivered once.
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_NORMAL);
        sensorManager.registerListener(this,
                sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_NORMAL);

    }// onResume()

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistered first so no late event invalidates a view that is being removed.
        sensorManager.unregisterListener(this);
        if (arView != null) {
            rl.removeView(arView);
            arView.destroy();
        }
        if (dv != null)
            rl.removeView(dv);

        Log.d(TAG, String.format(
                "AR_Activity_Class.onPause, save FoV %1.0f °, Auto: "
                        + ARView.autoViewAngle, ARView.horizontalViewAngle));

        // Both the old and the new view-angle key are written, so onCreate's fallback sees the
        // same value.
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("arSUM_SIZE", SUM_SIZE);
        editor.putFloat("shiftFactor", (float) shiftFactor);
        editor.putFloat("horizontalViewAngle", (float) ARView.horizontalViewAngle);
        editor.putBoolean("getViewAngle", ARView.autoViewAngle);
        editor.putBoolean("autoViewAngle", ARView.autoViewAngle);
        editor.commit();

    }// onPause

    @Override
    protected void onDestroy() {
        // A calibration still running ends here unsaved, as no samples come any more: its dialog
        // closes and its thread stops waiting.
        if (nAcc >= 0) {
            progressBar.dismiss();
            nAcc = -1;
        }
        super.onDestroy();
    }

	/* Screen Plot */

    public void calcPlanets() {
		/* Ecliptic coords */
        try {
            if (drawEcliptic) {
                // sternzeit appears to return hours; times pi/12 converts them to radians, so 24 h
                // becomes 2 pi.
                double mittelSternZeit = AstroUtils.sternzeit(tdt,
                        obsLocation.getLongitude()) * Math.PI / 12.; // Radians
                // Obliquity of the ecliptic for tdt, passed to the conversion below as
                // mittelSchiefe.
                double mittelSchiefe = AstroOps.meanObliquity(	AstroOps.toMillenia(tdt));
                double[] lb = new double[2];
                double[] aa = new double[2];
                for (int i = 0; i < ECLIPTIC_SIZE; i++) {
                    // Ecliptic longitude i * 2 pi / 144 at latitude 0; for example, i = 36 gives
                    // pi/2.
                    lb[0] = i * Math.PI * 2. / ECLIPTIC_SIZE;
                    lb[1] = 0;
                    AstroUtils.eclipticalToEquatorial(lb, mittelSchiefe, aa);
                    // Hour angle as sidereal time minus right ascension, the input
                    // equatorialToAzimutal receives in aa[0].
                    aa[0] = mittelSternZeit - aa[0];
                    double[] azel = new double[2];
                    AstroUtils.equatorialToAzimutal(aa,
                            Math.toRadians(obsLocation.getLatitude()), azel);

                    // Adds pi to the azimuth from equatorialToAzimutal, the same half-turn offset
                    // calcPlanets applies to objects with pi minus the library value.
                    eclAzi[i] = azel[0] + Math.PI;
                    eclEle[i] = azel[1];
                }
            }//if
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }

        try {
            // The time zone is rounded, so 5.5 becomes 6 in ObsInfo.
            ObsInfo obs = new ObsInfo(new Latitude(obsLocation.getLatitude()),
                    new Longitude(obsLocation.getLongitude()),
                    (int) Math.round(timeZone));

            for (int i = 0; i <= MAX_PLANET; i++) {
                // Slots 0..2 map to ids 0..2 and slots 3..5 to ids 4..6; slot 6 is then set to 10
                // and slot 7 to the selected planet.
                int planetId = i >= 3 ? i + 1 : i; // object id 3 is skipped
                if (i == OBJ_MOON)
                    planetId = 10;
                if (i == MAX_PLANET)
                    planetId = planet;
                PlanetoidData planetCoordinates = new PlanetoidData(planetId,
                        orbElem, tdt, 1. / 1440., obs, false); // 1. / 1440 = 1 minute
                // Converts the library longitude into this class's azimuth convention by
                // subtracting it from pi.
                objectAziRad[i] = Math.PI - planetCoordinates.getAltAzLon();
                objectElevRad[i] = planetCoordinates.getAltAzLat();
                // Chooses the name by id in the same order as the mapping above, so planetsList
                // must have an entry for every id used.
                if (planetId == 0)
                    objectName[i] = (String) planetsList[0];
                else if (planetId == 11)
                    objectName[i] = orbElem.getName();
                else if (planetId == 10)
                    objectName[i] = (String) planetsList[1];
                else
                    objectName[i] = (String) planetsList[planetId < 3 ? planetId + 1 : planetId];
            }

            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Draws every slot; slot 7 also draws an arrow from the centre toward the selected object.
     */
    public void drawPlanets(Canvas c, Paint p) {

        // Plot planet names and positions

        for (int i = 0; i <= MAX_PLANET; i++) {
            // An exception in one slot, such as a name still null, is printed and the loop
            // continues with the next slot.
            try {
                // When a fixed slot has the same name as the selected object, that slot is skipped
                // and the next is drawn, so the object is not drawn twice; its marker comes from
                // slot 7.
                if (i < MAX_PLANET && objectName[i].equals(objectName[MAX_PLANET]))
                    i = i + 1;
                drawObject(c, p, i);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Projects a horizontal position onto the screen: lon of the separation is the angular
     * distance turned into pixels by calcR, and lat is the position angle around the centre, with
     * 0 straight up.
     */
    public boolean getXY(Canvas canvas, double azim, double elev,
                             final double[] XY) {
        AnglePair rPhiRad = AstroUtils.angularSeparation(aziRad, eleRad,
                azim, elev);
        double r = calcR(rPhiRad.lon, canvas.getWidth(), ARView.horizontalViewAngle);
        XY[0] = cenX + r * Math.sin(rPhiRad.lat);
        XY[1] = cenY - r * Math.cos(rPhiRad.lat);
        // True only within 0.8 of the horizontal view angle, the test the rise and set markers
        // use.
        return (rPhiRad.lon < Math.toRadians(ARView.horizontalViewAngle) * 0.8);
    }

    public void drawObject(Canvas canvas, Paint paint, int object) {
        // Half the bar size gives the arm length of the cross or diamond.
        int barSize = BAR_SIZE / 2;

        AnglePair rPhiRad = AstroUtils.angularSeparation(aziRad,
                eleRad, objectAziRad[object], objectElevRad[object]);
        double r = calcR(rPhiRad.lon, canvas.getWidth(), ARView.horizontalViewAngle);
        double phi = rPhiRad.lat;

        // Drawn only when the projected radius is below 0.8 of the width and the separation is
        // within the view angle; beyond 90 degrees tan makes r negative, and the second test
        // rejects that case.
        if (r < canvas.getWidth() * 0.8
                && rPhiRad.lon < Math.toRadians(ARView.horizontalViewAngle)) {

            // calc X
            int x = (int) (cenX + (r * Math
                    .sin(phi)));
            // calc Y
            int y = (int) (cenY - (r * Math
                    .cos(phi)));
            paint.setStrokeWidth(1);
            // drawCross selects an upright cross; otherwise four lines form a diamond with the
            // same half size.
            if (drawCross) {
                paint.setStrokeWidth(1.5f);
                canvas.drawLine(x - barSize, y, x + barSize, y, paint);
                canvas.drawLine(x, y - barSize, x, y + barSize, paint);
                paint.setStrokeWidth(1);
            } else {
                canvas.drawLine(x - barSize, y, x, y + barSize, paint);
                canvas.drawLine(x, y + barSize, x + barSize, y, paint);
                canvas.drawLine(x + barSize, y, x, y - barSize, paint);
                canvas.drawLine(x, y - barSize, x - barSize, y, paint);
            }
            paint.setTextAlign(Align.LEFT);
            // The label starts half a bar to the right of the marker and is lowered by half the
            // text size to centre it vertically.
            canvas.drawText(objectName[object], x + BAR_SIZE / 2,
                    y + paint.getTextSize() / 2, paint);
        }

        double winkel = phi;

        // The arrow is drawn whether or not the object is on screen, so it can guide the user
        // toward an object outside the view.
        if (object == MAX_PLANET) { // arrow pointing towards the selected object
            paint.setStrokeWidth(2);

            // Positive when the object is above the viewing elevation, after latAngle
            // normalisation.
            double latDiff = AstroUtils.latAngle(objectElevRad[object] - eleRad);

            // If the object is above but the position angle points down, or the reverse, the arrow
            // is set horizontal: sin > 0 gives (1 - 0.5) pi = pi/2 (right), sin < 0 gives 3 pi/2
            // (left), and sin = 0 gives pi.
            if ((latDiff > 0) && Math.cos(winkel) < 0
                    || (latDiff < 0) && Math.cos(winkel) > 0)
                winkel = (1 - Math.signum(Math.sin(winkel)) / 2) * Math.PI;
            // start point x, y
            double startLength = BAR_SIZE * 2;
            // When the object is in view and closer than twice the default length, the arrow
            // shrinks to half the distance; for example, r = 100 px gives a 50 px arrow that stops
            // short of the marker.
            if (rPhiRad.lon < Math.toRadians(ARView.horizontalViewAngle)
                    && r < startLength * 2)
                startLength = r / 2.;

            // End point of the shaft, using the same sin/cos screen convention as the markers.
            float xDiff = (float) (cenX + startLength * Math.sin(winkel));
            float yDiff = (float) (cenY - startLength * Math.cos(winkel));
            canvas.drawLine(cenX, cenY, xDiff, yDiff, paint);
            // pointed end
            canvas.drawLine(
                    xDiff,
                    yDiff,
                    (float) (xDiff + 0.4 * startLength * Math.sin(winkel
                            - Math.PI * 0.8)), (float) (yDiff - 0.4
                    * startLength * Math.cos(winkel - Math.PI * 0.8)), paint);
            canvas.drawLine(
                    xDiff,
                    yDiff,
                    (float) (xDiff + 0.4 * startLength * Math.sin(winkel
                            + Math.PI * 0.8)), (float) (yDiff - 0.4
                    * startLength * Math.cos(winkel + Math.PI * 0.8)), paint);
        }
    }//drawObject


    /**
     * Draws a segment from (x1, y1) to (x2, y2) with a tip code at each end; rise and set markers
     * use it with NO_TIP at the start and ARROW_TIP at the head.
     */
    protected void drawArrow(Canvas canvas, double x1, double y1,
                             double x2, double y2, int start, int head, double size,
                             Paint paint) {

        double slopeY, slopeX, angle, slopeLenght;
        double effectiveSlopeLenght;
        slopeY = -y1 + y2;
        slopeX = -x1 + x2;
        angle = Math.atan2(slopeY, slopeX); // angle in radians
        // Twice the segment length; bar offsets below divide by it, so each bar reaches size/2 on
        // each side of the line.
        slopeLenght = Math.sqrt(slopeX * slopeX + slopeY * slopeY) * 2;

        effectiveSlopeLenght = slopeLenght;

        // A circle tip moves the line end to the circle edge along the line and shortens the
        // remaining length by size/2.
        if (start == CIRCLE_TIP) {
            canvas.drawCircle((float) x1, (float) y1, (float) (size / 2.),
                    paint);
            double alphaX = x1 + Math.cos(angle) * size / 2.;
            double alphaY = y1 + Math.sin(angle) * size / 2.;
            x1 = alphaX;
            y1 = alphaY;
            effectiveSlopeLenght -= size / 2.;
        }

        if (head == CIRCLE_TIP) {
            canvas.drawCircle((float) x2, (float) y2, (float) (size / 2.),
                    paint);
            double alphaX = x2 - Math.cos(angle) * size / 2.;
            double alphaY = y2 - Math.sin(angle) * size / 2.;
            x2 = alphaX;
            y2 = alphaY;
            effectiveSlopeLenght -= size / 2.;
        }

        // draw as far as possible
        if (effectiveSlopeLenght > 0.)
            canvas.drawLine((float) x1, (float) y1, (float) x2, (float) y2, paint);

        // drawBAR  heads
        if (start == BAR_TIP || head == BAR_TIP) {
            // Skipped when both points coincide, where slopeLenght is zero and the bar offsets
            // would divide by zero.
            if (Math.abs(slopeX) + Math.abs(slopeY) > 0) {
                if (start == BAR_TIP)
                    canvas.drawLine(
                            (float) (x1 + slopeY * size / slopeLenght),
                            (float) (y1 - slopeX * size / slopeLenght),
                            (float) (x1 - slopeY * size / slopeLenght),
                            (float) (y1 + slopeX * size / slopeLenght), paint);

                if (head == BAR_TIP)
                    canvas.drawLine(
                            (float) (x2 + slopeY * size / slopeLenght),
                            (float) (y2 - slopeX * size / slopeLenght),
                            (float) (x2 - slopeY * size / slopeLenght),
                            (float) (y2 + slopeX * size / slopeLenght), paint);
            }
        }

        // drawARROW heads
        if ((start == ARROW_TIP || head == ARROW_TIP)) {
            // Each arrow head has two strokes of length size at 45 degrees on either side of the
            // line: pointing forward at the start, backward at the head.
            if (Math.abs(slopeX) + Math.abs(slopeY) > 0) {
                float xx, yy;
                if (start == ARROW_TIP) {
                    // upper side
                    xx = (float) (x1 + size * Math.cos(angle - Math.PI / 4.));
                    yy = (float) (y1 + size * Math.sin(angle - Math.PI / 4.));
                    canvas.drawLine((float) x1, (float) y1, xx, yy, paint);
                    // lower side
                    xx = (float) (x1 + size * Math.cos(angle + Math.PI / 4.));
                    yy = (float) (y1 + size * Math.sin(angle + Math.PI / 4.));
                    canvas.drawLine((float) x1, (float) y1, xx, yy, paint);
                }

                if (head == ARROW_TIP) {
                    // upper side
                    xx = (float) (x2 - size * Math.cos(angle - Math.PI / 4.));
                    yy = (float) (y2 - size * Math.sin(angle - Math.PI / 4.));
                    canvas.drawLine((float) x2, (float) y2, xx, yy, paint);
                    // lower side
                    xx = (float) (x2 - size * Math.cos(angle + Math.PI / 4.));
                    yy = (float) (y2 - size * Math.sin(angle + Math.PI / 4.));
                    canvas.drawLine((float) x2, (float) y2, xx, yy, paint);
                }
            }
        }

    }

    /**
     * Maps an angular distance to a radius in pixels with w/2 at half the view angle; for example,
     * a 60 degree view on 1000 px maps 30 degrees to 500 px and 0 degrees to 0.
     */
    public static double calcR(double rad, int w, double horizontalViewAngle) {
        return Math.tan(rad) * w
                / (2. * Math.tan(Math.toRadians(horizontalViewAngle / 2)));
    }

    /**
     * Empty here; onDraw calls it at the end, after the sky is drawn, in the rotated canvas.
     */
    public void drawInclinedExtension(Canvas canvas, Paint paint) {
    }

    /**
     * Empty here; onDraw calls it while the canvas is still turned only by quarter turns, so its
     * content stays upright.
     */
    public void drawRectExtension(Canvas canvas, Paint paint) {
    }

	/* Sensoren Berechnung */

    /**
     * Returns the tilt compensated heading vs local magnetic North, computed
     * from raw magnetic field readings and the phone's tilt and roll angles.
     *
     * @param magX               raw magnetic field reading X component in body frame
     * @param magY               idem, Y
     * @param magZ               idem, Z
     * @param phoneTiltRad       tilt angle of the phone
     * @param phoneRollAngleRad  roll angle of the phone
     * @return tilt compensated magHeading vs Local Magnetic North, normalized
     *         by AstroUtils.longAngle
     */
    public static double magnetometer_readings_to_tilt_compensated_heading(
            double magX, double magY, double magZ, final double phoneTiltRad,
            final double phoneRollAngleRad) {
        double magHeading = 0;

        // xh and yh are the horizontal magnetic components after undoing roll and tilt; the
        // heading is the angle of (-yh, xh).
        double xh = magX * Math.cos(phoneRollAngleRad) + magY
                * Math.sin(phoneTiltRad) * Math.sin(phoneRollAngleRad) + magZ
                * Math.cos(phoneTiltRad) * Math.sin(phoneRollAngleRad);
        double yh = magY * Math.cos(phoneTiltRad) - magZ
                * Math.sin(phoneTiltRad);

        magHeading = Math.atan2(-yh, xh);

        return AstroUtils.longAngle(magHeading);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        switch (event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
                // Copied so the bias added below does not change the event's own array.
                accels = event.values.clone();
                // nAcc >= 0 means a calibration is running, and every raw reading is added to the
                // sums.
                if (nAcc >= 0) {
                    sumAccX += accels[0];
                    sumAccY += accels[1];
                    sumAccZ += accels[2];

                    nAcc++;
                    Log.d(ARActivity_Class.TAG, String.format("Acc:  x= %5.2f, y= %5.2f, z= %5.2f",
                            event.values[0], event.values[1], event.values[2]));

                    // After CALIB_MILLIS the sums are turned into the bias; nAcc returns to -1,
                    // which also ends the worker loop in doCalibPortrait.
                    if (System.currentTimeMillis() - calibStart > CALIB_MILLIS) {
                        // complete calibration after CALIB_MILLIS
                        /*
                         * Average the sums and subtract Earth gravity on the axis whose
                         * mean reading exceeds 8 m/s^2
                         */
                        if (Math.abs(sumAccX / nAcc) > 8) {
                            sumAccZ /= nAcc;
                            sumAccY /= nAcc;
                            sumAccX = sumAccX / nAcc - Math.signum(sumAccX) * SensorManager.GRAVITY_EARTH;
                        }
                        if (Math.abs(sumAccY / nAcc) > 8) {
                            sumAccX /= nAcc;
                            sumAccZ /= nAcc;
                            sumAccY = sumAccY / nAcc - Math.signum(sumAccY) * SensorManager.GRAVITY_EARTH;
                        }
                        if (Math.abs(sumAccZ / nAcc) > 8) {
                            sumAccX /= nAcc;
                            sumAccY /= nAcc;
                            sumAccZ = sumAccZ / nAcc - Math.signum(sumAccZ) * SensorManager.GRAVITY_EARTH;
                        }
                        Log.d(ARActivity_Class.TAG, String.format(Locale.US,
                                "Calibration complete: n= %d, x= %5.2f, y= %5.2f, z= %5.2f",
                                nAcc, sumAccX, sumAccY, sumAccZ));
                        nAcc = -1;

                        // Called after nAcc is set back to -1, so saveAccelCalib's -sum / nAcc
                        // stores the bias itself.
                        saveAccelCalib();
                    }//if CALIB_MILLIS
                }//if nAcc >= 0

                // Outside calibration nAcc is -1, so the bias is subtracted: a y reading of 9.90
                // with bias 0.09 becomes 9.81. During calibration the first sample has already
                // raised nAcc to 1, so it is never 0 here.
                accels[0] += sumAccX / nAcc;
                accels[1] += sumAccY / nAcc;
                accels[2] += sumAccZ / nAcc;

                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
                mags = event.values.clone();

                break;
        }

        if ((mags != null) && (accels != null)) {

            // Rotation matrix from the latest gravity and magnetic vectors; both are needed for a
            // heading.
            SensorManager.getRotationMatrix(R1, I, accels, mags);

            // Swaps the roles of the Y and Z axes, so azimuth and pitch describe the direction the
            // back of an upright device points in.
            SensorManager.remapCoordinateSystem(R1, SensorManager.AXIS_X,
                    SensorManager.AXIS_Z, outR);

            SensorManager.getOrientation(outR, values);

            // On the first fused reading the whole window is filled with the current values, so
            // the average starts there rather than at zero.
            if (arrPtr < 0) { // initialize
                for (int k = 0; k < SUM_SIZE; k++) {
                    xArr[k] = Math.cos(values[0]);
                    yArr[k] = Math.sin(values[0]);
                    incArr[k] = -values[1];
                    accArr0[k] = accels[0];
                    accArr1[k] = accels[1];
                }//k
            }
            // Circular index over the first SUM_SIZE entries.
            if (arrPtr < SUM_SIZE - 1)
                arrPtr++;
            else
                arrPtr = 0;

            // shift azimuth by the elevation change
            values[0] = (float) (values[0] + (-values[1] - oldElevation)
                    * shiftFactor * Math.sin(values[0]));
            // Stores cos and sin instead of the angle, so averaging 179 and -179 degrees gives 180
            // degrees rather than 0.
            xArr[arrPtr] = Math.cos(values[0]);
            yArr[arrPtr] = Math.sin(values[0]);
            incArr[arrPtr] = -values[1];
            accArr0[arrPtr] = accels[0];
            accArr1[arrPtr] = accels[1];

            double sumX, sumY, sumInc, acc0Osum, acc1Osum;
            // average values
            sumX = 0;
            sumY = 0;
            sumInc = 0;
            acc0Osum = 0;
            acc1Osum = 0;
            // Only the first SUM_SIZE entries are summed, matching the ring index.
            for (int k = 0; k < SUM_SIZE; k++) {
                sumX += xArr[k];
                sumY += yArr[k];
                sumInc += incArr[k];
                acc0Osum += accArr0[k];
                acc1Osum += accArr1[k];
            }//k

			/* correct values of Compass */
            aziRad = AstroUtils
                    .longAngle((Math.atan2((sumY / (SUM_SIZE)), (sumX / (SUM_SIZE))))
                            + geomagDec);
            eleRad = sumInc / (SUM_SIZE);

			/* Resulting Screen Orientation*/

            oriRad = Math.atan2(acc1Osum / (SUM_SIZE), acc0Osum
                    / (SUM_SIZE));

            // Rotated Display Compensation
            int orientationDisplay = getWindowManager()
                    .getDefaultDisplay().getRotation() - 1;
            oriRad += (orientationDisplay * Math.PI) / 2;

            // Compared with the direction at the last repaint, so slow drift builds up until one
            // step passes half a degree; oldElevation changes only here.
            if ((Math.abs(aziRad - oldAzimuth) > LIMIT_ANGLE)
                    || (Math.abs(eleRad - oldElevation) > LIMIT_ANGLE)) {

                oldAzimuth = aziRad;
                oldElevation = eleRad;
                dv.invalidate();

            }
        }// if (mags != null) &&...
    }//onSensorChanged

    /**
     * Ring buffers for the moving average, sized for the largest window; arrPtr -1 marks them as
     * not yet filled.
     */
    double[] xArr = new double[MAX_SUM_SIZE];
    double[] yArr = new double[MAX_SUM_SIZE];
    double[] incArr = new double[MAX_SUM_SIZE];
    double[] accArr0 = new double[MAX_SUM_SIZE];
    double[] accArr1 = new double[MAX_SUM_SIZE];
    int arrPtr = -1;

    final int maxTiltCorr = 30;
    float[][] tiltCorr = new float[maxTiltCorr][];
    int tiltCorrPtr = -1;

    /**
     * Running sums while a calibration runs; at other times the bias, applied with sign through
     * nAcc = -1.
     */
    double sumAccX, sumAccY, sumAccZ;
    /**
     * -1 when idle, otherwise the number of calibration samples; written by the sensor callback,
     * the worker thread, loadAccelCalib and onDestroy.
     */
    int nAcc = -1;

    long calibStart = 0;
    /**
     * 4000 ms; the worker polls every 100 ms, and its progress elapsed/40 reaches 100 at the end.
     */
    final long CALIB_MILLIS = 4000;

    /**
     * Writes the bias to the preferences and to a text file with a header and three values, in the
     * layout loadAccelCalib reads.
     */
    public void saveAccelCalib() {
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat("AccelsX", (float) (-sumAccX / nAcc));
        editor.putFloat("AccelsY", (float) (-sumAccY / nAcc));
        editor.putFloat("AccelsZ", (float) (-sumAccZ / nAcc));
        editor.commit();

        SystemUtils.saveString(String.format(Locale.US,
                        "Accelerator bias [m/s^2]\n%.5f\n%.5f\n%.5f",
                        -sumAccX / nAcc, -sumAccY / nAcc, -sumAccZ / nAcc),
                ACC_CALIB_FILE_NAME);
    }

    public void loadAccelCalib() {
        // nAcc -1 makes onSensorChanged apply the loaded sums as a bias. Without a file the sums
        // take the values saveAccelCalib stored in the preferences, zero on the first run.
        nAcc = -1;
        SharedPreferences prefs = getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        sumAccX = prefs.getFloat("AccelsX", 0f);
        sumAccY = prefs.getFloat("AccelsY", 0f);
        sumAccZ = prefs.getFloat("AccelsZ", 0f);

        // The file takes priority over the preferences; if one line fails to parse, values already
        // read are kept and the rest stay from the preferences.
        if (SystemUtils.fileExists(ACC_CALIB_FILE_NAME)) {
            try {
                BufferedReader fileReader = new BufferedReader(new FileReader(
                        ACC_CALIB_FILE_NAME));
                fileReader.readLine(); // skip header line
                try {
                    sumAccX = Double.parseDouble(fileReader.readLine());
                    sumAccY = Double.parseDouble(fileReader.readLine());
                    sumAccZ = Double.parseDouble(fileReader.readLine());
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                fileReader.close();
            }
            catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.d(TAG, "ReadAccelCalib: FileNotFound Exception: "
                        + ACC_CALIB_FILE_NAME);
            }
            catch (IOException ex) {
                ex.printStackTrace();
                Log.d(TAG, "ReadAccelCalib: IO Exception");
            }
        }
        Log.d(ARActivity_Class.TAG, String.format(Locale.US,
                "Calibration loaded: n= %d, x= %5.2f, y= %5.2f, z= %5.2f",
                nAcc, sumAccX, sumAccY, sumAccZ));
    }//loadAccelCalib

	/* Application Menu */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case Menu_Settings:
                Intent intent = new Intent(this, ARSettings.class);

                startActivity(intent);
                return true;

            // Asks for confirmation first; only OK starts the sampling.
            case Menu_CalibPortrait:

                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder
                        .setMessage(calibDialogStrg)
                        .setCancelable(true)
                        .setPositiveButton(okStrg,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        doCalibPortrait();
                                    }
                                }
                        )
                        .setNegativeButton(cancelStrg,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }
                        );
                AlertDialog alertDialog = dialogBuilder.create();
                alertDialog.show();
                return true;


            default:
                return false;
        }
    }// onOptionsItemSelected

    /**
     * Shows a progress dialog and starts a thread that enables sampling and waits for
     * onSensorChanged or onDestroy to set nAcc back to -1.
     */
    void doCalibPortrait() {
        progressBar = new ProgressDialog(this);
        progressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressBar.setMessage(doNotMove);
        progressBar.setProgress(0);
        progressBar.show();

        // collect accelerometer samples until onSensorChanged completes the calibration
        new Thread(new Runnable() {
            public void run() {
                // The sums are cleared and the start time taken before nAcc is set to 0, which is
                // what turns on summing in onSensorChanged.
                sumAccX = 0;
                sumAccY = 0;
                sumAccZ = 0;
                calibStart = System.currentTimeMillis();
                nAcc = 0;
                while (nAcc >= 0) {
                    try {
                        Thread.sleep(CALIB_MILLIS / 40);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // Progress in percent of CALIB_MILLIS; for example, 2000 ms elapsed gives 50.
                    progressBar.setProgress((int) ((System.currentTimeMillis() - calibStart) / 40));
                }
                progressBar.dismiss();
            }
        }).start();

    }//doCalibPortrait


    /**
     * True only when at least one accelerometer and one magnetometer are listed, both of which the
     * fusion needs.
     */
    public static boolean sensorsAvailable(Context context) {
        SensorManager sensorManager = (SensorManager) context
                .getSystemService(SENSOR_SERVICE);
        List<Sensor> l1 = sensorManager.getSensorList(Sensor.TYPE_ACCELEROMETER);
        List<Sensor> l2 = sensorManager.getSensorList(Sensor.TYPE_MAGNETIC_FIELD);
        return (l1.size() > 0 && l2.size() > 0);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int arg1) {
    }

    /**
     * Draws the overlay from the outer class's static direction and object fields; it is repainted
     * through invalidate from onSensorChanged.
     */
    public class DrawView extends View {

        public DrawView(Context context) {
            super(context);
        }

        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            if (isDrawing) {
                Log.d(TAG, "onDraw refused, busy");
                return;
            }
            isDrawing = true;
            final int deca = 10;
            // For example, a 1920 px high canvas gives 192 px bars.
            BAR_SIZE = canvas.getHeight() / deca;

            cenX = canvas.getWidth() / 2;
            cenY = canvas.getHeight() / 2;
            Paint paint = new Paint();

            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);

            paint.setColor(Color.RED);
            paint.setTextSize(TEXT_SIZE);
            paint.setTextAlign(Align.CENTER);

            // -oriRad in degrees rounded to the nearest quarter turn, for example 100 degrees to
            // 90, so text is drawn upright in one of four positions.
            float rotDeg = Math.round(Math.toDegrees(AstroUtils
                    .longAngle(-oriRad)) / 90) * 90;
            canvas.rotate(rotDeg, cenX, cenY);

            // When the canvas is turned sideways, width and height swap, so the baseline is
            // measured from cenY + cenX.
            if (rotDeg == 90 || rotDeg == 270)
                yt = (float) (cenY + cenX - 1.2 * paint.getTextSize());
            else
                yt = (float) (canvas.getHeight() - 1.0 * paint.getTextSize());
            if (calibReminderStart == 0)
                calibReminderStart = (System.currentTimeMillis());
            // show the calibration reminder for the first 10 seconds
            if (System.currentTimeMillis() - calibReminderStart < 10000) {
                int y = cenY + BAR_SIZE + (int) (paint.getTextSize());
                for (String ss : calibToast.split("\n")) {
                    canvas.drawText(ss, cenX, y, paint);
                    y += (int) (paint.getTextSize());
                }
            }

            // Azimuth is shown from north, or with latAngle(aziRad - pi) when azimFromNorth is
            // false.
            canvas
                    .drawText(
                            String
                                    .format(
                                            AZI_ELE_STRING,
                                            Math
                                                    .toDegrees(azimFromNorth ? ARActivity_Class.aziRad
                                                            : AstroUtils
                                                            .latAngle(ARActivity_Class.aziRad -
                                                                    Math.PI)),
                                            Math
                                                    .toDegrees(ARActivity_Class.eleRad)),
                            cenX, yt, paint);

            canvas.drawText(FormatterUtils.zeitStrg(tdt, timeZone, dateTimePattern, locale),
                    cenX, yt + paint.getTextSize(), paint);

            drawRectExtension(canvas, paint);

            // Undoes the quarter turn and rotates by -oriRad, so the net rotation of the sky
            // drawing is exactly -oriRad in degrees.
            canvas.rotate((float) -Math.toDegrees(oriRad) - rotDeg, cenX, cenY);


            // center cross
            paint.setColor(Color.RED);
            paint.setStrokeWidth(2);
            canvas.drawLine(cenX - BAR_SIZE, cenY, cenX + BAR_SIZE, cenY, paint);
            canvas.drawLine(cenX, cenY - BAR_SIZE, cenX, cenY + BAR_SIZE, paint);

            // horizon line with azimuth scale
            paint.setColor(0xff009000);
            paint.setStrokeWidth(4);

            // The horizon sits calcR(eleRad) pixels below the centre, so looking up moves it down;
            // it is drawn only within 0.8 of the width.
            double y = calcR(eleRad, canvas.getWidth(), ARView.horizontalViewAngle);
            int xMax = (int) (0.8 * canvas.getWidth());
            if (Math.abs(y) < xMax) {
                int y0 = (int) (cenY + y);
                canvas
                        .drawLine(-xMax + cenX, y0,
                                xMax + cenX, y0, paint);
                int ix;
                paint.setStrokeWidth(2);
                // Ticks every 10 degrees from the view azimuth minus view angle/1.5 (rounded to a
                // multiple of 10) up to plus view angle/1.5; for example, azimuth 95 and view 60
                // give 60, 70 ... 130.
                for (int i = (int) (Math
                        .round((Math.toDegrees(aziRad) - ARView.horizontalViewAngle / 1.5) / 10) * 10); i <= (int) (Math
                        .toDegrees(aziRad) + ARView.horizontalViewAngle / 1.5); i += 10) {
                    ix = (int) calcR((Math.toRadians(i) - aziRad),
                            canvas.getWidth(), ARView.horizontalViewAngle);
                    paint.setStrokeWidth(2);
                    canvas.drawLine(cenX + ix,
                            (float) (y0 - 0.3 * (float) BAR_SIZE), cenX
                                    + ix,
                            (float) (y0 + 0.3 * (float) BAR_SIZE), paint);
                    paint.setStrokeWidth(1);
                    canvas.drawText(String.format("%1.0f°",
                                    azimFromNorth ? AstroUtils.realMod(
                                            (double) i, 360) : AstroUtils
                                            .realMod((double) i,
                                                    360) - 180.),
                            cenX + ix,
                            (float) (y0 + 0.3 * (float) BAR_SIZE + paint
                                    .getTextSize()), paint);
                    paint.setTextSize(2 * TEXT_SIZE);
                    if (i == 0 || i == 360) {
                        canvas.drawText(ShortNorth, cenX + ix, (float) (y0 - 0.3
                                * (float) BAR_SIZE), paint);
                    }
                    if (i == 90) {
                        canvas.drawText(ShortEast, cenX + ix, (float) (y0 - 0.3
                                * (float) BAR_SIZE), paint);
                    }
                    if (i == 180) {
                        canvas.drawText(ShortSouth, cenX + ix, (float) (y0 - 0.3
                                * (float) BAR_SIZE), paint);
                    }
                    if (i == 270) {
                        canvas.drawText(ShortWest, cenX + ix, (float) (y0 - 0.3
                                * (float) BAR_SIZE), paint);
                    }
                    // Intermediate tick 5 degrees further; the intercardinal letters sit on these,
                    // so i = 40 labels 45 degrees.
                    int deltaX = (int) calcR(Math.toRadians(i + 5) - aziRad,
                            canvas.getWidth(), ARView.horizontalViewAngle);
                    canvas.drawLine(cenX + deltaX,
                            (float) (y0 - 0.3 * (float) BAR_SIZE), cenX
                                    + deltaX,
                            (float) (y0 + 0.3 * (float) BAR_SIZE), paint);
                    if (i == 40) {
                        canvas.drawText(ShortNE, cenX + deltaX, (float) (y0 - 0.3
                                * (float) BAR_SIZE), paint);
                    }
                    if (i == 130) {
                        canvas.drawText(ShortSE, cenX + deltaX, (float) (y0 - 0.3
                                * (float) BAR_SIZE), paint);
                    }
                    if (i == 220) {
                        canvas.drawText(ShortSW, cenX + deltaX, (float) (y0 - 0.3
                                * (float) BAR_SIZE), paint);
                    }
                    if (i == 310) {
                        canvas.drawText(ShortNW, cenX + deltaX, (float) (y0 - 0.3
                                * (float) BAR_SIZE), paint);
                    }

                    paint.setTextSize(TEXT_SIZE);
                }
            }

            paint.setStrokeWidth(1);
            paint.setStyle(Style.FILL_AND_STROKE);

            if (drawEcliptic) {

                paint.setColor(Color.BLUE);
                // Only points whose azimuth lies within one view angle of the viewing azimuth are
                // drawn, each as a segment to the next point.
                for (int i = 0; i < ECLIPTIC_SIZE; i++) {
                    // if point is in viewAngle
                    if (Math.toDegrees(Math.abs(AstroUtils.latAngle(eclAzi[i] - aziRad))) < ARView.horizontalViewAngle) {
                        int fromX, fromY, toX, toY;
                        AnglePair rphi = AstroUtils
                                .angularSeparation(aziRad, eleRad, eclAzi[i], eclEle[i]);
                        double rr = calcR(rphi.lon, canvas.getWidth(), ARView.horizontalViewAngle);

                        fromX = (int) (cenX + rr * Math.sin(rphi.lat));
                        fromY = (int) (cenY - rr * Math.cos(rphi.lat));

                        rphi = AstroUtils
                                .angularSeparation(aziRad, eleRad, eclAzi[(i + 1) % ECLIPTIC_SIZE],
                                        eclEle[(i + 1) % ECLIPTIC_SIZE]);
                        rr = calcR(rphi.lon, canvas.getWidth(), ARView.horizontalViewAngle);
                        toX = (int) (cenX + (rr * Math.sin(rphi.lat)));
                        toY = (int) (cenY - (rr * Math.cos(rphi.lat)));

                        canvas.drawLine(fromX, fromY, toX, toY, paint);
                    }//if in azimuth horizont
                }// for(ecliptic)
            }// eclip Draw

            // Objects are drawn in yellow after the ecliptic, so they appear on top of it.
            paint.setColor(0xffffff00);//yellow
            drawPlanets(canvas, paint);

            paint.setTextAlign(Align.CENTER);
            paint.setTextSize((float) (0.7 * TEXT_SIZE));

            // The rise marker is an upward arrow on the horizon, drawn only when getXY reports it
            // within view.
            if (azimutRise > -9) {
                double[] xy = new double[2];
                if (getXY(canvas, azimutRise, 0, xy)) {
                    paint.setStrokeWidth(2);
                    drawArrow(canvas, xy[0], xy[1] + BAR_SIZE / 1.5, xy[0], xy[1] - BAR_SIZE / 1.5, NO_TIP, ARROW_TIP, 0.3 * BAR_SIZE, paint);
                    paint.setStrokeWidth(0);
                    canvas.drawText(riseStrg, (float) xy[0], (float) (xy[1] - BAR_SIZE / 1.5 - 0.1 * TEXT_SIZE),
                            paint);
                }
            }
            // The set marker is a downward arrow with its label below it.
            if (azimutSet > -9) {
                double[] xy = new double[2];
                if (getXY(canvas, azimutSet, 0, xy)) {
                    paint.setStrokeWidth(2);
                    drawArrow(canvas, xy[0], xy[1] - BAR_SIZE / 1.5, xy[0], xy[1] + BAR_SIZE / 1.5, NO_TIP, ARROW_TIP, 0.3 * BAR_SIZE, paint);
                    paint.setStrokeWidth(0);
                    canvas.drawText(setStrg, (float) xy[0], (float) (xy[1] + BAR_SIZE / 1.5 + TEXT_SIZE),
                            paint);
                }
            }

            drawInclinedExtension(canvas, paint);

            // Cleared only at the end; an exception before this line would leave it set and block
            // later draws.
            isDrawing = false;
        }//onDraw
    }//DrawView

    @Override
    public void onClick(View v) {
        // Opens the options menu on a tap, for devices without a menu key, as set up in onResume.
        openOptionsMenu();
    }
}//Activity
