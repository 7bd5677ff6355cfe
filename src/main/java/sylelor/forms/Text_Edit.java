/*
 * Opens a text file in an EditText so the user can edit, copy, clear, save or save it under
 * another name, then returns RESULT_OK or RESULT_CANCELED. Intent extras choose the file, theme,
 * colours, title, file-name header, cursor position and keyboard visibility. The textChanged flag
 * is set by the TextWatcher callbacks and cleared by a successful save. Back and the Close menu
 * item use it to decide whether to ask about saving first.
 */
package sylelor.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sylelor.forms.R;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

import sylelor.utils.SystemUtils;

public class Text_Edit extends Activity implements TextWatcher {
	protected static final int INFO_DIALOG = 9;
	public static String TAG = "Text_Edit";
	protected String fileName = "Test.txt";
	public boolean textChanged = false;
	protected int actionBarColor = 0xff293d53;
	protected boolean showFileName = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate and setContentView to apply; a "theme" extra
		// overrides the platform default.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			setTheme(getIntent().getIntExtra("theme", android.R.style.Theme_Material));
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			setTheme(getIntent().getIntExtra("theme", android.R.style.Theme_Holo));

		Intent i = getIntent();
		fileName = i.getStringExtra("fileName");
		// Without a "fileName" extra the editor works on "test.txt".
		if (fileName == null)
			fileName = "test.txt";
		showFileName=i.getBooleanExtra("showFileName",showFileName);
		actionBarColor = i.getIntExtra("actionBarColor", 0xff293d53);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.text_edit);

		RelativeLayout rl = (RelativeLayout) findViewById(R.id.rl);
		if (i.hasExtra("textBackground"))
			rl.setBackgroundColor(i.getIntExtra("textBackground", 0));
		TextView fileNameTxt = (TextView) findViewById(R.id.FileName);
		if (showFileName) {
			fileNameTxt.setText(fileName);
			if (i.hasExtra("textColor"))
				fileNameTxt.setTextColor(getIntent().getIntExtra("textColor", fileNameTxt.getCurrentTextColor()));
		}else {
			fileNameTxt.setVisibility(View.GONE);
		}
		editTextView = (EditText) findViewById(R.id.Edit_TXT);
		if (i.hasExtra("textColor"))
			editTextView.setTextColor(getIntent().getIntExtra("textColor", editTextView.getCurrentTextColor()));


		try {
			Log.d(TAG, "readActionsFile, Reading CSV file: " + fileName);
			// Lines are joined with "\n" and no newline is added after the last, so "a\nb\n" loads
			// as "a\nb".
			editTextView.setText("");
			BufferedReader reader = new BufferedReader(new FileReader(fileName));
			String line;
			while ((line = reader.readLine()) != null) {					// Read line by line over the entire file
				if (!editTextView.getText().toString().equals("")) {
					editTextView.append("\n");
				}
				editTextView.append(line);
			}
			reader.close();
			// The cursor goes to the start unless the caller asks for "cursorToEnd".
			if (!getIntent().getBooleanExtra("cursorToEnd", false))
				editTextView.setSelection(0);
		}
		catch (FileNotFoundException e) {
			e.printStackTrace();
			Log.d(TAG, "ReadActionsFile: FileNotFound Exception: " + fileName);
		}
		catch (IOException e) {
			e.printStackTrace();
			Log.d(TAG, "ReadActionsFile: IO Exception");
		}
		// The listener is added after loading so the loaded text does not count as an edit.
		editTextView.addTextChangedListener(this);

		try {
			// Any exception here, such as no action bar, is ignored; configureActionBar then
			// applies the requested colour.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
				getActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getInteger(R.integer.actionBarBlue)));
		}
		catch (Exception e) {
			;
		}
		SystemUtils.configureActionBar(this, actionBarColor);
		if (i.hasExtra("title"))
			setTitle(i.getStringExtra("title"));
		// The keyboard is hidden unless the "showKeyboard" extra is true.
		if (!getIntent().getBooleanExtra("showKeyboard", false))
			SystemUtils.hideKeyboard(this);
	}

	@Override
	public void onBackPressed() {
		// Unsaved edits prompt first. OK saves and finishes (a failed save stays), No finishes
		// without saving, and dismissing the dialog keeps the editor open.
		if (textChanged) {
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.fileChanged))
					.setMessage(getString(R.string.saveFile))
					.setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The dialog buttons reuse btnClick so Back follows the same save and
							// cancel paths as the on-screen buttons.
							btnClick(findViewById(R.id.OK_Btn));
						}
					})
					.setNeutralButton(getString(R.string.no), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							btnClick(findViewById(R.id.Cancel_Btn));
						}
					})
					.create().show();
		}
		else {
			super.onBackPressed();
		}
	}

	// Event-Handler Buttons
	public void btnClick(View button) {
		switch (button.getId()) {
		case R.id.OK_Btn:
			Log.d(TAG, "Try saving to " + fileName);
			// OK finishes with RESULT_OK once the text is saved. A failed save keeps the editor and
			// the text open.
			if (!SystemUtils.saveString(editTextView.getText().toString(), fileName)) {
				Toast.makeText(this, R.string.FileSaveError, Toast.LENGTH_SHORT).show();
				break;
			}
			textChanged = false;
			setResult(Activity.RESULT_OK);
			finish();
			break;
		case R.id.Cancel_Btn:
			// Cancel finishes without saving, whether or not the text changed.
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.Copy_Btn:
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			// Copy puts the whole text on the clipboard and keeps the editor open.
			cm.setText(editTextView.getText());
		}
	} // btnClick

	/**
	 * Menu ids used by onPrepareOptionsMenu and onOptionsItemSelected.
	 */
	private static final int Menu_Save = 1;
	private static final int Menu_SaveAs = 2;
	private static final int Menu_Copy = 3;
	private static final int Menu_Clear = 4;
	private static final int Menu_Exit = 8;
	protected EditText editTextView;

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The menu is rebuilt each time it is prepared, so clearing it first prevents duplicate
		// items.
		menu.clear();
		menu.add(0, Menu_Save, 0, getString(R.string.saveFile).replace("?", ""));
		menu.add(0, Menu_SaveAs, 0, getString(R.string.saveFileAs) + "...");
		menu.add(0, Menu_Copy, 0, getString(R.string.Menu_Copy));
		menu.add(0, Menu_Clear, 0, getString(R.string.Menu_Clear));
		menu.add(0, Menu_Exit, 0, getString(R.string.Close));
		return (super.onPrepareOptionsMenu(menu));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Context context = this;
		switch (item.getItemId()) {
		case Menu_Save:
			// Save keeps the editor open and resets textChanged only when the write succeeds.
			if (SystemUtils.saveString(editTextView.getText().toString(), fileName)) {
				Toast.makeText(this, R.string.FileSaved, Toast.LENGTH_SHORT).show();
				textChanged = false;
			}
			else
				Toast.makeText(this, R.string.FileSaveError, Toast.LENGTH_SHORT).show();
			return true;
		case Menu_SaveAs:
			final EditText input = new EditText(this);
			// Save As starts from the current name but does not change fileName or textChanged, so
			// later saves still go to the original file.
			input.setText(fileName);
			new AlertDialog.Builder(this)
					.setTitle(getString(R.string.saveFileAs))
					.setView(input)
					.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							final String newFileName = input.getText().toString();
							// An existing target must be confirmed; Yes backs it up with bakFile,
							// then writes the text.
							if (SystemUtils.fileExists(newFileName)) {
								new AlertDialog.Builder(context).setTitle(String.format(getString(R.string.FileExists), ""))
										.setMessage(String.format(getString(R.string.OverwriteFile), newFileName))
										.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
												SystemUtils.bakFile(newFileName);
												if (SystemUtils.saveString(editTextView.getText().toString(), newFileName))
													Toast.makeText(context, R.string.FileSaved, Toast.LENGTH_SHORT).show();
												else
													Toast.makeText(context, R.string.FileSaveError, Toast.LENGTH_SHORT).show();
											}
										})
										.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int whichButton) {
											}
										})
										.show();
							}
							else {
								if (SystemUtils.saveString(editTextView.getText().toString(), newFileName))
									Toast.makeText(context, R.string.FileSaved, Toast.LENGTH_SHORT).show();
								else
									Toast.makeText(context, R.string.FileSaveError, Toast.LENGTH_SHORT).show();
							}
						}
					})
					.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					})
					.show();
			return true;
		case Menu_Copy:
			ClipboardManager cm = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
			cm.setText(editTextView.getText());
			return true;
		case Menu_Clear:
			// Clearing fires onTextChanged, so the text counts as changed.
			editTextView.setText("");
			return true;
		case Menu_Exit:
			// Close goes through onBackPressed so unsaved edits still prompt.
			onBackPressed();
			return true;
		}
		// Unknown item ids are also reported as handled.
		return (true);
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// Any edit sets the flag, including Clear; only a successful save resets it.
		textChanged = true;
	}

	@Override
	public void afterTextChanged(Editable s) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

}
