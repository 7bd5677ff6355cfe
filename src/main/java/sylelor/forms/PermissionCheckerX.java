/*
 * Builds a readable summary of which runtime permissions are granted or denied, with permission
 * constants replaced by localized names. It also shows a notice on Android 10 and later when a
 * given file exists. The notice has a "do not show again" checkbox whose state is kept in
 * SharedPreferences under prefsName.
 */
package sylelor.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;
import android.widget.CheckBox;

import com.sylelor.forms.R;

import java.io.File;

import sylelor.utils.PermissionChecker;
import sylelor.utils.SystemUtils;

public class PermissionCheckerX extends PermissionChecker {
	public static String prefsName = "showAndroidQLamento";

	/**
	 * Below Android M this returns an empty string, since runtime permissions start there. Only
	 * denied permissions are listed unless showAll is set. Example: denied CAMERA and
	 * READ_CALENDAR give "Permissions:\n<pCamera> denied\n<pCalendar> denied".
	 */
	public static String makePermissionsOverwiev(Activity activity, String[] perms2Have, boolean showAll) {
		String permLog = "";
		int permCount = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			for (String permRequired : perms2Have) {
				if (!hasPermission(activity, permRequired)) {
					if (!permLog.equals(""))
						permLog = permLog + '\n';
					permLog = permLog + permRequired + " " + activity.getString(R.string.denied);
					permCount++;
				}
				else {
					if (showAll) {
						if (!permLog.equals(""))
							permLog = permLog + '\n';
						permLog = permLog + permRequired + " " + activity.getString(R.string.granted);
						permCount++;
					}
				}
			}
			// A single entry gets the singular label on the same line; two or more get the plural
			// label, a colon and a line break.
			if (permCount == 1)
				permLog = activity.getString(R.string.Permission) + " " + permLog;
			else if (permCount > 1)
				permLog = activity.getString(R.string.Permissions) + ":" + "\n" + permLog;
			// replaceAll takes regular expressions, so each dot in these patterns matches any
			// character.
			permLog = permLog.replaceAll("android.permission.ACCESS_COARSE_LOCATION", activity.getString(R.string.pLocation));
			permLog = permLog.replaceAll("android.permission.ACCESS_FINE_LOCATION", activity.getString(R.string.pLocation));
			permLog = permLog.replaceAll("android.permission.CAMERA", activity.getString(R.string.pCamera));
			permLog = permLog.replaceAll("android.permission.READ_CALENDAR", activity.getString(R.string.pCalendar));
			permLog = permLog.replaceAll("android.permission.WRITE_EXTERNAL_STORAGE", activity.getString(R.string.pStorage));
			permLog = permLog.replaceAll("android.permission.READ_EXTERNAL_STORAGE", activity.getString(R.string.pStorage));
			permLog = permLog.replaceAll("android.permission.READ_EXTERNAL_STORAGE", activity.getString(R.string.pLocation));
			// Any permission without a localized name keeps only its short constant name.
			permLog = permLog.replaceAll("android.permission.", "");
			Log.d(TAG, permLog);
			return permLog;
		}
		return "";
	}

	public static void androidQLamento(Context context, String fileName, String filePath) {
		SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
			File file = new File(fileName);
			// The dialog appears only if the file exists and the user has not earlier ticked the
			// checkbox and pressed Ok.
			if (file.exists() && !prefs.getBoolean("DontShowAndroidQLamento", false)) {
				final CheckBox  checkBox = new CheckBox(context);
				checkBox.setText(R.string.DoNotShowAgain);
				String appName = SystemUtils.getApplicationName(context);
				new AlertDialog.Builder(context)
						.setTitle(R.string.AndroidQLamentoTitle)
						.setMessage(String.format(context.getString(R.string.AndroidQLamento ), appName, fileName, filePath, appName))
						.setView(checkBox)
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
								// The checkbox state is stored only through Ok; closing the dialog
								// another way leaves the preference unchanged.
								editor.putBoolean("DontShowAndroidQLamento", checkBox.isChecked());
								editor.commit();
							}
						}).show();
			}
		}
	}
}
