package net.fenlador.android.gps.snapshot.geo;

import android.os.AsyncTask;

import java.util.List;

import net.fenlador.android.gps.snapshot.R;
import net.fenlador.android.gps.snapshot.SnapshotActivity;

/**
 * Looks up the place nearest to a fix in the background and shows it in the nearby field.
 */
public class NearbyLocationFinder extends AsyncTask<String, Void, List<String>> {

	private SnapshotActivity activity = null;

	public NearbyLocationFinder(SnapshotActivity activity) {
		this.activity = activity;
	}

	@Override
	protected List<String> doInBackground(String... coordinates) {
		return ReverseGeocoder.findAddresses(activity, coordinates[0], coordinates[1], 1);
	}

	@Override
	protected void onPostExecute(List<String> names) {
		activity.getNearbyField().setText(names.isEmpty() ? activity.getString(R.string.label_nothing_nearby)
				: names.get(0));
	}
}
