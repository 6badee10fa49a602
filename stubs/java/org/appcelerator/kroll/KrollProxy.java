// Stand-in for the Titanium SDK's org.appcelerator.kroll.KrollProxy: the native side of a JavaScript
// object. It keeps the JavaScript's event listeners (addEventListener) and calls them on fireEvent,
// synchronously on the calling thread; there is no V8 runtime here.
package org.appcelerator.kroll;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

public class KrollProxy {
	private final HashMap<String, List<Consumer<Object>>> listeners = new HashMap<>();

	public void handleCreationDict(KrollDict dict) {
	}

	// Activity lifecycle callbacks; a proxy does nothing on them unless it overrides them.
	public void onStart(Activity activity) {
	}

	public void onResume(Activity activity) {
	}

	public void onPause(Activity activity) {
	}

	public void onStop(Activity activity) {
	}

	public void onDestroy(Activity activity) {
	}

	// What the app's JavaScript does with proxy.addEventListener(name, callback).
	public synchronized void addEventListener(String eventName, Consumer<Object> listener) {
		listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
	}

	public synchronized boolean hasListeners(String eventName) {
		List<Consumer<Object>> list = listeners.get(eventName);
		return list != null && !list.isEmpty();
	}

	public boolean fireEvent(String eventName, Object data) {
		List<Consumer<Object>> list;
		synchronized (this) {
			list = listeners.containsKey(eventName) ? new ArrayList<>(listeners.get(eventName)) : new ArrayList<>();
		}
		for (Consumer<Object> listener : list) {
			listener.accept(data);
		}
		return !list.isEmpty();
	}
}
