// Stand-in for the Google Play services LocationServices: the real client needs the Google Play
// services app of a device. The fused provider hands on to the GPS provider of Android's
// LocationManager, with the request's interval and smallest displacement.
package com.google.android.gms.location;

import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

public class LocationServices {

	public static final Object API = new Object();
	public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

	public static class FusedLocationProviderApi {

		public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
			client.locationListeners.add(listener);
			client.locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.interval,
					request.smallestDisplacement, listener, Looper.getMainLooper());
		}

		public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
			client.locationListeners.remove(listener);
			client.locationManager.removeUpdates(listener);
		}
	}
}
