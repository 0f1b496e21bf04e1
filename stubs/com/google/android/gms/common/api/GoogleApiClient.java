// Stand-in for the Google Play services GoogleApiClient: the real client needs the Google Play
// services app of a device. It connects at once and hands location work to Android's LocationManager.
package com.google.android.gms.common.api;

import android.content.Context;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.location.LocationListener;

import java.util.ArrayList;

public class GoogleApiClient {

	public final LocationManager locationManager;
	public final ArrayList<LocationListener> locationListeners = new ArrayList<LocationListener>();
	private final ArrayList<ConnectionCallbacks> connectionCallbacks;

	private GoogleApiClient(Context context, ArrayList<ConnectionCallbacks> connectionCallbacks) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		this.connectionCallbacks = connectionCallbacks;
	}

	public void connect() {
		for (ConnectionCallbacks callbacks : connectionCallbacks) {
			callbacks.onConnected(null);
		}
	}

	// Stops every location update that was requested through this client.
	public void disconnect() {
		for (LocationListener listener : locationListeners) {
			locationManager.removeUpdates(listener);
		}
		locationListeners.clear();
	}

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final Context context;
		private final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<ConnectionCallbacks>();

		public Builder(Context context) {
			this.context = context;
		}

		public Builder addApi(Object api) {
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
			connectionCallbacks.add(callbacks);
			return this;
		}

		// Connecting never fails here, so the listener is not kept.
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
			return this;
		}

		public GoogleApiClient build() {
			return new GoogleApiClient(context, connectionCallbacks);
		}
	}
}
