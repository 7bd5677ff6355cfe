/*
 * Shows a single-choice dialog of language codes as soon as it is constructed and reports the pick
 * to a Handler. The rows come from three resource arrays used in parallel, where entry j of each
 * belongs to code shortLanguages[j], and languageMapper links each offered code to its j. A click
 * sends a Message whose what is the row and whose obj is a four-string array, then closes the
 * dialog. The static helpers turn codes into Locale objects and display names and need no
 * instance.
 */
package sylelor.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.sylelor.forms.R;

import java.util.Locale;

public class LanguageSelector {
  protected final Activity activity;

  /**
   * Parallel resource arrays: entry j of languages and orgLanguages names the code
   * shortLanguages[j].
   */
  protected CharSequence[] languages, orgLanguages, shortLanguages;
  /**
   * For each row of languageAvailable, its index in those arrays; rows for "0" or unknown codes
   * keep 0.
   */
  protected int[] languageMapper;
  /**
   * Row preselected in the dialog: the last row equal to selLang, else 0.
   */
  public int selection;

  public String selectedLanguageCode;

  public LanguageSelector(Activity activity, String selLang, final String[] languageAvailable, final Handler handler) {
    this.activity = activity;
    selectedLanguageCode = selLang;

    // load the language arrays from resources to hold the mapping
    final Resources resources = activity.getResources();
    languages = resources.getTextArray(R.array.languages);
    orgLanguages = resources.getTextArray(R.array.orgLanguages);
    shortLanguages = resources.getTextArray(R.array.shortLanguages);
    languageMapper = new int[languageAvailable.length];

    String[] languageDispNames = new String[languageAvailable.length];
    for (int i = 0; i < languageAvailable.length; i++) {
      if (languageAvailable[i].equals(selLang)) {
        selection = i;
      }
      // Each row starts with U+200E, the left-to-right mark, so it keeps its order next to
      // right-to-left names.
      languageDispNames[i] = "\u200E" + getLanguageLine(i, languageAvailable);
      // Below API 14 the Arabic row shows the text "en", and picking it returns "en".
      if (languageAvailable[i].equals("ar") && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        languageDispNames[i] = "en";
    }

    // When selLang is the device language and the first resource code is "0", row 0 is preselected
    // instead.
    if (Locale.getDefault().getLanguage().equals(selLang) && shortLanguages[0].equals("0"))
      selection = 0;

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setTitle(activity.getString(R.string.selectLanguage));
    builder.setSingleChoiceItems(languageDispNames, selection, new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int item) {
        // Row "0" resolves to the device language at click time; resultStrings then holds the
        // code, the name from languages, the name from orgLanguages and the combined line, in that
        // order.
        selectedLanguageCode = languageAvailable[item];
        if (selectedLanguageCode.equals("0"))
          selectedLanguageCode = Locale.getDefault().getLanguage();
        if (selectedLanguageCode.equals("ar") && Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)
          selectedLanguageCode = "en";
        String[] resultStrings = new String[4];
        resultStrings[0] = selectedLanguageCode;
        resultStrings[1] = (String) languages[languageMapper[item]];
        resultStrings[2] = (String) orgLanguages[languageMapper[item]];
        resultStrings[3] = makeLanguageLine(resultStrings[2], resultStrings[1], resultStrings[0]);

        Message msg = new Message();
        msg.what = item;
        msg.obj = resultStrings;
        handler.sendMessage(msg);
        dialog.dismiss();
      }
    });
    AlertDialog alert = builder.create();
    alert.show();
  }

  /**
   * service method for constructor only
   * fills languageMapper and sets selectedLanguage
   * 
   * @param index of language short string in languageAvailable
   * @param languageAvailable the available language codes
   * @return the display line of the language, or "" if it is unknown
   */
  protected String getLanguageLine(int index, String[] languageAvailable) {
    String langShort = languageAvailable[index];
    if (langShort.equals("0")) {
      String ret = activity.getString(R.string.lg_0);
      // The device language name is appended unless the app's language resource is "sr".
      if (!activity.getString(R.string.language).equals("sr"))
        ret += " (" + Locale.getDefault().getDisplayLanguage() + ")";
      return ret;
    }

    int j = -1;
    // Linear search through shortLanguages; a hit also stores the code in selectedLanguageCode, so
    // after the constructor's loop it holds the last code found until a click replaces it.
    do {
      j++;
      if (langShort.equals(shortLanguages[j])) {
        languageMapper[index] = j;
        selectedLanguageCode = langShort;
        return makeLanguageLine((String) orgLanguages[j], (String) languages[j], langShort);
      }
    } while (j < shortLanguages.length - 1);
    return "";
  }

  /**
   * Example: ("Deutsch", "German", "de") gives "Deutsch (German)" with a left-to-right mark before
   * the bracket; equal names or an empty second name give just the first, and a null or empty
   * first name falls back to locLang.
   */
  public static String makeLanguageLine(String orgLang, String sysLang, String locLang) {
    if (orgLang == null || orgLang.equals(""))
      orgLang = locLang;
    if (sysLang == null) {
      sysLang = "";
    }

    if (orgLang.equals(sysLang) || sysLang.equals(""))
      return orgLang;
    else
      return orgLang + "\u200E (" + sysLang + ")";
  }

  /**
   * Returns the entry of translatedLanguageNames at the index of languageCode in shortLanguages,
   * or "" if there is none; it keeps the last match if there are several, so the array must follow
   * the same order.
   */
  public static String getLanguage(Activity activity, String languageCode, CharSequence[] translatedLanguageNames) {
    String ret = "";
    Resources resources = activity.getResources();
    CharSequence[] availableLanguageArr = resources.getTextArray(R.array.shortLanguages);
    for (int i = 0; i < availableLanguageArr.length; i++) {
      if (languageCode.equals(availableLanguageArr[i]))
        ret = (String) translatedLanguageNames[i];
    }
    return ret;
  }

  /**
   * Splits at the first underscore: "pt_BR" gives language "pt" and country "BR"; without an
   * underscore the whole code is the language.
   */
  public static Locale getLocale(String langCode) {
    if (langCode.contains("_"))
      return new Locale(langCode.substring(0, langCode.indexOf("_")),
          langCode.substring(langCode.indexOf("_") + 1, langCode.length()));
    else
      return new Locale(langCode);
  }

  /**
   * Null codes count as "en"; the result is the name of selLangCode written in locLangCode, e.g.
   * ("de", "en") gives "German". Serbian named in Serbian is looked up with "sh" instead, and on
   * any exception the code itself is returned.
   */
  public static String getDisplayName(String selLangCode, String locLangCode) {
    if (selLangCode == null)
      selLangCode = "en";
    if (locLangCode == null)
      locLangCode = "en";
    String ret = selLangCode;
    try {
      if (selLangCode.equals("sr") && locLangCode.equals("sr"))
        locLangCode = "sh";
      ret = getLocale(selLangCode).getDisplayName(getLocale(locLangCode));

    } catch (Exception e) {
      Log.d("LanguageSelector", "Error: " + selLangCode + " in: " + locLangCode);
      e.printStackTrace();
    }

    return ret;
  }

  /**
   * Name of the language in itself, e.g. "de" gives "Deutsch".
   */
  public static String getOriginalDisplayName(String selectedLanguage) {
    return getDisplayName(selectedLanguage, selectedLanguage);
  }

  /**
   * Name written in the language held by the app's language string resource.
   */
  public static String getDisplayName(Activity activity, String selectedLanguage) {
    return getDisplayName(selectedLanguage, activity.getString(R.string.language));
  }
}
