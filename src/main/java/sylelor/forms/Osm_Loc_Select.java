/*
 * Lets the user pick a location on an osmdroid map and return it to the calling activity as intent
 * extras written by Location_Input_Class.putIntentExtras. A long press, a tip set through setTip,
 * or the info-window button leads to the CONFIRM_POS dialog, whose Yes finishes with RESULT_OK.
 * setTip also starts a RequestGeoCoder lookup, and locDisplayHandler turns the returned Address
 * into selectionName, geocodeCountry and resultIsGeoCoded. The confirm dialogs later read these
 * static fields. On Back, a set tip marker asks for confirmation; following GPS returns the GPS
 * marker; a map centre moved more than 20 m asks whether to use the centre; otherwise the result
 * is a cancel.
 */
package sylelor.forms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.sylelor.forms.R;

import org.osmdroid.views.overlay.infowindow.InfoWindow;
import org.osmdroid.compatibility.Marker;
import org.osmdroid.util.GeoPoint;

import sylelor.utils.GeoCoordinate;
import sylelor.utils.GeoUtils;
import sylelor.utils.OsmTools;
import sylelor.utils.RequestGeoCoder;

// Map-Activity Class
public class Osm_Loc_Select extends OsmMap {
	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds dialogs for CONFIRM_POS and
	 * CONFIRM_CENTER only and returns null for any other id.
	 */
	protected static final int	CONFIRM_POS			= 5;
	protected static final int	NO_MAPS_INSTALLED	= 6;
	protected static final int	CONFIRM_CENTER		= 7;

	// Map parameters
	public static GeoPoint		selLocation;
	/**
	 * Place name for the chosen point, filled from the geocoder reply and cleared whenever a new
	 * tip or long press starts a selection.
	 */
	public static String		selectionName		= "";
	public static String		locName				= "";
	public static Location		deviceLocation;
	public static boolean		simulateGPS			= false;
	public static boolean		followGPS			= false;				// follow GPS location
	/**
	 * Coordinate format key handed to GeoUtils.makeLocString when the confirm dialog prints the
	 * position.
	 */
	public static String		coord_form			= "dms1";

	/**
	 * True once the geocoder reply produced a non-empty name; sent back as the "GEOCODED" extra.
	 */
	public static boolean		resultIsGeoCoded	= false;
	public static String		geocodeCountry		= "";
	public static boolean		askCenterChange		= true;
	public static String		titleName			= "";

	/** EVENT-HANDLING
	 *  Menu, Touch, Click */

	// Event Handler User-Interface
	@Override
	public void onBackPressed() {
		try {
			saveOptions();
			if (tipLoc1 != null) {	// when ever Tippmarker is set ask if position used
				// Pointing newPosMarker at tipPoint1 makes the dialog take its geocoded-name
				// branch instead of the plain marker title.
				newPosMarker = tipPoint1;
				removeDialog(CONFIRM_POS);
				showDialog(CONFIRM_POS);
			}
			else {
				Intent intent = getIntent();
				// When following GPS, Back returns the GPS marker's position as the result and
				// closes; any failure while filling the extras turns the result into a cancel.
				if (followGPS && gpsMarker != null) {
					try {
						Location_Input_Class.putIntentExtras(intent, gpsMarker.getPosition().getLatitude(), gpsMarker.getPosition().getLongitude(), 0, gpsMarker.getTitle(), "", followGPS);
						setResult(Activity.RESULT_OK, intent);
					}
					catch (Exception e) {
						setResult(Activity.RESULT_CANCELED);
					}
					finish();
				}
				else {
					// distanceTo gives metres, so a centre moved 35 m from firstMapCenter asks to
					// use the centre, while one moved 10 m just cancels.
					if (askCenterChange && firstMapCenter != null && OsmTools.pos2Location(mapView.getMapCenter()).distanceTo(OsmTools.pos2Location(firstMapCenter)) > 20) {
						Log.d(TAG, "Distance: " + OsmTools.pos2Location(mapView.getMapCenter()).distanceTo(OsmTools.pos2Location(firstMapCenter)));
						// The centre starts with the mapMark string as its name; a geocoder reply
						// for the centre may replace it before Yes is pressed.
						selectionName = getString(R.string.mapMark);
						geocodeCountry = "";
						resultIsGeoCoded = false;
						RequestGeoCoder geoDisplay = new RequestGeoCoder(this, mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude(),
								locDisplayHandler);
						removeDialog(CONFIRM_CENTER);
						showDialog(CONFIRM_CENTER);
					}
					else {
						setResult(Activity.RESULT_CANCELED);
						super.onBackPressed();
					}
				}
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Event Handler Map
	@Override
	public boolean longPressHelper(GeoPoint pos) {
		Log.d(TAG, "longPressHelper " + OsmTools.pos2String(pos));
		// Open info windows are closed before the confirm dialog appears.
		InfoWindow.closeAllInfoWindowsOn(mapView);
		newPosMarker = new Marker(mapView);
		newPosMarker.setPosition(pos);
		// This marker is not tipPoint1, so CONFIRM_POS shows ": " plus this title rather than a
		// geocoded name.
		newPosMarker.setTitle(this.getString(R.string.tipMarker));
		selectionName = "";
		geocodeCountry = "";
		resultIsGeoCoded = false;
		removeDialog(CONFIRM_POS);
		showDialog(CONFIRM_POS);
		return false;
	}

	@Override
	public void btnClick(View v) {
		try {
			// The try only protects the log call, for example when infoWindow or its position is
			// null.
			Log.d(TAG, "btnClick " + OsmTools.pos2String(infoWindow.position));
		}
		catch (Exception e) {
			;
		}
		InfoWindow.closeAllInfoWindowsOn(mapView);
		// Confirms whatever newPosMarker currently holds.
		removeDialog(CONFIRM_POS);
		showDialog(CONFIRM_POS);
	}

	// Handler for getting Geocoder informations
	Handler locDisplayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only address replies are used; any other message id is just logged.
			if (msg.what == RequestGeoCoder.MSG_ADDRESS) {
				Address locAddress = (Address) msg.obj;
				if (locAddress != null) {
					// Example: locality "Berlin", sub-locality "Mitte", country "Germany" gives
					// selectionName "Berlin - Mitte" and geocodeCountry "Germany"; with no
					// locality and sub-locality "Mitte" it is just "Mitte".
					if (locAddress.getLocality() != null && !locAddress.getLocality().equals(""))	// Try to get the locality
						selectionName = locAddress.getLocality().trim();														// z.B. City
					else
						Log.d(TAG, "locDisplayHandler: No valid Location name!");
					try {
						// getCountryName may return null, and the resulting exception leaves the
						// country empty.
						geocodeCountry = locAddress.getCountryName().trim();
					}
					catch (Exception e) {
						geocodeCountry = "";
					}

					if (locAddress.getSubLocality() != null && !locAddress.getSubLocality().equals(locAddress.getLocality())) { // Append the sub-locality if it differs
						if (!selectionName.equals(""))
							selectionName = (selectionName + " - ");
						selectionName = (selectionName + locAddress.getSubLocality());
					}
				}
				else
					selectionName = "";

				try {
					// With the example above, geocodeName2 is "Berlin - Mitte, Germany"; with no
					// place name it is only the country, which then also becomes selectionName.
					String geocodeName2 = selectionName;
					if (!geocodeName2.equals(""))
						geocodeName2 = selectionName + ", ";
					geocodeName2 = geocodeName2 + geocodeCountry;
					if (selectionName.equals(""))
						selectionName = geocodeCountry;
					resultIsGeoCoded = !selectionName.equals("");
					// This title is what the Yes handler later parses back into a bare name.
					tipPoint1.setTitle(getString(R.string.tipMarker) + ": " + geocodeName2);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				Log.d(TAG, "selectionName: " + selectionName);
			}
			else {
				Log.d(TAG, "locDisplayHandler  msg.what: " + msg.what);
			}
		}
	};

	// Event Handler Dialogs. Each showDialog is preceded by removeDialog, so the message is built
	// for the current marker or centre and not taken from a dialog put off before.
	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder;
		Dialog dialog = null;
		switch (id) {
		case CONFIRM_POS:
			builder = new AlertDialog.Builder(this);
			if (newPosMarker != null && newPosMarker.getTitle() != null) {
				// The click hint text is removed so only the marker's own title is shown.
				String loc2Use = ": " + newPosMarker.getTitle().replace(getString(R.string.hintClick), "");
				if (newPosMarker.equals(tipPoint1)) {
					loc2Use = selectionName;
					// The country is appended unless the name already contains it, giving for
					// example ": Berlin - Mitte, Germany," before the coordinates line.
					if (!loc2Use.equals("") && !loc2Use.contains(geocodeCountry))
						loc2Use = loc2Use + ", " + geocodeCountry;
					if (!loc2Use.equals(""))
						loc2Use = ": " + loc2Use + ",";
				}
				loc2Use = loc2Use + "\n" + GeoUtils.makeLocString(new GeoCoordinate(newPosMarker.getPosition().getLatitude(), newPosMarker.getPosition().getLongitude()), coord_form, false);
				builder.setMessage(String.format(getString(R.string.tipDialog), loc2Use)).setCancelable(true)
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								if (newPosMarker != null) {
									setResult(RESULT_OK);
									followGPS = false;
									// Yes recovers the bare name from the title: "<tipMarker>:
									// Berlin - Mitte, Germany" loses the tip text, then ": " by
									// substring(2), then ", Germany", leaving "Berlin - Mitte"; a
									// title that is only the tip text is kept as the name.
									selectionName = newPosMarker.getTitle().replace(getString(R.string.hintClick), "");
									if (!selectionName.trim().equals(getString(R.string.tipMarker)))
										selectionName = selectionName.replace(getString(R.string.tipMarker), "").trim();
									if (selectionName.startsWith(":"))
										selectionName = selectionName.substring(2).trim();
									if (!newPosMarker.equals(tipLoc1))
										resultIsGeoCoded = false;

									try {
										// With an empty geocodeCountry this searches for ", ", so
										// the name is cut at its first comma.
										if (selectionName.contains(", " + geocodeCountry))
											selectionName = selectionName.substring(0, selectionName.indexOf(", " + geocodeCountry)).trim();
									}
									catch (Exception e) {
										;
									}

									Intent intent = new Intent();
									if (followGPS) {
										Location_Input_Class.putIntentExtras(intent, deviceLocation, gpsMarker.getTitle(), "", followGPS);
										intent.putExtra("GEOCODED", false);
									}
									else {
										Location_Input_Class.putIntentExtras(intent, newPosMarker.getPosition().getLatitude(), newPosMarker.getPosition().getLongitude(), 0, selectionName, geocodeCountry, followGPS);
										intent.putExtra("GEOCODED", resultIsGeoCoded);
									}
									setResult(Activity.RESULT_OK, intent);
									Log.d(TAG, "MAP finish selectionName: " + selectionName);
									finish();
								}
							}
						})
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
							// No closes the map with RESULT_CANCELED, dropping the selection.
							public void onClick(DialogInterface dialog, int id) {
								setResult(RESULT_CANCELED);
								finish();
							}
						})
						.setNeutralButton(R.string.cancel, null);
				dialog = builder.create();
			}
			break;
		case CONFIRM_CENTER:
			builder = new AlertDialog.Builder(this);
			String loc2Use = "\n" + OsmTools.pos2String(mapView.getMapCenter()) + "\n";
			builder.setMessage(String.format(getString(R.string.centerDialog), loc2Use)).setCancelable(true)
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							setResult(RESULT_OK);
							followGPS = false;
							// A centre result is always reported as not geocoded, even when
							// selectionName was filled by the geocoder.
							resultIsGeoCoded = false;
							Intent intent = new Intent();
							// The centre is read when Yes is pressed, not when the dialog was
							// built.
							Location_Input_Class.putIntentExtras(intent, mapView.getMapCenter().getLatitude(), mapView.getMapCenter().getLongitude(), 0, selectionName, geocodeCountry, followGPS);
							intent.putExtra("GEOCODED", resultIsGeoCoded);
							setResult(Activity.RESULT_OK, intent);
							finish();
						}
					})
					.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							setResult(RESULT_CANCELED);
							finish();
						}
					})
					.setNeutralButton(R.string.cancel, null);
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	@Override
	public void setTip(GeoPoint locationTemp) {
		super.setTip(locationTemp);
		// Geocode state from the previous tip is cleared before the new lookup, so a late or
		// missing reply cannot leave an old name on the new point.
		selectionName = "";
		geocodeCountry = "";
		resultIsGeoCoded = false;
		RequestGeoCoder geoDisplay = new RequestGeoCoder(this, locationTemp.getLatitude(), locationTemp.getLongitude(), locDisplayHandler);
	}

}
