// Stand-in for Google Play services' location API (see LocationServices): what a location request asks for.
package com.google.android.gms.location;

public class LocationRequest {
	public static final int PRIORITY_HIGH_ACCURACY = 100;

	public int priority;
	public long interval;
	public long fastestInterval;
	public int numUpdates = Integer.MAX_VALUE;
}
