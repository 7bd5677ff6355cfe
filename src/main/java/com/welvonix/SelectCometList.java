package com.welvonix;

import android.app.ListActivity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

import sylelor.utils.SystemUtils;

/**
 * 
 * Supplies a list where a user can select a comet if there are several possibilities
 *
 */

public class SelectCometList extends ListActivity {

	// Show line 1 = name, 2 = epoch
	public static final String[] PARAM = new String[]{"name", "epoch"};

	public static final String TEXT1 = "name"; 
	public static final String TEXT2 = "epoch";
	/**
	 * Must be filled before this activity starts; the adapter reads it in onCreate.
	 */
	public static List<Map<String, String>> selCometList;
	
	protected final String TAG = "WelvoNix";
	protected LinearLayout ll; 
	protected TextView text1, text2;

	public Map<String, Object> map;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to take effect. Holo is the default when no
        // extra is given.
        int theme = getIntent().getIntExtra("theme", android.R.style.Theme_Holo);
        setTheme(theme);
        super.onCreate(savedInstanceState);

        // Set the list adapter to show all fields of a record line
    	setListAdapter(new SimpleAdapter(this, selCometList, R.layout.sel_comet_list,
    			PARAM,
    			new int[] {R.id.TEXT1, R.id.TEXT2}
    	));

		ListView lv = getListView();
		lv.setTextFilterEnabled(true);

		// Return the selected position (1-based) as result
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    		@Override
    		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Adding one keeps the first item distinct from RESULT_CANCELED, which is 0 and is
				// returned when the list is left without a choice.
				setResult(position+1);
				finish();
    	    }
    	});

		SystemUtils.configureActionBar(this);
    }

}
