package com.altemex.multiwindowmanager;

import android.app.Activity;
import android.os.Bundle;
import android.preference.PreferenceManager;

/**
 * Hosts the settings fragment. Main starts it for result and restarts itself when the theme or
 * the portrait layout changed here.
 */
public class settingsactivity extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("darktheme", false)) {
			setTheme(android.R.style.Theme_Holo);
		}
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new settings()).commit();
	}
}
