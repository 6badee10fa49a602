package com.valvilin.links2home;

import org.appcelerator.titanium.ITiAppInfo;
import org.appcelerator.titanium.TiApplication;

/**
 * The app's info, as Titanium's build generates it from the app's tiapp.xml.
 */
public final class Links2HomeAppInfo implements ITiAppInfo {
	public Links2HomeAppInfo(TiApplication app) {
	}

	public String getId() {
		return "com.valvilin.links2home";
	}

	public String getName() {
		return "Links2Home";
	}

	public String getVersion() {
		return "1.0";
	}
}
