package com.belnero.prod.menuterraneus;

public final class BuildConfig {
	public final static boolean DEBUG = true;
}
