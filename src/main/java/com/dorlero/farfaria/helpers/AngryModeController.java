/*
 * Defines a controller that can be registered as a sensor, click, checked-change and subscription
 * listener, and sets up its tab list and checkbox settings when the class loads. The static
 * initializer runs once per class load. It builds eleven tab descriptors, each pairing a visible
 * title with the layout resource for that tab. It then fills a shared map from checkbox view ids
 * to a short string and a boolean.
 */
package com.dorlero.farfaria.helpers;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.util.Pair;
import android.util.SparseArray;
import android.view.View;
import android.widget.CompoundButton;

import com.dorlero.farfaria.R;
import com.dorlero.farfaria.core.SubscriptionManager.SubscriptionListener;
import com.dorlero.farfaria.core.SubscriptionManager.SubscriptionType;

public class AngryModeController implements SensorEventListener, View.OnClickListener, SubscriptionListener, CompoundButton.OnCheckedChangeListener
{
	static class TabInfo
	{
		public TabInfo(String tabTitle, int tabLayout)
		{

		}
	}

	/**
	 * Shared by every instance and keyed by checkbox view id. SparseArray keeps the int ids
	 * unboxed, and get returns null for an id that was never put here.
	 */
	static SparseArray<Pair<String, Boolean>> checkboxSettings;

	static
	{
		new TabInfo("Authentication", R.layout.angry_mode_tab_authentication);
		new TabInfo("Subscription", R.layout.angry_mode_tab_subscription);
		new TabInfo("Session", R.layout.angry_mode_tab_session);
		new TabInfo("Push notifications", R.layout.angry_mode_tab_push_notifications);
		new TabInfo("Email collection", R.layout.angry_mode_tab_email_collection);
		new TabInfo("Publishing", R.layout.angry_mode_tab_publishing);
		new TabInfo("Memory", R.layout.angry_mode_tab_memory);
		new TabInfo("Caches", R.layout.angry_mode_tab_caches);
		new TabInfo("Live Data", R.layout.angry_mode_tab_live_data);
		new TabInfo("Support", R.layout.angry_mode_tab_support);
		new TabInfo("Angry Mode Activation", R.layout.angry_mode_tab_activation);

		checkboxSettings = new SparseArray<>();
		// Of the four entries, only the proximity checkbox is paired with false; the orientation,
		// shake and touch-menu checkboxes are paired with true.
		checkboxSettings.put(R.id.checkbox_orientation, new Pair<>("Xn", true));
		checkboxSettings.put(R.id.checkbox_shake, new Pair<>("lO", true));
		checkboxSettings.put(R.id.checkbox_proximity, new Pair<>("PP", false));
		checkboxSettings.put(R.id.checkbox_touch_menu, new Pair<>("aD", true));
	}

	public void showTab()
	{
		throw null;
	}

	public void hideTab()
	{
		throw null;
	}

	@Override
	public void onSensorChanged(SensorEvent event)
	{

	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy)
	{

	}

	@Override
	public void onClick(View v)
	{

	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{

	}

	@Override
	public void onSubscriptionChanged(SubscriptionType newType)
	{

	}
}
