/*
 * Shows a map info bubble for either a Marker or a BmpPolyline and reports taps on the bubble
 * through an optional Handler. onOpen works out the item type, fills the title, description and
 * subdescription views, and remembers the marker and its position. onClose clears both fields.
 * Public flags adjust the behaviour: closing other bubbles, hiding the more-info button, and
 * dropping the anchor offset.
 */
package sylelor.forms;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sylelor.forms.R;

import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.views.overlay.Marker;
import org.osmdroid.compatibility.BmpPolyline;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import sylelor.utils.OsmTools;

public class ClickableInfoWindow extends InfoWindow
{
	public static String
		TAG = "ClickableInfoWindow";
	
	/**
	 * Both fields are set by onOpen for marker items and cleared by onClose.
	 */
	public GeoPoint position = null;
	public Marker marker = null;
	/**
	 * oneInstance closes other info windows on the map first, noButton hides the more-info button
	 * for markers, and noOffset opens the window at zero offset.
	 */
	public boolean 
		oneInstance = true,
		noButton = false,
		noOffset = false;
	/**
	 * Format code passed to OsmTools.pos2String when a marker's position stands in for its
	 * snippet.
	 */
	public String degreeFormat = "d5";
	public Handler
		mHandler = null;
	public boolean showSubdescription = false;

	public ClickableInfoWindow(int layoutResId, MapView mapView)
	{
		super(layoutResId, mapView);
	}
	
	/**
	 * The handler gets a Message whose obj is the marker whenever the bubble is tapped.
	 */
	public ClickableInfoWindow(int layoutResId, MapView mapView,Handler handler)
	{
		super(layoutResId, mapView);
		mHandler = handler;
	}

    @Override
    public void onClose()
    {
    	marker = null;
    	position = null;
    }

	@Override
	public void open(Object item, GeoPoint position, int offsetX, int offsetY) 
	{
		// With noOffset, both offsets are zeroed, so the bubble anchors exactly at the given
		// position.
		if (noOffset) offsetX = 0;
		if (noOffset) offsetY = 0;
		if (noOffset) 
		{
			super.open(item, position, offsetX, offsetY);
		} else {	
			super.open(item, position, offsetX, offsetY);
		}
	}

		
	@Override
	public void onOpen(Object item) 
	{
		if (oneInstance) InfoWindow.closeAllInfoWindowsOn(mMapView);
		
	   	Button btn = (Button)(mView.findViewById(R.id.bubble_moreinfo));
		BmpPolyline polyline=null;
		
		// The item type is decided by trying the Marker cast; if it fails, the item is cast to
		// BmpPolyline and the button is hidden.
		try {
			marker = (Marker) item;
			btn.setVisibility(noButton ? View.GONE : View.VISIBLE);
		} catch (Exception e) {
			polyline = (BmpPolyline) item;
			btn.setVisibility(View.GONE);
		}

		// Only markers update position; for a polyline the field keeps its current value.
		if (polyline==null) position = marker.getPosition();
		
		// show the layout text fields filled with data
		try {
			TextView title = (TextView) mView.findViewById(R.id.bubble_title);
			TextView description = (TextView) mView.findViewById(R.id.bubble_description);
			TextView subdescription = (TextView) mView.findViewById(R.id.bubble_subdescription);
			if (showSubdescription) subdescription.setVisibility(View.VISIBLE);
			title.setText(polyline==null ? ((Marker) item).getTitle() : ((BmpPolyline) item).getTitle());
			String ds =polyline==null ? ((Marker) item).getSnippet() : ((BmpPolyline) item).getSnippet();
			// a marker without snippet shows its position instead
			if ( (ds==null || ds.equals("")) && polyline==null)	{
				if (position != null) ds = OsmTools.pos2String(position,degreeFormat);
			}
			description.setText(ds);
			subdescription.setText(polyline==null ? ((Marker) item).getSubDescription() : ((BmpPolyline) item).getSubDescription());
		} catch (Exception e)
		{
			// Missing views or failing getters are only printed, so the bubble still opens with
			// whatever text was set.
			e.printStackTrace();
		}

		LinearLayout bubble_layout = (LinearLayout) (mView.findViewById(R.id.bubble_layout));
		if (bubble_layout != null) 
		{
			bubble_layout.setOnClickListener(new View.OnClickListener() 
			{
	    		@Override
	    		public void onClick(View v) 
	    		{
	    			// Without a handler, a tap is only logged.
	    			if (mHandler != null) {
	    	        	Message msg = new Message();
	    	        	msg.obj = marker;
	    	        	mHandler.sendMessage(msg);
	    			}
	    			Log.d(TAG,"InfoWin.onClick ");
	    		}
	    	});
		};
	}
	
	
}
