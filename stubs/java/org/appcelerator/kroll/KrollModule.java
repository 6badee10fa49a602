// Stand-in for the Titanium SDK's org.appcelerator.kroll.KrollModule: a proxy that is a native
// module, plus the registry of the custom modules' metadata the application records at start-up.
package org.appcelerator.kroll;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class KrollModule extends KrollProxy {
	private static final LinkedHashMap<String, KrollModuleInfo> customModuleInfo = new LinkedHashMap<>();

	public static synchronized void addCustomModuleInfo(KrollModuleInfo info) {
		customModuleInfo.put(info.getId(), info);
	}

	public static synchronized List<KrollModuleInfo> getCustomModuleInfoList() {
		return new ArrayList<>(customModuleInfo.values());
	}
}
