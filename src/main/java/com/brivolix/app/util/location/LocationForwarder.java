/*
 * Adapts Android LocationListener callbacks to a LocationCallback: non-null fixes are passed on,
 * status changes are passed on raw and also as event codes, and provider enable and disable become
 * codes 0 and 1.
 */
package com.brivolix.app.util.location;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationProvider;
import android.os.Bundle;

public class LocationForwarder implements LocationListener {
	public LocationForwarder(LocationCallback cb) {
		this.callback = cb;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (location != null) {
			this.callback.onLocationUpdate(location);
		}
	}

	// 事件码：0 已启用，1 已禁用，2 不在服务区，3 暂时不可用，4 可用
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		callback.onStatusUpdate(provider, status, extras);
		// The raw status always goes out first; only the three LocationProvider constants add an
		// event code, and any other value adds none.
		switch (status) {
		case LocationProvider.OUT_OF_SERVICE:
			callback.onProviderEvent(2);
			break;

		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			callback.onProviderEvent(3);
			break;

		case LocationProvider.AVAILABLE:
			callback.onProviderEvent(4);
			break;
		}
	}

	@Override
	public void onProviderEnabled(String provider) {
		callback.onProviderEvent(0);
	}

	@Override
	public void onProviderDisabled(String provider) {
		callback.onProviderEvent(1);
	}

	private LocationCallback callback;

}
