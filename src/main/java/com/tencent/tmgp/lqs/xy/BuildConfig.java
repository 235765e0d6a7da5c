package com.tencent.tmgp.lqs.xy;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
