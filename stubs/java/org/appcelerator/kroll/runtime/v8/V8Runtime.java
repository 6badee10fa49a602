// Stand-in for the Titanium SDK's org.appcelerator.kroll.runtime.v8.V8Runtime: it records the native
// modules' bootstrap classes it is given, in order; it loads no native library and runs no V8.
package org.appcelerator.kroll.runtime.v8;

import java.util.LinkedHashMap;

import org.appcelerator.kroll.KrollExternalModule;
import org.appcelerator.kroll.KrollRuntime;

public final class V8Runtime extends KrollRuntime {
	private final LinkedHashMap<String, Class<? extends KrollExternalModule>> externalModules = new LinkedHashMap<>();

	public void addExternalModule(String libName, Class<? extends KrollExternalModule> moduleClass) {
		externalModules.put(libName, moduleClass);
	}

	public LinkedHashMap<String, Class<? extends KrollExternalModule>> getExternalModules() {
		return externalModules;
	}
}
