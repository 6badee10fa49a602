/*
 * Sets up the app's Titanium JavaScript runtime when the Android process starts. Before calling
 * the base onCreate it installs the app info, an asset crypt and the asset cache. It then builds a
 * V8 runtime, registers eleven native modules by their bootstrap classes and starts KrollRuntime
 * with it. After that it runs the static onAppCreate hook of five modules and records metadata for
 * each of the eleven. Any failure in these steps is logged and rethrown unchecked, so startup
 * stops at the first module that cannot load.
 */
package com.valvilin.links2home;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;

import org.appcelerator.kroll.KrollModule;
import org.appcelerator.kroll.KrollModuleInfo;
import org.appcelerator.kroll.KrollRuntime;
import org.appcelerator.kroll.runtime.v8.V8Runtime;
import org.appcelerator.kroll.util.KrollAssetCache;
import org.appcelerator.kroll.util.KrollAssetHelper;
import org.appcelerator.titanium.TiApplication;
import org.appcelerator.titanium.TiRootActivity;

/**
 * Subclass of TiApplication whose onCreate replaces the base startup with a fixed module list;
 * nothing here reads a configuration at run time.
 */
public final class Links2HomeApplication extends TiApplication {
	/**
	 * Log tag for the error lines written just before a startup failure is rethrown.
	 */
	private static final String TAG = "Links2HomeApplication";

	@Override
	public void onCreate() {
		// appInfo, the asset crypt and the asset cache are set before super.onCreate(), so all
		// three are in place while the base class runs its own setup.
		appInfo = new Links2HomeAppInfo(this);
		KrollAssetHelper.setAssetCrypt(new AssetCryptImpl());
		KrollAssetCache.init(this);

		super.onCreate();
		// postAppInfo runs only after super.onCreate() has returned, keeping the base setup ahead
		// of it.
		postAppInfo();
		// The runtime is not live yet; every external module has to be added to it before
		// KrollRuntime.init below.
		V8Runtime v8Runtime = new V8Runtime();

		// Each block loads a bootstrap class by name and registers it under a module id. A
		// Throwable such as ClassNotFoundException or a linkage error is logged and rethrown:
		// RuntimeExceptions pass through unchanged and others are wrapped, so a missing class
		// aborts onCreate. The raw (Class) cast is needed because Class.forName returns Class<?>.
		try {
			// The first argument is the module id, which matches the package of the bootstrap
			// class here and the id later given to addCustomModuleInfo.
			v8Runtime.addExternalModule("facebook", (Class) Class.forName("facebook.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "facebook.TiModuleBootstrap");
			throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
		}

		try {
			v8Runtime.addExternalModule("com.valvara.oauth2", (Class) Class.forName("com.valvara.oauth2.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "com.valvara.oauth2.TiModuleBootstrap");
			throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
		}

		try {
			v8Runtime.addExternalModule("com.valvara.branchio", (Class) Class.forName("com.valvara.branchio.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "com.valvara.branchio.TiModuleBootstrap");
			throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
		}

		try {
			v8Runtime.addExternalModule("ti.imagefactory", (Class) Class.forName("ti.imagefactory.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.imagefactory.TiModuleBootstrap");
			throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
		}

		try {
			v8Runtime.addExternalModule("ti.playservices", (Class) Class.forName("ti.playservices.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.playservices.TiModuleBootstrap");
			throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
		}

		try {
			v8Runtime.addExternalModule("firebase.core", (Class) Class.forName("firebase.core.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "firebase.core.TiModuleBootstrap");
			throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
		}

		try {
			v8Runtime.addExternalModule("firebase.analytics", (Class) Class.forName("firebase.analytics.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "firebase.analytics.TiModuleBootstrap");
			throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
		}

		try {
			v8Runtime.addExternalModule("firebase.cloudmessaging", (Class) Class.forName("firebase.cloudmessaging.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "firebase.cloudmessaging.TiModuleBootstrap");
			throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
		}

		try {
			v8Runtime.addExternalModule("ti.filepicker", (Class) Class.forName("ti.filepicker.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "ti.filepicker.TiModuleBootstrap");
			throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
		}

		try {
			v8Runtime.addExternalModule("com.jalnorex.farfaria", (Class) Class.forName("com.jalnorex.farfaria.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "com.jalnorex.farfaria.TiModuleBootstrap");
			throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
		}

		try {
			v8Runtime.addExternalModule("hyperloop", (Class) Class.forName("hyperloop.TiModuleBootstrap"));
		} catch (Throwable t) {
			Log.e(TAG, "Failed to add external module: " + "hyperloop.TiModuleBootstrap");
			throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
		}

		// Starts Kroll on the V8 runtime once all eleven external modules are registered.
		KrollRuntime.init(this, v8Runtime);
		// postOnCreate comes after KrollRuntime.init, so it runs against a started runtime.
		postOnCreate();

		// Records descriptive metadata for a module with KrollModule. The second argument repeats
		// the module id used at registration, and the strings are fixed text only.
		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"Facebook",
				"facebook",
				"e4f7ac61-1ee7-44c5-bc27-fa6876e2dce9",
				"11.0.2",
				"facebook",
				"Jordan Sample and Casey Doe (Appcelerator)",
				"Apache License Version 2.0",
				"Copyright (c) 2014 by Jordan Sample, Copyright (c) 2009-present by Axway Inc."
			)
		);

		// Looks up a public static onAppCreate(TiApplication) by reflection and calls it with a
		// null receiver. A missing class or method fails the same way a throwing hook does. Each
		// hook runs after KrollRuntime.init and before that module's metadata is recorded.
		try {
			Class moduleClass = Class.forName("com.valvara.oauth2.Oauth2Module");
			moduleClass.getMethod("onAppCreate", TiApplication.class)
				.invoke(null, this);
		} catch (Throwable e) {
			Log.e(TAG, "Error invoking: " + "com.valvara.oauth2.Oauth2Module" + "." + "onAppCreate" + "()");
			// A hook's own exception reaches this point wrapped in InvocationTargetException. For
			// example, an IllegalStateException thrown inside onAppCreate is unwrapped here and
			// rethrown unchanged, while a checked cause is wrapped in a new RuntimeException.
			if (e instanceof InvocationTargetException && e.getCause() != null) {
				e = e.getCause();
			}
			throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
		}

		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"oauth2",
				"com.valvara.oauth2",
				"41aa5692-ccfd-4813-babd-f1448803b769",
				"4.0.0",
				"oauth2",
				"Your Name",
				"Specify your license",
				"Copyright (c) 2014 by Your Company"
			)
		);

		// Same hook pattern for the branchio module; its error message names the class and method
		// so the log shows which hook failed.
		try {
			Class moduleClass = Class.forName("com.valvara.branchio.BranchioModule");
			moduleClass.getMethod("onAppCreate", TiApplication.class)
				.invoke(null, this);
		} catch (Throwable e) {
			Log.e(TAG, "Error invoking: " + "com.valvara.branchio.BranchioModule" + "." + "onAppCreate" + "()");
			if (e instanceof InvocationTargetException && e.getCause() != null) {
				e = e.getCause();
			}
			throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
		}

		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"branchio",
				"com.valvara.branchio",
				"95762b4e-3e09-4acb-b163-70ac44547cd1",
				"1.0.0",
				"branchio",
				"Your Name",
				"Specify your license",
				"Copyright (c) 2021 by Your Company"
			)
		);

		// The imagefactory, playservices, firebase.core and firebase.analytics modules have no
		// onAppCreate call here, only metadata.
		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"imagefactory",
				"ti.imagefactory",
				"0aab25d7-0486-40ab-94a3-ed4f9a293414",
				"5.0.0",
				"Image Factory",
				"Taylor Brook",
				"Apache License, Version 2.0",
				"Copyright (c) 2013-2017 by Appcelerator,  Inc."
			)
		);

		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"playservices",
				"ti.playservices",
				"32184149-411f-436b-92a8-c6ddb98a5fb6",
				"17.5.0",
				"Titanium Google Play Services module.",
				"",
				"Apache Public License v2",
				"Copyright (c) 2017-2020 by Axway Appcelerator"
			)
		);

		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"titanium-firebase-core",
				"firebase.core",
				"ab3474fc-9923-4cda-a651-0dfc2ba3ad4c",
				"6.1.1",
				"titanium-firebase-core",
				"Morgan Field",
				"Apache 2",
				"Copyright (c) 2017-present by Morgan Field"
			)
		);

		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"titanium-firebase-analytics",
				"firebase.analytics",
				"a1f48874-bd3a-4378-b623-79012aad1d20",
				"4.1.0",
				"titanium-firebase-analytics",
				"Morgan Field",
				"Apache 2",
				"Copyright (c) 2017-present by Morgan Field"
			)
		);

		// Hook for the cloud messaging module, called before its metadata is recorded, in the same
		// order as the other hooked modules.
		try {
			Class moduleClass = Class.forName("firebase.cloudmessaging.CloudMessagingModule");
			moduleClass.getMethod("onAppCreate", TiApplication.class)
				.invoke(null, this);
		} catch (Throwable e) {
			Log.e(TAG, "Error invoking: " + "firebase.cloudmessaging.CloudMessagingModule" + "." + "onAppCreate" + "()");
			if (e instanceof InvocationTargetException && e.getCause() != null) {
				e = e.getCause();
			}
			throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
		}

		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"titanium-firebase-cloud-messaging",
				"firebase.cloudmessaging",
				"61e63a26-50eb-4ec9-9199-aff987a96a67",
				"3.2.2",
				"titanium-firebase-cloud-messaging",
				"Drew Hollis",
				"Apache 2",
				"Copyright (c) 2018-present by Drew Hollis"
			)
		);

		// Hook for the filepicker module. The same unwrap-and-rethrow rule applies, so a fault
		// inside the hook surfaces as its own exception type.
		try {
			Class moduleClass = Class.forName("ti.filepicker.FilepickerModule");
			moduleClass.getMethod("onAppCreate", TiApplication.class)
				.invoke(null, this);
		} catch (Throwable e) {
			Log.e(TAG, "Error invoking: " + "ti.filepicker.FilepickerModule" + "." + "onAppCreate" + "()");
			if (e instanceof InvocationTargetException && e.getCause() != null) {
				e = e.getCause();
			}
			throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
		}

		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"filepicker",
				"ti.filepicker",
				"00e35cc2-015c-4d3d-b6cc-5ecb4c70b531",
				"3.0.0",
				"Filepicker",
				"Quillmark",
				"Specify your license",
				"Copyright (c) 2016 by"
			)
		);

		// Hook for the farfaria module, the last of the five reflective calls.
		try {
			Class moduleClass = Class.forName("com.jalnorex.farfaria.FarFariaModule");
			moduleClass.getMethod("onAppCreate", TiApplication.class)
				.invoke(null, this);
		} catch (Throwable e) {
			Log.e(TAG, "Error invoking: " + "com.jalnorex.farfaria.FarFariaModule" + "." + "onAppCreate" + "()");
			if (e instanceof InvocationTargetException && e.getCause() != null) {
				e = e.getCause();
			}
			throw (e instanceof RuntimeException) ? (RuntimeException) e : new RuntimeException(e);
		}

		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"FarFaria",
				"com.jalnorex.farfaria",
				"6e5e584f-cb3d-49cc-b29e-0eb3b53796ef",
				"2.0.0",
				"FarFaria",
				"robin",
				"Specify your license",
				"Copyright (c) 2021 by Your Company"
			)
		);

		// Metadata for hyperloop is recorded last; hyperloop was registered with the runtime but
		// has no onAppCreate call.
		KrollModule.addCustomModuleInfo(
			new KrollModuleInfo(
				"hyperloop-android",
				"hyperloop",
				"bdaca69f-b316-4ce6-9065-7a61e1dafa39",
				"6.0.2",
				"hyperloop-android",
				"Appcelerator",
				"Appcelerator Commercial License",
				"Copyright (c) 2017-2020 Axway, Inc."
			)
		);

	}

	/**
	 * The empty body means a call to verifyCustomModules here performs no check and returns at
	 * once.
	 */
	@Override
	public void verifyCustomModules(TiRootActivity rootActivity) {}
}
