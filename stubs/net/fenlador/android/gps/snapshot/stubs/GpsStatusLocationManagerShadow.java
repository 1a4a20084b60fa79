/*
 * Stand-in for the phone's GPS status service under Robolectric. A phone accepts
 * LocationManager.addGpsStatusListener for an app that targets SDK 30, as this one does; Robolectric's
 * own shadow refuses it at SDK 35 whatever the target. This shadow accepts and keeps the listener.
 */
package net.fenlador.android.gps.snapshot.stubs;

import android.location.GpsStatus;
import android.location.LocationManager;

import java.util.HashSet;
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
}
