package com.valsavex.chirpybird;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
