/*
 * Three location request presets, one per GPS accuracy setting. Each has an update interval, a
 * fastest interval, a minimum move and a request priority. Intervals and displacement both grow
 * from High to Low.
 */
package net.belrinex.speedlimit.util;

import com.google.android.gms.location.LocationRequest;

/**
 * Location request presets for the GPS accuracy setting: High updates fastest and finest, Low
 * slowest. Intervals are in milliseconds.
 */
public class SpeedLimitSetting {

	public static class GPSAccuracy {

		public static class GPSAccuracy_High {
			public static final long UPDATE_INTERVAL = 1000;
			/**
			 * In every preset the fastest interval is at most half the update interval: 500 of
			 * 1000, 1000 of 3000, 5000 of 10000.
			 */
			public static final long FASTEST_INTERVAL = 500;
			/**
			 * A move shorter than this many metres brings no update. The tests expect 1 for High
			 * and 20 for Low.
			 */
			public static final float SMALLEST_DISPLACEMENT_IN_METERS = 1;
			public static final int LOCATION_REQUEST_PRIORITY = LocationRequest.PRIORITY_HIGH_ACCURACY;
		}

		public static class GPSAccuracy_Normal {
			public static final long UPDATE_INTERVAL = 3000;
			public static final long FASTEST_INTERVAL = 1000;
			public static final float SMALLEST_DISPLACEMENT_IN_METERS = 5;
			public static final int LOCATION_REQUEST_PRIORITY = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
		}

		public static class GPSAccuracy_Low {
			public static final long UPDATE_INTERVAL = 10000;
			public static final long FASTEST_INTERVAL = 5000;
			public static final float SMALLEST_DISPLACEMENT_IN_METERS = 20;
			public static final int LOCATION_REQUEST_PRIORITY = LocationRequest.PRIORITY_LOW_POWER;
		}
	}
}
