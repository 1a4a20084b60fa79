package net.fenlador.android.gps.snapshot.listener;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;
import java.util.Locale;

import net.fenlador.android.gps.snapshot.R;
import net.fenlador.android.gps.snapshot.SnapshotActivity;
import net.fenlador.android.gps.snapshot.geo.NearbyLocationFinder;

/**
 * This class is responsible for listening to new GPS fixes (and provider changes) and updating the user interface
 * (it should probably delegate that to other objects, but that is a TODO) and for handling permission requests (if necessary).
 * 
 */
public class SnapshotLocationListener implements LocationListener {

	// minimum time interval (in ms) between location updates
	private static final int MIN_TIME_MS = 10000; // 10 seconds
	// minimum distance (in m) between location updates
	private static final int MIN_DISTANCE_METERS = 1;

	private static final int REQUEST_CODE_ASK_PERMISSIONS = 123;

	private SnapshotActivity activity = null;

	private LocationManager locationManager = null;

	private String provider = null;

	private long previousLocationTime = -1;

	private Location previousLocation = null;

	private boolean hasGPSFix = false;

	private GpsStatus.Listener gpsStatusListener = null;

	/**
	 * Constructor
	 * @param activity associated with this listener
	 */
	public SnapshotLocationListener(SnapshotActivity activity) {
		this.activity = activity;
	}

	/**
	 * @return the activity reference
	 */
	private SnapshotActivity getActivity() {
		return this.activity;
	}

	/**
	 * @return the location manager instance for this listener
	 */
	private LocationManager getLocationManager() {
		// lazy
		if (this.locationManager == null) {
			this.locationManager = (LocationManager) this.activity.getSystemService(Context.LOCATION_SERVICE);

			// add a GPS status listener (only if we have permission)
			if (hasPermission()) {
				this.gpsStatusListener = new GpsStatus.Listener() {
					@Override
					public void onGpsStatusChanged(int event) {
						processGpsStatus(event);
					}
				};
				this.locationManager.addGpsStatusListener(this.gpsStatusListener);
			}
		}
		return this.locationManager;
	}

	/**
	 * Log changes to GPS fix status
	 * @param event the event code
	 */
	private void processGpsStatus(int event) {
		switch (event) {
			case GpsStatus.GPS_EVENT_STARTED: {
				Log.i(getClass().getName(), "GPS Started");
				this.hasGPSFix = false;
				break;
			}
			case GpsStatus.GPS_EVENT_STOPPED: {
				Log.i(getClass().getName(), "GPS Stopped");
				this.hasGPSFix = false;
				break;
			}
			case GpsStatus.GPS_EVENT_FIRST_FIX: {
				Log.i(getClass().getName(), "Received first GPS fix");
				this.hasGPSFix = true;
				break;
			}
			case GpsStatus.GPS_EVENT_SATELLITE_STATUS: {
				// Before any location arrives, satellite events leave hasGPSFix as the STARTED or
				// FIRST_FIX events set it.
				if (previousLocation != null) {
					// the fix counts as lost once the previous one is at least MIN_TIME_MS old
					this.hasGPSFix = (SystemClock.elapsedRealtime() - previousLocationTime < MIN_TIME_MS);
				}
				// log it
				if (hasGPSFix) {
					Log.i(getClass().getName(), "We have a GPS fix");
				} else {
					Log.i(getClass().getName(), "Lost the GPS fix");
				}
				break;
			}
		}
	}

	/**
	 * @return the provider
	 */
	private String getProvider() {
		return this.provider;
	}

	public void initializeRequestPermissions() {
		if (!hasPermission()) {
			requestPermission();
		}
		// Runs even when a request was just issued; the request is asynchronous, so with no grant
		// yet this does nothing and the UI keeps its current text.
		initialize();
	}

	/**
	 * Initialize the provider and the current location
	 */
	private void initialize() {
		if (hasPermission()) {
			initializeProvider();
			initializeLocation();
		}
	}

	/**
	 * Initialize location and update the UI accordingly
	 */
	private void initializeLocation() {
		Location location = null;

		if (isProviderEnabled() && hasPermission()) {
			// May return null when no fix was cached; that case falls through to the waiting
			// labels.
			location = getLocationManager().getLastKnownLocation(this.provider);
		}

		if (location != null) {
			// set the initial location
			onLocationChanged(location);
		} else {
			// otherwise update the UI accordingly
			getActivity().getCoordinatesField().setText(getActivity().getString(R.string.label_waiting));
			getActivity().getNearbyField().setText(getActivity().getString(R.string.label_waiting));
		}
	}

	/**
	 * Initialize the provider and update the UI
	 */
	private void initializeProvider() {
		// initialize the provider based on a default criteria
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		this.provider = getLocationManager().getBestProvider(criteria, true);

		// if we're here and the provider isn't enabled we can't do anything.  Usually it means the user has settings turned
		// off for location services.  Just notify them.
		if (!isProviderEnabled()) {
			getActivity().alert(getActivity().getString(R.string.label_provider_unavailable));
			getActivity().getProviderField().setText(getActivity().getString(R.string.error_provider_unavailable));
		} else {
			// otherwise set the UI
			getActivity().getProviderField().setText(this.provider.toUpperCase(Locale.getDefault()));
		}
	}

	/**
	 * @return true if the location provider is enabled
	 */
	public boolean isProviderEnabled() {
		// getBestProvider was called with enabledOnly true, so a null provider means no provider
		// met the criteria and is enabled.
		return this.provider != null;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			String latitude = String.valueOf(location.getLatitude());
			String longitude = String.valueOf(location.getLongitude());

			// set the time of the previous fix from the fix's own time, as a cached last-known fix may be old
			this.previousLocationTime = SystemClock.elapsedRealtime() - (System.currentTimeMillis() - location.getTime());

			// set the latitude and longitude to be persisted
			getActivity().setLatitude(location.getLatitude());
			getActivity().setLongitude(location.getLongitude());
			getActivity().setLastFixTimestamp(new Date(location.getTime()));
			// set the coordinates text value
			getActivity().getCoordinatesField().setText(latitude + ", " + longitude);
			// cache the location
			this.previousLocation = location;
			// find a nearby location
			// The finder gets the coordinates as strings and a fresh finder is built for each fix.
			new NearbyLocationFinder(getActivity()).execute(latitude, longitude);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		// try to initialize a new provider, if possible update the UI
		initialize();
	}

	@Override
	public void onProviderEnabled(String provider) {
		// try to initialize a new provider, if possible update the UI
		initialize();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Any status change re-picks the best provider and refreshes the UI, and may alert the
		// user again.
		initialize();
	}

	/**
	 * Register listener for location changes
	 */
	public void resume() {
		Log.v(getClass().getName(), "Resuming location listener");
		// initialize prior to continuing
		initialize();
		// start listening for location changes
		if (hasPermission()) {
			Log.d(getClass().getName(), "... with permission");
			if (isProviderEnabled()) {
				// Updates arrive at most every 10 seconds and only after a move of at least 1
				// meter.
				getLocationManager().requestLocationUpdates(getProvider(), MIN_TIME_MS, MIN_DISTANCE_METERS, this);
			}
		}
	}

	/**
	 * Destroy listener
	 */
	public void stop() {
		// stop listening
		if (hasPermission()) {
			// The permission check guards the call only; updates cannot have been registered
			// without permission in resume.
			getLocationManager().removeUpdates(this);
			// The GPS status listener goes too; resume's next getLocationManager() call adds it again.
			getLocationManager().removeGpsStatusListener(this.gpsStatusListener);
			this.locationManager = null;
		}
	}

	/**
	 * @return true if the running application has the GPS permission
	 */
	private boolean hasPermission() {
		int result = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
		return result == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Requests ACCESS_FINE_LOCATION permissions.
	 */
	private void requestPermission() {
		Toast.makeText(getActivity(), "NOTE: GPS permission is required for this app to properly function.",
				Toast.LENGTH_LONG).show();
		ActivityCompat.requestPermissions(this.activity,
				new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, REQUEST_CODE_ASK_PERMISSIONS);
	}
}
