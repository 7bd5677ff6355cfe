/*
 * Plain data holder with public mutable fields. Only lat and lon are set by the constructor; the
 * address fields are filled in afterwards.
 */
package sylelor.utils;

/**
 * One reverse-geocoding result of GeoUtils.getGeoRecordForCoordinate: the position asked for and
 * the parts of the answer's address. Every text field starts as "", which the callers test for.
 */
public class GeoRecord {
  public double lat, lon;
  public String resultCode = "", address = "", localityName = "", dependentLocalityName = "",
    thoroughFareName = "", administrativeAreaName = "", subAdministrativeAreaName = "",
    countryNameCode = "", countryName = "";

  public GeoRecord(double lat, double lon) {
    this.lat = lat;
    this.lon = lon;
  }
}
