/*
 * Checks what Links2HomeApplication.onCreate leaves behind under Robolectric. Each external module
 * must be registered with the V8 runtime under its bootstrap class, module info must be recorded
 * in the same order, and the app-create hooks must have run, which is seen through the log
 * messages they write.
 */
package com.valvilin.links2home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class Links2HomeApplicationTest {
	/**
	 * The order matters, because both the runtime's map keys and the info list are compared to
	 * this list as ordered lists.
	 */
	private static final List<String> MODULES = Arrays.asList("facebook", "com.valvara.oauth2",
			"com.valvara.branchio", "ti.imagefactory", "ti.playservices", "firebase.core", "firebase.analytics",
			"firebase.cloudmessaging", "ti.filepicker", "com.jalnorex.farfaria", "hyperloop");

	@Test
	public void onCreateAddsModulesRunsHooksAndRecordsInfo() {
		assertTrue(RuntimeEnvironment.getApplication() instanceof Links2HomeApplication);

		V8Runtime runtime = (V8Runtime) KrollRuntime.getInstance();
		assertEquals(MODULES, new ArrayList<>(runtime.getExternalModules().keySet()));
		for (String id : MODULES) {
			// Each module's bootstrap class is named after its id plus ".TiModuleBootstrap".
			assertEquals(id + ".TiModuleBootstrap", runtime.getExternalModules().get(id).getName());
		}

		List<String> infoIds = new ArrayList<>();
		for (KrollModuleInfo info : KrollModule.getCustomModuleInfoList()) {
			infoIds.add(info.getId());
		}
		assertEquals(MODULES, infoIds);

		assertLogged("TiAndroidNative", "--onAppCreate--");
		assertLogged("BranchioModule", "Done initializing Branch.io");
		assertLogged("CloudMessagingModule", "onAppCreate");
		assertLogged("FilepickerModule", "inside onAppCreate");
		assertLogged("FarFariaModule", "inside onAppCreate");
	}

	/**
	 * Passes if any log entry under the tag equals msg exactly; on failure the message names the
	 * tag and the expected text.
	 */
	private static void assertLogged(String tag, String msg) {
		boolean found = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			found |= msg.equals(item.msg);
		}
		assertTrue(tag + ": " + msg, found);
	}
}
