// Stand-in for the Titanium SDK's org.appcelerator.kroll.common.TiConfig: build-wide debug switch.
package org.appcelerator.kroll.common;

public class TiConfig {
	public static boolean LOGD = false;
}
