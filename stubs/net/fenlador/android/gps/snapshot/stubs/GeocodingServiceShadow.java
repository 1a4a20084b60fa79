/*
 * Stand-in for the phone's geocoding service under Robolectric, where each Geocoder otherwise has
 * answers of its own and the app makes its Geocoders where no test can reach them. Every Geocoder
 * answers getFromLocation from the addresses that a run gives with setAddresses.
 */
package net.fenlador.android.gps.snapshot.stubs;

import android.location.Address;
import android.location.Geocoder;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(Geocoder.class)
public class GeocodingServiceShadow {

	private static final List<Address> addresses = new ArrayList<Address>();

	public static void setAddresses(List<Address> known) {
		addresses.clear();
		addresses.addAll(known);
	}

	@Implementation
	protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
		return new ArrayList<Address>(addresses.subList(0, Math.min(maxResults, addresses.size())));
	}

	@Resetter
	public static void reset() {
		addresses.clear();
	}
}
