package net.fenlador.android.gps.snapshot.geo;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.fenlador.android.gps.snapshot.SaveSnapshotActivity;

/**
 * Looks up the addresses near a position in the background and offers them as snapshot names.
 */
public class ReverseGeocoder extends AsyncTask<String, Void, List<String>> {

	private static final int MAX_SUGGESTIONS = 5;

	private SaveSnapshotActivity activity = null;

	public ReverseGeocoder(SaveSnapshotActivity activity) {
		this.activity = activity;
	}

	/**
	 * @return the addresses near the latitude and longitude, each with its lines joined by ", "; none
	 *         when the lookup fails
	 */
	static List<String> findAddresses(Context context, String latitude, String longitude, int maxResults) {
		List<String> names = new ArrayList<String>();
		try {
			List<Address> addresses = new Geocoder(context).getFromLocation(Double.parseDouble(latitude),
					Double.parseDouble(longitude), maxResults);
			// The geocoder may answer null instead of an empty list.
			for (Address address : addresses == null ? new ArrayList<Address>() : addresses) {
				StringBuilder name = new StringBuilder();
				for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
					if (i > 0) {
						name.append(", ");
					}
					name.append(address.getAddressLine(i));
				}
				names.add(name.toString());
			}
		} catch (IOException e) {
			Log.w(ReverseGeocoder.class.getName(), "Reverse geocoding failed", e);
		}
		return names;
	}

	@Override
	protected List<String> doInBackground(String... coordinates) {
		return findAddresses(activity, coordinates[0], coordinates[1], MAX_SUGGESTIONS);
	}

	@Override
	protected void onPostExecute(List<String> names) {
		activity.getListItems().addAll(names);
		activity.getListAdapter().notifyDataSetChanged();
	}
}
