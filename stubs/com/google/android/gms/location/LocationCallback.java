// Stand-in for Google Play services' location API (see LocationServices): receives the fixes.
package com.google.android.gms.location;

public abstract class LocationCallback {
	public void onLocationResult(LocationResult result) {
	}
}
