// Stand-in for the Titanium SDK's org.appcelerator.titanium.ITiAppInfo: the app's info from tiapp.xml,
// which Titanium's build generates as <App>AppInfo.
package org.appcelerator.titanium;

public interface ITiAppInfo {
	String getId();

	String getName();

	String getVersion();
}
