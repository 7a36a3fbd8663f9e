package com.altemex.multiwindowmanager;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The stand-in rooted device for the tests: this machine's /system stands for the device's system
 * partition, with the stand-in su at /system/xbin/su, and the su calls are read from its log.
 */
final class Device {

	static PausedExecutorService tasks;

	/** Lays a rooted device, a phone when phone is set, with no CSC file; mwm starts afresh. */
	static void lay(boolean phone) throws IOException {
		clear();
		new File("/system/xbin").mkdirs();
		Files.copy(new File("stubs/bin/su").toPath(), new File("/system/xbin/su").toPath(), StandardCopyOption.REPLACE_EXISTING);
		if (phone) {
			write("/system/app/FlashBarService.apk", "stock service");
		}
		new File(System.getenv("SU_LOG")).delete();
		mwm.XMLFile_Details_Native.clear();
		mwm.backupdir = Environment.getExternalStorageDirectory() + "/MultiWindowManager/Backup";
		tasks = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(tasks);
	}

	/** Removes what the tests lay under /system, and /system itself once empty. */
	static void clear() {
		for (String dir : new String[] {"csc", "app", "xbin", "bin", "framework"}) {
			delete(new File("/system", dir));
		}
		new File("/system").delete();
		new File(System.getenv("SU_LOG") + ".denied").delete();
	}

	/** The user refuses root from now on: su runs nothing and exits with 1. */
	static void denyRoot() throws IOException {
		write(System.getenv("SU_LOG") + ".denied", "");
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}

	static void write(String path, String text) throws IOException {
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	static String read(String path) throws IOException {
		File file = new File(path);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
	}

	/** What the app asked of su so far. */
	static String suLog() throws IOException {
		return read(System.getenv("SU_LOG"));
	}

	/** Waits up to five seconds for su to log text: a process that is not waited for logs late. */
	static boolean suLogged(String text) throws Exception {
		for (int i = 0; i < 50 && !suLog().contains(text); i++) {
			Thread.sleep(100);
		}
		return suLog().contains(text);
	}

	/** Runs the queued AsyncTasks, then what they post to the main thread. */
	static void runTasks() {
		tasks.runAll();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Starts Main as the launcher does and lets its loading finish. */
	static ActivityController<Main> startMain() {
		ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		runTasks();
		return controller;
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	static String setting(String name) {
		return Settings.System.getString(RuntimeEnvironment.getApplication().getContentResolver(), name);
	}

	/** The dialog shown last. */
	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Presses a button of the dialog shown last. */
	static void press(int button) {
		dialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Installs an app with a launcher activity, and a multi window launcher one when native. */
	static ApplicationInfo installApp(String pkg, String label, boolean nativeWindow) throws Exception {
		ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		info.applicationInfo.icon = android.R.drawable.star_big_on;
		packages.installPackage(info);
		ComponentName start = new ComponentName(pkg, pkg + ".Start");
		packages.addActivityIfNotPresent(start).nonLocalizedLabel = label;
		IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
		filter.addCategory(Intent.CATEGORY_LAUNCHER);
		if (nativeWindow) {
			filter.addCategory("android.intent.category.MULTIWINDOW_LAUNCHER");
		}
		packages.addIntentFilterForActivity(start, filter);
		return info.applicationInfo;
	}

	/** The purchase: the pro package installed beside the app. */
	static void installPro() {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.altemex.multiwindowmanagerpro";
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = info.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}
}
