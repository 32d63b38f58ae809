// Stand-in for Google Play services' location API, which works only through the Play services app
// on a phone: the members this app calls, doing the work through the platform's LocationManager.
package com.google.android.gms.location;

import android.content.Context;

public class LocationServices {
	public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
		return new FusedLocationProviderClient(context);
	}
}
