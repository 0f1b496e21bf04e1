// Stand-in for the Google Play services LocationListener: the real client needs the Google Play
// services app of a device. It is an Android LocationListener too, so that LocationManager can call it.
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener extends android.location.LocationListener {
	void onLocationChanged(Location location);
}
