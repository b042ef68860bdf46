/*
 * Turns coordinates into a readable place name using Android's Geocoder. The String overload
 * checks and parses a "lat,lon" text and passes the numbers to the double overload. That overload
 * builds the name from the first address the geocoder returns.
 */
package com.alrozo.android;

import android.location.Address;
import android.location.Geocoder;

import com.alrozo.android.logging.AlrozoLogger;

import java.util.List;

@Deprecated
public class GetLocationName {
	
	final AlrozoLogger log = AlrozoLogger.getLogger();
	
	
	/**
	 * Example: "52.37,4.89" is split and parsed and then looked up. A null string, an empty part
	 * or a part that fails parsing gives "". A string with no comma, such as "52.37", passes the
	 * checks but skips the lookup and returns null.
	 */
	public String getLocationName(Geocoder geocoder, String string) {
		String locationName = null;
		if (string == null) {
			log.severe("12; string is null");
			return "";
		}
		final String[] latlong = string.split(",");
		if (latlong[0]==null
				|| latlong[0].length()==0) {
			log.severe("17; string is null or 0");
			return "";
		}
		if (latlong.length > 1 && (latlong[1]==null
				|| latlong[1].length()==0)) {
			log.severe("17; string is null or 0");
			return "";
		}
		if (latlong != null && latlong.length > 1) {
			double lat =  0;
			double lon =  0;
			try {
				 lat = Double.parseDouble(latlong[0]);
				 lon = Double.parseDouble(latlong[1]);
				// Any exception from parsing or from the lookup lands in the catch below and gives
				// "".
				locationName = getLocationName(geocoder, lat, lon);
			} catch (Exception e) {
				log.severe("34 " + e.getMessage());
				log.severe("31; latitude=" + latlong[0] + " longitude=" + latlong[1]);
				locationName = "";
			}
		}
		return locationName;
	}
	
	
	public String getLocationName(Geocoder geocoder , double lat, double lon) {
		String locationName = null;
		List<Address> addresses = null;
		try {
			// Asks for at most one result. A failed lookup is logged and leaves addresses null, so
			// the method returns null.
			addresses = geocoder.getFromLocation(lat, lon, 1);
		} catch (Exception e) {
			log.severe("62 " + e.getMessage());
		}
		
		if (addresses!=null
				&& addresses.size()>0) {
			// The name starts with the first address line (plus the second if present), else the
			// feature name, else the URL, and the locality is then added. Example: line "Dam 1"
			// with locality "Amsterdam" gives "Dam 1, Amsterdam".
			Address address = addresses.get(0);
			if (address.getAddressLine(0)!= null) {
				locationName = address.getAddressLine(0);
				if (address.getAddressLine(1)!= null) {
					locationName += " " + address.getAddressLine(1);
				}
			}
			else if (address.getFeatureName()!= null) {
				locationName = address.getFeatureName();
			}
			else if (address.getUrl()!= null) {
				locationName = address.getUrl();
			}
			if (address.getLocality()!= null) {
				locationName = locationName == null ? address.getLocality() : locationName + ", " + address.getLocality();
			}
			// The country is added only to short names, e.g. a 22-character name gets it, a
			// 45-character one doesn't. An address without any name gives null.
			if (locationName != null && locationName.length()<40) {
				if (address.getCountryName()!= null) {
					locationName += " " + address.getCountryName();
				}
			}
		}
		return locationName;
	}

}
