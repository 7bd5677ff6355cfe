/*
 * Activity for editing one instant both as a Julian day number and as local year, month, day,
 * hour, minute, second and time-zone fields, kept in step with each other. The value lives in the
 * static julDat and zeitZone. What is set there before the activity starts fills the fields in
 * onCreate, and what is left there stays readable after finish. Typing goes through the
 * TextWatcher: afterTextChanged compares jd_Text with the snapshot from beforeTextChanged, then
 * either rebuilds the JD from the fields (setJulDat) or the fields from the JD (jdToFields). Code
 * that writes fields sets notListen first, so those writes are not taken as typing, and plus and
 * minus buttons step one unit, repeating while held.
 */
package sylelor.forms;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.sylelor.forms.R;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import sylelor.utils.AstroUtils;
import sylelor.utils.DateTimeUtils;
import sylelor.utils.FormatterUtils;
import sylelor.utils.SystemUtils;

public class Date_Input_Class extends Activity implements TextWatcher, View.OnTouchListener {
  public static String TAG = "Date_Input";
  /**
   * Pattern handed to FormatterUtils.zeitStrg for the date line under the fields; being static, it
   * is shared by every instance.
   */
  public static String dateTimePattern = "yyyy - MM - dd  HH:mm:ss";

  protected static double julDat;
  protected static double zeitZone;

  /**
   * Six decimals of a day: the last digit is 0.000001 day, about 0.086 s.
   */
  protected static final String JD_FORMAT = "%8.6f";
  /**
   * Signed with one decimal, e.g. 5.5 gives "+5.5" and -3 gives "-3.0"; GetNumeric also accepts
   * the decimal comma some locales print.
   */
  protected static final String TZ_FORMAT = "%+02.1f";

  protected TextView dateLine;
  protected EditText etDay, etH, etMin, etSec, etMon, etYear, etTZ, jd_Text;
  /**
   * Text of jd_Text before the latest edit, refreshed by beforeTextChanged for an edit to any
   * watched field.
   */
  protected String lastJDStrg;
  /**
   * True while the code itself writes fields, so afterTextChanged ignores those writes; the method
   * that began the write sets it back to false.
   */
  protected boolean notListen = true;

  /**
   * Indexes 0 to 6 are the plus buttons and 7 to 13 the minus buttons, each in the order year,
   * month, day, hour, minute, second, zone; changeClick relies on this layout.
   */
  protected Button[] btnArr = new Button[14];
  Timer keyTimer;

  /**
   * Run on the UI thread by the hold timer; setting timerRunning tells the release in onTouch that
   * steps were already made.
   */
  final Runnable updateTask = new Runnable() {
    public void run() {
      timerRunning = true;
      changeClick(keyView);
    }
  };

  /**
   * Button being held, read by updateTask.
   */
  protected static View keyView;
  protected static boolean timerRunning;

  /**
   * Resource ids copied in initViews and compared in setNullClick and dayOfWeek; zero until
   * initViews runs.
   */
  protected int NULL_BTN4 = 0, NULL_BTN5 = 0, NULL_BTN6 = 0, SHORT_DAYS_ID = 0;

  @SuppressLint("NewApi")
  public void onCreate(Bundle savedInstanceState) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      // The theme comes from the intent extra "theme" and is set before super.onCreate and
      // initViews, so the layout is inflated with it; below API 11 the default theme stays.
      setTheme(getIntent().getIntExtra("theme", (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) ? android.R.style.Theme_Material : android.R.style.Theme_Holo));
    }
    super.onCreate(savedInstanceState);

    initViews();

    Log.d(TAG, "SUPER Date onCreate, Language def, " + Locale.getDefault().getLanguage() + " locale: " + AstroUtils.locale.getLanguage());
    // No listener hears these first writes because the listeners are attached only afterwards;
    // updateAllFields rewrites the zone with AstroUtils.locale.
    etTZ.setText(String.format(TZ_FORMAT, zeitZone));
    updateAllFields(julDat, zeitZone);
    jd_Text.addTextChangedListener(this);
    etYear.addTextChangedListener(this);
    etMon.addTextChangedListener(this);
    etDay.addTextChangedListener(this);
    etH.addTextChangedListener(this);
    etMin.addTextChangedListener(this);
    etSec.addTextChangedListener(this);
    etTZ.addTextChangedListener(this);
    setResult(RESULT_OK);
    for (int i = 0; i < 14; i++)
      btnArr[i].setOnTouchListener(this);

    createExtraButtons();
    // The later call wins, so backing out reports RESULT_CANCELED; only okBtnClick, also reached
    // from nowBtnClick, sets RESULT_OK.
    setResult(RESULT_CANCELED);

    SystemUtils.configureActionBar(this);

    // Keeps the soft keyboard hidden when the activity opens.
    getWindow().setSoftInputMode(
        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

  }

  public void initViews() {
    setContentView(R.layout.date_input);

    jd_Text = (EditText) findViewById(R.id.JD_TEXT);
    etYear = (EditText) findViewById(R.id.input1);
    etMon = (EditText) findViewById(R.id.input2);
    etDay = (EditText) findViewById(R.id.input3);
    etH = (EditText) findViewById(R.id.input4);
    etMin = (EditText) findViewById(R.id.input5);
    etSec = (EditText) findViewById(R.id.input6);
    etTZ = (EditText) findViewById(R.id.input7);
    dateLine = (TextView) findViewById(R.id.DateLine);

    btnArr[0] = (Button) findViewById(R.id.plusBtn1);
    btnArr[1] = (Button) findViewById(R.id.plusBtn2);
    btnArr[2] = (Button) findViewById(R.id.plusBtn3);
    btnArr[3] = (Button) findViewById(R.id.plusBtn4);
    btnArr[4] = (Button) findViewById(R.id.plusBtn5);
    btnArr[5] = (Button) findViewById(R.id.plusBtn6);
    btnArr[6] = (Button) findViewById(R.id.plusBtn7);

    btnArr[7] = (Button) findViewById(R.id.minusBtn1);
    btnArr[8] = (Button) findViewById(R.id.minusBtn2);
    btnArr[9] = (Button) findViewById(R.id.minusBtn3);
    btnArr[10] = (Button) findViewById(R.id.minusBtn4);
    btnArr[11] = (Button) findViewById(R.id.minusBtn5);
    btnArr[12] = (Button) findViewById(R.id.minusBtn6);
    btnArr[13] = (Button) findViewById(R.id.minusBtn7);
    NULL_BTN4 = R.id.nullBtn4;
    NULL_BTN5 = R.id.nullBtn5;
    NULL_BTN6 = R.id.nullBtn6;
    SHORT_DAYS_ID = R.array.ShortDays;

    Button nowBtn = (Button) findViewById(R.id.nowBtn);
    nowBtn.setTransformationMethod(null); // ignore all caps et al.
  }

  public static double getJulDat() {
    return julDat;
  }

  public static long getMillis() {
    // Converted through DateTimeUtils from the static julDat, so it reflects the last value stored
    // by the activity, setJulDat or setMillis.
    return DateTimeUtils.julDat2Millis( julDat );
  }

  public static void setJulDat(double julDat) {
    Date_Input_Class.julDat = julDat;
  }

  public static void setMillis(long millis) {
    Date_Input_Class.julDat = DateTimeUtils.millis2JulDat(millis);
  }

  public static double getTimeZone() {
    return zeitZone;
  }

  public static void setTimeZone(double zeitZone) {
    Date_Input_Class.zeitZone = zeitZone;
  }

  protected void setDateLine(double jd, double zone) {
    // The 1e-8 day nudge, under a millisecond, applies only to the text shown; julDat is not
    // changed.
    jd += 0.00000001;
    dateLine.setText(dayOfWeek(jd, zone).trim() + ", " + FormatterUtils.zeitStrg(jd, zone, dateTimePattern, AstroUtils.locale));
  }

  /**
   * Parses a field after digit conversion by FormatterUtils.replaceArabic and turning a decimal
   * comma into a point, so "5,5" reads as 5.5; text that does not parse yields 0 instead of an
   * error.
   */
  protected double GetNumeric(TextView v) {
    String h = FormatterUtils.replaceArabic(v.getText().toString());
    h = h.replace(",", ".");
    try {
      return Double.valueOf(h);
    } catch (Throwable e) {
      return 0;
    }
  }

  protected void setJulDat() {
    // Year to minute are truncated to int, e.g. "7.9" hours counts as 7, while seconds keep their
    // fraction.
    zeitZone = GetNumeric(etTZ);
    julDat = DateTimeUtils.jdCalc((int) GetNumeric(etYear), (int) GetNumeric(etMon), (int) GetNumeric(etDay), (int) GetNumeric(etH),
        (int) GetNumeric(etMin), (GetNumeric(etSec) + 0.0), zeitZone);
    // jd_Text is rewritten with notListen true so this write is not mistaken for the user editing
    // the JD.
    notListen = true;
    jd_Text.setText(String.format(AstroUtils.locale, JD_FORMAT, julDat + 0.0));
    setDateLine(julDat, zeitZone);
    notListen = false;
  }

  protected void jdToFields() {
    // The JD text and zone become the new static values; updateFields rewrites the calendar fields
    // but not jd_Text, so the text being typed is left alone.
    julDat = GetNumeric(jd_Text);
    zeitZone = GetNumeric(etTZ);
    updateFields(julDat, zeitZone);
  }

  protected void updateAllFields(double jd, double zone) {
    // updateFields ends with notListen false, so it is raised again before jd_Text is written.
    updateFields(jd, zone);
    notListen = true;
    // A 2e-7 day offset, about 17 ms, is added to the shown JD only.
    jd_Text.setText(String.format(AstroUtils.locale, JD_FORMAT, jd + 0.0000002));
    notListen = false;
  }

  protected void updateFields(double jd, double zone) {
    // round to half a second
    jd = AstroUtils.roundFloat( jd, 5.787037037037037e-06);
    julDat = jd;
    double[] datTim = new double[6];
    // jd2YMDHMS fills datTim for the given zone with year, month, day, hour, minute and second, in
    // that index order.
    DateTimeUtils.jd2YMDHMS(jd, zone, 0, datTim);
    notListen = true;
    String zah_formt = "%02.0f";
    // Arabic locales pad month, day, minute and second with a space instead of a zero; year and
    // hour are never padded.
    if (AstroUtils.locale.getLanguage().startsWith("ar"))
      zah_formt = "%2.0f";
    etYear.setText(String.format(AstroUtils.locale, "%.0f", datTim[0]));
    etMon.setText(String.format(AstroUtils.locale, zah_formt, datTim[1]));
    etDay.setText(String.format(AstroUtils.locale, zah_formt, datTim[2]));
    etH.setText(String.format(AstroUtils.locale, "%.0f", datTim[3]));
    etMin.setText(String.format(AstroUtils.locale, zah_formt, datTim[4]));
    etSec.setText(String.format(AstroUtils.locale, zah_formt, datTim[5]));
    etTZ.setText(String.format(AstroUtils.locale, TZ_FORMAT, zone));

    // The date line reads the static zeitZone rather than zone; every caller here passes zeitZone.
    setDateLine(jd, zeitZone);
    notListen = false;
  }

  /**
   * Adds modEins to the number in v and writes it back with format, wrapping the zone and month
   * fields; it leaves notListen true for the caller to reset.
   */
  void modifyTV(TextView v, double modEins, String format) {
    double delta = modEins;
    double val = GetNumeric(v) + delta;

    if (v == etTZ && v != null) {
      // Zone wraps around: +12 plus one gives -12, and -12 minus one gives +12.
      if (val >= 13)
        val = -12;
      if (val <= -13)
        val = 12;
    }

    if (v == etMon && v != null) {
      // Month rolls into the year by recursion: 12 plus one gives 1 with the year one higher, and
      // 1 minus one gives 12 with the year one lower.
      if (val >= 13) {
        val = val - 12;
        modifyTV(etYear, 1, "%.0f");
      }
      if (val <= 0) {
        val = val + 12;
        modifyTV(etYear, -1, "%.0f");
      }
    }

    notListen = true;
    v.setText(String.format(AstroUtils.locale, format, val));
  }

  public void changeClick(View b) {
    // Starts from the shown JD, rounded as in updateFields, and from the shown zone.
    julDat = AstroUtils.roundFloat( GetNumeric(jd_Text), 5.787037037037037e-06);
    zeitZone = GetNumeric(etTZ);
    notListen = true;
    try {
      InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(jd_Text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // Year, month and zone steps edit the field text and rebuild the JD through setJulDat, so the
    // other fields keep their values; a zone step therefore keeps the local fields as they are.
    if (b == btnArr[0]) {
      modifyTV(etYear, 1, "%.0f");
      setJulDat();
    }
    if (b == btnArr[7]) {
      modifyTV(etYear, -1, "%.0f");
      setJulDat();
    }
    if (b == btnArr[1]) {
      modifyTV(etMon, 1, "%02.0f");
      setJulDat();
    }
    if (b == btnArr[8]) {
      modifyTV(etMon, -1, "%02.0f");
      setJulDat();
    }
    // Day to second steps add a fixed fraction of a day to julDat, e.g. one hour is 1/24, about
    // 0.0416667 day, and rewrite every field from the result.
    if (b == btnArr[2])
      updateAllFields(julDat + 1, zeitZone);
    if (b == btnArr[9])
      updateAllFields(julDat - 1, zeitZone);
    if (b == btnArr[3])
      updateAllFields(julDat + 1.0 / 24, zeitZone);
    if (b == btnArr[10])
      updateAllFields(julDat - 1.0 / 24, zeitZone);
    if (b == btnArr[4])
      updateAllFields(julDat + 1.0 / (24 * 60), zeitZone);
    if (b == btnArr[11])
      updateAllFields(julDat - 1.0 / (24 * 60), zeitZone);
    if (b == btnArr[5])
      updateAllFields(julDat + 1.0 / (24 * 60 * 60), zeitZone);
    if (b == btnArr[12])
      updateAllFields(julDat - 1.0 / (24 * 60 * 60), zeitZone);
    if (b == btnArr[6]) {
      modifyTV(etTZ, 1, "%+02.1f");
      setJulDat();
    }
    if (b == btnArr[13]) {
      modifyTV(etTZ, -1, "%+02.1f");
      setJulDat();
    }
    notListen = false;
  }

  @SuppressLint("ClickableViewAccessibility")
  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Holding a button repeats changeClick after 1000 ms and then every 250 ms on the UI thread.
    // Returning true consumes the touch, so no ordinary click fires. A cancelled touch stops the
    // repeat like a release but gives no step.
    if (event.getAction() == MotionEvent.ACTION_DOWN) {
      // Stored so updateTask knows which button to repeat.
      keyView = v;
      Log.d(TAG, "Btn down OnClickListener, Timer running: " + timerRunning);
      // Each press gets a fresh Timer, which is cancelled and dropped on release.
      keyTimer = new Timer("keyTimer");
      keyTimer.schedule(new TimerTask() {
        @Override
        public void run() {
          runOnUiThread(updateTask);
        }
      }, 1000, 250);
      v.setPressed(true);
    }
    if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
      Log.d(TAG, "Btn up OnClickListener, Timer running: " + timerRunning);
      if (keyTimer != null) {
        keyTimer.cancel();
        keyTimer.purge();
      }
      // A tap released before the first repeat gets its one step here; once repeats have run, the
      // release adds none.
      if (!timerRunning && event.getAction() == MotionEvent.ACTION_UP)
        changeClick(v);
      keyTimer = null;
      timerRunning = false;
      v.setPressed(false);
    }
    return true;
  }

  public void setNullClick(View b) {
    notListen = true;
    // Zero is formatted with AstroUtils.locale so it uses that locale's digits; minutes and
    // seconds get two of them.
    String zero = String.format(AstroUtils.locale, "%1d", 0);
    // The hour button clears hour, minute and second, the minute button minute and second, and the
    // second button only seconds; setJulDat then recomputes the JD.
    if (b.getId() == NULL_BTN4) {
      etH.setText(zero);
      etMin.setText(zero + zero);
      etSec.setText(zero + zero);
    }
    if (b.getId() == NULL_BTN5) {
      etMin.setText(zero + zero);
      etSec.setText(zero + zero);
    }
    if (b.getId() == NULL_BTN6)
      etSec.setText(zero + zero);
    setJulDat();
    notListen = false;
  }

  public void nowBtnClick(View b) {
    notListen = true;
    // Current time as a JD with the zone already in the field; the activity then closes with
    // RESULT_OK through okBtnClick.
    julDat = DateTimeUtils.nowJulDat();
    zeitZone = GetNumeric(etTZ);
    updateAllFields(julDat, zeitZone);
    notListen = false;

    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    try {
      imm.hideSoftInputFromWindow(jd_Text.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    } catch (Exception e) {
      e.printStackTrace();
    }
    okBtnClick(b);
  }

  public void okBtnClick(View b) {
    // The result travels in the static julDat and zeitZone; no Intent data is attached.
    setResult(RESULT_OK);
    finish();
  }

  @Override
  public void afterTextChanged(Editable s) {
    if (!notListen) {
      // An unchanged jd_Text means another field was edited, so the JD is rebuilt from the fields;
      // otherwise the JD itself was edited and the fields follow it.
      if (lastJDStrg.equals(jd_Text.getText().toString())) {
        Log.d(TAG, "Field changed, Updating JulDat");
        setJulDat();
      } else {
        Log.d(TAG, "JulDat changed, Updating Fields, LastJulDat: " + lastJDStrg + ", now: " + jd_Text.getText().toString());
        jdToFields();
      }
      // The snapshot is refreshed after the update, because setJulDat may have rewritten jd_Text.
      lastJDStrg = jd_Text.getText().toString();
    }
  }

  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    // Runs for each of the eight watched fields, including writes made with notListen true.
    lastJDStrg = jd_Text.getText().toString();
  }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) {
  }

  public String dayOfWeek(double jd, double timeZone) {
    // DateTimeUtils.dayOfWeek gives the index into the ShortDays array, so that array's order must
    // match it.
    return (String) getResources().getTextArray(SHORT_DAYS_ID)[DateTimeUtils.dayOfWeek(jd, timeZone)];
  }

  /**
   * Called once from onCreate, after the step buttons have their touch listener.
   */
  public void createExtraButtons() {
    // override to add extra buttons
  }
  
}
