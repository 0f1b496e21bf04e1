// Stand-in for the Google Play services ConnectionResult: the real client needs the Google Play
// services app of a device. Only the type that GPSLocationService names.
package com.google.android.gms.common;

public class ConnectionResult {
}
