/*
 * Builds the settings form entirely in code, seeding each control from static fields of WelvoNix
 * and SelectPlanetoid. onPause copies the control states back into those same static fields, so
 * changes take effect whenever the activity leaves the foreground, with no save button. Two
 * buttons are handled in onClick. One blanks the stored names of the auto-stored element sets in
 * the "WelvoNixSettings" preferences. The other opens a LanguageSelector, which reports its choice
 * back through languageHandler into the static newLanguage field.
 */
package com.welvonix;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.DigitsKeyListener;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;

import sylelor.forms.LanguageSelector;
import sylelor.utils.AstroUtils;
import sylelor.utils.DateTimeUtils;
import sylelor.utils.FormatterUtils;
import sylelor.utils.OrbElem;
import sylelor.utils.SystemUtils;

/**
 * Presents a Settings form for all user defineable settings in Welvonix
 * 
 */
public class Settings extends Activity implements View.OnClickListener {

	/**
	 * Each check box mirrors one boolean static field of WelvoNix of a similar name. onCreate sets
	 * it from that field and onPause writes it back.
	 */
	CheckBox showJDdeltaT;
	CheckBox showShortLines;
	CheckBox azimFromNorth;
	CheckBox realMoonAge;
	CheckBox showVisibilityView;
	CheckBox nightMenuVisible;
	CheckBox showTimeZoneOffset;
	CheckBox nut_aberr_Corr;
	CheckBox showEcliptical;
	CheckBox showPhysical;
	CheckBox showAzimutal;
	CheckBox hapticFeedback;
	CheckBox azElGon;
	CheckBox showProvider;
	CheckBox showSidTime;
	/**
	 * The three dmsForm buttons are selected by using WelvoNix.dmsMode directly as an index. They
	 * are read back through the DMS_Mode, DM_Mode and D_Mode constants. dateForm index 1 stands
	 * for the system date format.
	 */
	RadioButton[] dmsForm;
	RadioButton[] dateForm;
	RadioButton[] languageSelect;
	CharSequence[] availableLanguages;
	Button langBtn;
	TextView langTxt;
	EditText maxElementsEdit;
	TextView maxElementsTxt;
	EditText fontSizeEdit;
	TextView fontSizeTxt;
	Button clearElemList;
	/**
	 * This field is static, so the chosen language outlives this activity instance and is shown
	 * again the next time the form opens. In this class only languageHandler assigns it.
	 */
	static String newLanguage;

	@Override
	public void onCreate(Bundle savedInstanceState) {
    	//sets theme for dialog
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // The theme is set before super.onCreate and before any view is built, so it applies
            // to the whole form. The caller may pass a theme id in the "theme" extra. Otherwise
            // Material is used, or Holo on Honeycomb to KitKat. Older platforms keep the manifest
            // theme.
            setTheme(getIntent().getIntExtra("theme", android.R.style.Theme_Material));
        }
        else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
            setTheme(getIntent().getIntExtra("theme", android.R.style.Theme_Holo));
        }
    	
		super.onCreate(savedInstanceState);
		setTitle(getString(R.string.settings_name));

		// build the form
		LinearLayout linLayMain = new LinearLayout(this);
		linLayMain.setOrientation((LinearLayout.VERTICAL));
		setContentView(linLayMain);

		// Everything except the outer layout goes into a ScrollView, so the long list of options
		// can be scrolled on small screens.
		ScrollView scrView = new ScrollView(this);
		linLayMain.addView(scrView);

		LinearLayout linLay = new LinearLayout(this);
		linLay.setOrientation((LinearLayout.VERTICAL));
		scrView.addView(linLay);

		showJDdeltaT = new CheckBox(this);
		showJDdeltaT.setText(getString(R.string.showJDdeltaT));
		showJDdeltaT.setChecked(WelvoNix.showJDdeltaT);
		linLay.addView(showJDdeltaT);

		showProvider = new CheckBox(this);
		showProvider.setText(getString(R.string.showProvider));
		showProvider.setChecked(WelvoNix.showProvider);
		linLay.addView(showProvider);

		showVisibilityView = new CheckBox(this);
		showVisibilityView.setText(getString(R.string.showVisibilityView));
		showVisibilityView.setChecked(WelvoNix.showVisibilityView);
		linLay.addView(showVisibilityView);

		showSidTime = new CheckBox(this);
		showSidTime.setText(getString(R.string.showTrueLocTime));
		showSidTime.setChecked(WelvoNix.showSidTime);
		linLay.addView(showSidTime);

		nut_aberr_Corr = new CheckBox(this);
		nut_aberr_Corr.setText(getString(R.string.nut_aberr_Corr));
		nut_aberr_Corr.setChecked(WelvoNix.nut_aberr_Corr);
		linLay.addView(nut_aberr_Corr);

		showEcliptical = new CheckBox(this);
		showEcliptical.setText(getString(R.string.showEcliptical));
		showEcliptical.setChecked(WelvoNix.showEcliptical);
		linLay.addView(showEcliptical);

		showPhysical = new CheckBox(this);
		showPhysical.setText(getString(R.string.showPhysical));
		showPhysical.setChecked(WelvoNix.showPhysical);
		linLay.addView(showPhysical);

		showAzimutal = new CheckBox(this);
		showAzimutal.setText(getString(R.string.showAzimutal));
		showAzimutal.setChecked(WelvoNix.showAzimutal);
		linLay.addView(showAzimutal);

		addHrLine(linLay);

		hapticFeedback = new CheckBox(this);
		hapticFeedback.setText(getString(R.string.hapticFeedback));
		hapticFeedback.setChecked(WelvoNix.hapticFeedback);
		linLay.addView(hapticFeedback);

		nightMenuVisible = new CheckBox(this);
		nightMenuVisible.setText(getString(R.string.nightMenuVisible));
		nightMenuVisible.setChecked(WelvoNix.nightMenuVisible);
		linLay.addView(nightMenuVisible);

		showShortLines = new CheckBox(this);
		showShortLines.setText(getString(R.string.shortLines));
		showShortLines.setChecked(WelvoNix.shortLines);
		linLay.addView(showShortLines);

		azimFromNorth = new CheckBox(this);
		azimFromNorth.setText(getString(R.string.azimFromNorth));
		azimFromNorth.setChecked(WelvoNix.azimFromNorth);
		linLay.addView(azimFromNorth);

		realMoonAge = new CheckBox(this);
		realMoonAge.setText(getString(R.string.realMoonAge));
		realMoonAge.setChecked(WelvoNix.realMoonAge);
		linLay.addView(realMoonAge);

		showTimeZoneOffset = new CheckBox(this);
		showTimeZoneOffset.setText(getString(R.string.showTimeZoneOffset));
		showTimeZoneOffset.setChecked(WelvoNix.showTimeZoneOffset);
		linLay.addView(showTimeZoneOffset);

		addHrLine(linLay);

		RadioGroup radGr = new RadioGroup(this);
		dmsForm = new RadioButton[3];
		for (int i = 0; i < 3; i++) {
			dmsForm[i] = new RadioButton(this);
			radGr.addView(dmsForm[i]);
		}
		linLay.addView(radGr);
		dmsForm[0].setText(getString(R.string.dmsForm));

		dmsForm[1].setText(getString(R.string.dmmForm));

		dmsForm[2].setText(getString(R.string.dddForm));
		// WelvoNix.dmsMode must lie in 0..2 here, or the array index throws.
		dmsForm[WelvoNix.dmsMode].setChecked(true);

		azElGon = new CheckBox(this);
		azElGon.setText(getString(R.string.azElGon));
		azElGon.setChecked(WelvoNix.azElGon);
		linLay.addView(azElGon);

		addHrLine(linLay);

		TextView datFormTxt = new TextView(this);
		datFormTxt.setText(getString(R.string.dateFormatTxt));
		datFormTxt.setTextColor(Color.WHITE);
		// Plain labels take the check box text size in pixels, so headings match the option text.
		datFormTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				showJDdeltaT.getTextSize());
		linLay.addView(datFormTxt);

		radGr = new RadioGroup(this);
		dateForm = new RadioButton[2];
		for (int i = 0; i < 2; i++) {
			dateForm[i] = new RadioButton(this);
			radGr.addView(dateForm[i]);
		}
		linLay.addView(radGr);
		// Both date choices preview the current moment. For example, the first shows it as "yyyy -
		// MM - dd  HH:mm:ss" in WelvoNix.timeZoneHrs. The second uses the device's date and time
		// patterns, so the user can compare the two.
		dateForm[0].setText(getString(R.string.dateFormatWelvonix) + ":\n\t"
				+ FormatterUtils.zeitStrg(DateTimeUtils.nowJulDat(),
						WelvoNix.timeZoneHrs, "yyyy - MM - dd  HH:mm:ss",
						WelvoNix.currentLocale));
		dateForm[1].setText(getString(R.string.dateFormatSystem) + ":\n\t"
				+ FormatterUtils.zeitStrg(DateTimeUtils.nowJulDat(),
						WelvoNix.timeZoneHrs,
						FormatterUtils.getDatePattern(this, true) + "  "
								+ FormatterUtils.getTimePattern(this),
						WelvoNix.currentLocale));
		// When dateFormatSystem is true, button 1 (system format) is selected. Otherwise button 0
		// is selected.
		dateForm[WelvoNix.dateFormatSystem ? 1 : 0].setChecked(true);

		addHrLine(linLay);

		langBtn = new Button(this);
		// button label without the trailing colon
		langBtn.setText(getString(R.string.selectLanguage).replace(":", ""));
		linLay.addView(langBtn);
		langBtn.setOnClickListener(this);

		// get display name of new language in new language
		String defLang = LanguageSelector.getDisplayName(newLanguage,
				newLanguage);
		// get display name of new language in system language
		String defLangSys = LanguageSelector.getDisplayName(newLanguage, Locale
				.getDefault().getLanguage());
		langTxt = new TextView(this);
		// The label shows the language name both in that language and in the system language, as
		// combined by LanguageSelector.makeLanguageLine.
		langTxt.setText(getString(R.string.selectedLanguage)
				+ LanguageSelector.makeLanguageLine(defLang, defLangSys, ""));
		langTxt.setTextColor(Color.WHITE);
		langTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				showJDdeltaT.getTextSize());
		linLay.addView(langTxt);

		addHrLine(linLay);

		LinearLayout linHor = new LinearLayout(this);
		linHor.setOrientation(LinearLayout.HORIZONTAL);
		linLay.addView(linHor);

		fontSizeTxt = new TextView(this);
		fontSizeTxt.setText(getString(R.string.fontSizeTxt) + "  ");
		fontSizeTxt.setTextColor(Color.WHITE);
		fontSizeTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				showJDdeltaT.getTextSize());
		linHor.addView(fontSizeTxt);

		fontSizeEdit = new EditText(this);
		// Allows digits only, with no sign and no decimal point. The same listener is reused for
		// maxElementsEdit, so both fields accept only non-negative whole numbers.
		DigitsKeyListener dkl = new DigitsKeyListener(false, false);
		fontSizeEdit.setKeyListener(dkl);
		// The current output text size is shown in pixels, truncated to an int. onPause applies
		// the field back in pixels as well, so an unchanged value round-trips.
		fontSizeEdit.setText("" + (int) WelvoNix.outText.getTextSize());
		linHor.addView(fontSizeEdit);

		addHrLine(linLay);

		addHrLine(linLay);

		linHor = new LinearLayout(this);
		linHor.setOrientation(LinearLayout.HORIZONTAL);
		linLay.addView(linHor);

		maxElementsTxt = new TextView(this);
		maxElementsTxt.setText(getString(R.string.maxElements) + "  ");
		maxElementsTxt.setTextColor(Color.WHITE);
		maxElementsTxt.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				showJDdeltaT.getTextSize());
		linHor.addView(maxElementsTxt);

		maxElementsEdit = new EditText(this);
		maxElementsEdit.setKeyListener(dkl);
		maxElementsEdit.setText("" + SelectPlanetoid.maxElements);
		linHor.addView(maxElementsEdit);

		clearElemList = new Button(this);
		clearElemList.setText(getString(R.string.clearElemList));
		clearElemList.setOnClickListener(this);
		linLay.addView(clearElemList);

		// show keyboard
		InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Asks the input method to show the soft keyboard for the element count field, then
		// toggles the soft keyboard.
		mgr.showSoftInput(maxElementsEdit, 0);
		// toggle keyboard
		mgr.toggleSoftInput(0, 0);
		SystemUtils.configureActionBar(this);
	} // end onCreate()

	/**
	 * Adds a 1 pixel high gray horizontal separator line to the layout
	 * 
	 * @param linLay layout the line is added to
	 */
	protected void addHrLine(LinearLayout linLay) {
		// The separator spans the full display width and is 1 pixel high, whatever the width of
		// the parent layout.
		View v = new View(this);
		v.setBackgroundColor(Color.GRAY);
		v.setLayoutParams(new ViewGroup.LayoutParams(getWindowManager()
				.getDefaultDisplay().getWidth(), 1));
		linLay.addView(v);
	}

	/**
	 * Receives the language chosen in the LanguageSelector
	 */
	private Handler languageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.obj is a String array. Element 0 is kept as the new language, and element 3 is
			// the text appended to the "selected language" label.
			newLanguage = ((String[]) msg.obj)[0];
			langTxt.setText(getString(R.string.selectedLanguage)
					+ ((String[]) msg.obj)[3]);
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Every control is copied back on each pause. Values go only to the static fields and are
		// not written to preferences here.
		WelvoNix.showSidTime = showSidTime.isChecked();
		WelvoNix.showJDdeltaT = showJDdeltaT.isChecked();
		WelvoNix.showVisibilityView = showVisibilityView.isChecked();
		WelvoNix.nightMenuVisible = nightMenuVisible.isChecked();
		WelvoNix.nut_aberr_Corr = nut_aberr_Corr.isChecked();
		WelvoNix.showEcliptical = showEcliptical.isChecked();
		WelvoNix.showPhysical = showPhysical.isChecked();
		WelvoNix.showAzimutal = showAzimutal.isChecked();
		WelvoNix.azimFromNorth = azimFromNorth.isChecked();
		WelvoNix.realMoonAge = realMoonAge.isChecked();
		WelvoNix.showTimeZoneOffset = showTimeZoneOffset.isChecked();
		WelvoNix.shortLines = showShortLines.isChecked();
		WelvoNix.hapticFeedback = hapticFeedback.isChecked();
		WelvoNix.showProvider = showProvider.isChecked();
		// The same pixel size is applied to the three output text views. For example, "20" gives
		// 20 px for outText, outText2 and datText.
		WelvoNix.outText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) AstroUtils
				.getNumeric(fontSizeEdit.getText().toString()));
		WelvoNix.outText2.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) AstroUtils
				.getNumeric(fontSizeEdit.getText().toString()));
		WelvoNix.datText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) AstroUtils
				.getNumeric(fontSizeEdit.getText().toString()));
		// The headline is 1.5 times the entered size, so "20" gives 30 px.
		WelvoNix.headline.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				(float) (AstroUtils.getNumeric(fontSizeEdit.getText()
						.toString()) * 1.5));
		// Only the checked radio button changes dmsMode. If none is checked, the previous mode
		// stays.
		if (dmsForm[0].isChecked())
			WelvoNix.dmsMode = WelvoNix.DMS_Mode;
		if (dmsForm[1].isChecked())
			WelvoNix.dmsMode = WelvoNix.DM_Mode;
		if (dmsForm[2].isChecked())
			WelvoNix.dmsMode = WelvoNix.D_Mode;
		WelvoNix.azElGon = azElGon.isChecked();
		WelvoNix.dateFormatSystem = dateForm[1].isChecked();

		// The element count takes effect only here on pause. The clear button therefore still uses
		// the count that was in force when the form opened.
		SelectPlanetoid.maxElements = AstroUtils.getNumericInt(maxElementsEdit
				.getText().toString());
	}

	@Override
	public void onClick(View v) {

		if (v.equals(clearElemList)) { // clear autostore elements
			// The same preferences file name must be used wherever the element entries are stored,
			// or the clear affects other data.
			SharedPreferences settings = getSharedPreferences("WelvoNixSettings",
					MODE_PRIVATE);
			SharedPreferences.Editor editor = settings.edit();
			int i = 0;
			// Each stored element entry is blanked by writing an empty name under
			// OrbElem.settingName(i) + "name". The do-while writes slot 0 even when maxElements is
			// 0.
			do {
				editor.putString(OrbElem.settingName(i) + "name", "");
				i++;
			} while (i < SelectPlanetoid.maxElements);
			editor.commit();
		}

		if (v.equals(langBtn)) {
			// The selector is given the current choice and the list of available languages. It
			// replies asynchronously through languageHandler rather than returning a value.
			new LanguageSelector(this, newLanguage,
					getResources().getStringArray(R.array.availableLanguages),
					languageHandler);
		}

	} // end onClick
}
