/*
 * Restarts system parts through root shell commands. RestartService kills a multi-window service
 * process with busybox, or shows a dialog when busybox is not found. DoReboot either kills
 * system_server or reboots the device, depending on two preferences. An exception in either method
 * ends in a plain su reboot.
 */
package com.altemex.multiwindowmanager;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;

public class reboot {
    /**
     * Set from the context passed to DoReboot on each call.
     */
    static SharedPreferences preferences;

	static void RestartService(Context ctx) {
		try {
			// see if busybox exists first
			if (new File("/system/xbin/busybox").exists() || new File("/system/bin/busybox").exists()) {
				Runtime.getRuntime().exec(new String[]{"su", "-c", "busybox killall com.sec.android.app.FlashBarService"});
			}
			else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(ctx);
				dialog.setTitle("BusyBox Required");
				dialog.setMessage("This action requires BusyBox to be installed on your device.\n\nGo to the Google Play store and search for \"BusyBox\".");
				dialog.setPositiveButton(R.string.ok_button, null);
				dialog.show();
			}
		} catch (Exception e) {
			try {
				Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot"});
			}
			catch (Exception f) {
			}
		}
	}

	/**
	 * Without "ispro" this is always a full reboot; with it, "fastreboot" (default true) chooses
	 * killing system_server instead. That uses killall when busybox exists, otherwise it asks ps
	 * in a su shell for system_server's PID and sends kill -9.
	 */
	static void DoReboot(Context ctx) {
		try {
		    preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
			if (preferences.getBoolean("ispro", false)) {
				if (preferences.getBoolean("fastreboot", true)) {
					if (new File("/system/xbin/busybox").exists() || new File("/system/bin/busybox").exists()) {
						Runtime.getRuntime().exec(new String[]{"su", "-c", "busybox killall system_server"});
					}
					else {
						Process p = Runtime.getRuntime().exec("su");
						DataOutputStream stdin = new DataOutputStream(p.getOutputStream());

						stdin.writeBytes("ps system_server\n");
						stdin.flush();
				
						InputStream stdout = p.getInputStream();
						byte[] buffer = new byte[1024];
						int read;
						String out = new String();
						while(true){
							read = stdout.read(buffer);
							// -1: the shell closed its output, and no more will come.
							if(read < 0){
								break;
							}
							out += new String(buffer, 0, read);
							// Reading stops once the line after ps's header has come whole, in
							// however many chunks the shell sends it.
							if(out.indexOf("\n") < out.lastIndexOf("\n")){
							break;
						}
					}

					// Takes the second line of the ps output, the text after its first "system",
					// and the first space-separated field of that; "system  512  100 ..." gives
					// 512. A short output throws and falls through to the reboot below.
					String[] sp = out.split("\n");
					sp = sp[1].split("system");
					sp = sp[1].trim().split(" ");
				
					stdin.writeBytes("kill -9 " + sp[0] + "\n");
					stdin.flush();
				}
			}
			else
				Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot"});			
			}
			else {
				Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot"});
			}
		} catch (Exception e) {
			try {
				Runtime.getRuntime().exec(new String[]{"su", "-c", "reboot"});
			}
			catch (Exception f) {
			}
		}
	}

}
