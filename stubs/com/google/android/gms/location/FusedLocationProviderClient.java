// Stand-in for Google Play services' location API (see LocationServices): listens to the platform's
// LocationManager (GPS for high accuracy, else the network provider) and stops after numUpdates fixes.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

public class FusedLocationProviderClient {
	private final LocationManager manager;

	FusedLocationProviderClient(Context context) {
		manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	public void requestLocationUpdates(LocationRequest request, LocationCallback callback, Looper looper) {
		String provider = request.priority == LocationRequest.PRIORITY_HIGH_ACCURACY
				? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
		manager.requestLocationUpdates(provider, request.interval, 0f, new LocationListener() {
			private int fixes;

			@Override
			public void onLocationChanged(Location location) {
				if (++fixes >= request.numUpdates) manager.removeUpdates(this);
				callback.onLocationResult(new LocationResult(location));
			}
		}, looper);
	}
}
