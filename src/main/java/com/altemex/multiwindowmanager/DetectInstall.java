/*
 * Reacts to a broadcast whose data names a package: when the "detectinstalllist" preference is
 * above 1 and "ispro" is true, it starts ProcessInstall for that package, and otherwise it does
 * nothing.
 */
package com.altemex.multiwindowmanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.Toast;

public class DetectInstall extends BroadcastReceiver {
	SharedPreferences preferences;

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			preferences = PreferenceManager.getDefaultSharedPreferences(context);
			if (Integer.parseInt(preferences.getString("detectinstalllist",
					"2")) > 1
					&& preferences.getBoolean("ispro", false) == true) {
				// Data such as "package:com.example.app" splits on the colon, and index 1 is the
				// bare package name.
				String pkg = intent.getData().toString().split(":")[1];
				Intent intent2 = new Intent(context, ProcessInstall.class);
				intent2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent2.putExtra("package", pkg);
				context.startActivity(intent2);
			}
		} catch (Exception ex) {
			// Failures such as missing data or a non-numeric preference are shown as a toast.
			Toast.makeText(context, "" + ex, Toast.LENGTH_LONG).show();
		}
	}
}
