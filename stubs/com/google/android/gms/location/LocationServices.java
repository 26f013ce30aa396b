/* Stand-in for Google Play services location (answered only by the Play services app, absent here): makes the location client. */
package com.google.android.gms.location;

import android.app.Activity;

public class LocationServices {
	public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
		return new FusedLocationProviderClient(activity);
	}
}
