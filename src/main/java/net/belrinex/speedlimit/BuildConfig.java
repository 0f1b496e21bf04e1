package net.belrinex.speedlimit;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
