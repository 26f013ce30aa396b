/* Stand-in for Google Play services location (answered only by the Play services app, absent here): answers with
   the device's newest last known location from the framework's LocationManager (null when there is none). */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
	private final Context m_context;

	FusedLocationProviderClient(Context context) { m_context = context; }

	/** Throws SecurityException without the location permission. */
	public Task<Location> getLastLocation() {
		LocationManager lm = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
		Location best = null;

		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) best = l;
		}
		return new Task<Location>(best);
	}
}
