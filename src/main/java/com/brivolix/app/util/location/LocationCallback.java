/*
 * Receives location fixes, raw provider status changes, and integer provider event codes from a
 * location listener.
 */
package com.brivolix.app.util.location;

import android.location.Location;
import android.os.Bundle;

public interface LocationCallback {
	public void onProviderEvent(int event);
	public void onLocationUpdate(final Location location);
	public void onStatusUpdate(String provider, int status, Bundle extras);
}
