// Stand-in for the Titanium SDK's org.appcelerator.titanium.proxy.IntentProxy: an Android intent as a
// JavaScript object (only named as a parameter type here).
package org.appcelerator.titanium.proxy;

import org.appcelerator.kroll.KrollProxy;

public class IntentProxy extends KrollProxy {
}
