/*
 * Stand-in for the phone's GPS status service under Robolectric. A phone accepts
 * LocationManager.addGpsStatusListener and removeGpsStatusListener for an app that targets SDK 30, as
 * this one does; Robolectric's own shadow refuses them at SDK 35 whatever the target. This shadow keeps
 * the listeners that are added and not removed.
 */
package net.fenlador.android.gps.snapshot.stubs;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

@Implements(LocationManager.class)
public class GpsStatusLocationManagerShadow extends ShadowLocationManager {

	private final Set<GpsStatus.Listener> gpsStatusListeners = new HashSet<GpsStatus.Listener>();

	@Implementation
	@Override
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.add(listener);
		return true;
	}

	@Implementation
	@Override
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsStatusListeners.remove(listener);
	}

	@Override
	public List<GpsStatus.Listener> getGpsStatusListeners() {
		return new ArrayList<GpsStatus.Listener>(gpsStatusListeners);
	}
}
