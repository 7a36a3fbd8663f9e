/*
 * Checks the PACKAGE_ADDED receiver and the ProcessInstall screen it starts, on a device whose CSC
 * file enables Notes, with Atlas installed but disabled and the ispro preference set. added hands
 * the broadcast straight to the manifest's receiver and returns the activity that receiver
 * started, or null. process starts ProcessInstall for one package. The detectinstalllist
 * preference picks the behaviour: "1" does nothing, "3" enables at once, and leaving it unset
 * shows a dialog whose choices can add a shortcut and a reboot.
 */
package com.altemex.multiwindowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.widget.EditText;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15 and 16: a new install is detected, then enabled at once or after asking (pro). */
@RunWith(RobolectricTestRunner.class)
public class InstallTest {

	static final String CSC = "/system/csc/others.xml";

	@Before
	public void layDevice() throws Exception {
		Device.lay(false);
		Device.write(CSC, "<FeatureSet><CscFeature_MultiWindow_AddOnApp>com.example.notes,</CscFeature_MultiWindow_AddOnApp></FeatureSet>");
		Device.installApp("com.example.notes", "Notes", false);
		Device.installApp("com.example.atlas", "Atlas", false);
		// Set as a preference because Main, which sets it from the pro package, never runs in
		// these tests.
		Device.prefs().edit().putBoolean("ispro", true).commit();
	}

	@After
	public void clearDevice() {
		Device.clear();
	}

	/**
	 * Delivers PACKAGE_ADDED to the receivers that the manifest registers, as the system does:
	 * Robolectric's own delivery leaves out the manifest's data scheme, so it would not match.
	 */
	static Intent added(String pkg) {
		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg));
		List<BroadcastReceiver> receivers = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(added);
		// Exactly one receiver must match; zero means the manifest filter missed the package:
		// data.
		assertEquals(1, receivers.size());
		receivers.get(0).onReceive(RuntimeEnvironment.getApplication(), added);
		// Null when the receiver started nothing.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	static Activity process(String pkg) {
		// setup runs the whole start, so the enabling or the dialog has already happened when this
		// returns.
		return Robolectric.buildActivity(ProcessInstall.class, new Intent().putExtra("package", pkg)).setup().get();
	}

	@Test
	public void detectInstallStartsProcessInstallForTheNewPackage() {
		Intent started = added("com.example.atlas");
		assertEquals(ProcessInstall.class.getName(), started.getComponent().getClassName());
		assertEquals("com.example.atlas", started.getStringExtra("package"));
	}

	@Test
	public void detectInstallDoesNothingWhenOffOrWithoutPro() {
		Device.prefs().edit().putString("detectinstalllist", "1").commit();
		assertNull(added("com.example.atlas"));
		// Mode three without pro must also do nothing, so pro is checked as well as the mode.
		Device.prefs().edit().putString("detectinstalllist", "3").putBoolean("ispro", false).commit();
		assertNull(added("com.example.atlas"));
	}

	@Test
	public void modeThreeEnablesTheAppAndSavesAtOnce() throws Exception {
		Device.prefs().edit().putString("detectinstalllist", "3").commit();
		Activity screen = process("com.example.atlas");

		// The CSC file lists packages separated by commas, and the mwm_array setting lists them
		// separated by bars.
		assertTrue(Device.read(CSC).contains("com.example.atlas,"));
		assertTrue(Device.setting("mwm_array").contains("com.example.atlas|"));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Multi window has been enabled for Atlas."));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void modeTwoAsksAndOkEnables() throws Exception {
		// No mode is set, so the default asks; the dialog title is install_dialog_title, a space,
		// then the app's label.
		Activity screen = process("com.example.atlas");
		assertEquals(screen.getString(R.string.install_dialog_title) + " Atlas", shadowOf(Device.dialog()).getTitle().toString());
		Device.press(DialogInterface.BUTTON_POSITIVE);

		assertTrue(Device.read(CSC).contains("com.example.atlas,"));
		assertTrue(screen.isFinishing());
		// A plain OK must not reboot.
		assertFalse(Device.suLog().contains("reboot"));
	}

	@Test
	public void enableWithShortcutAndRebootMakesTheShortcutThenReboots() throws Exception {
		process("com.example.atlas");
		// Rows one and two tick the shortcut and the reboot; OK then asks for a shortcut label,
		// prefilled with the app's own label.
		shadowOf(Device.dialog()).clickOnItem(1);
		shadowOf(Device.dialog()).clickOnItem(2);
		Device.press(DialogInterface.BUTTON_POSITIVE);
		EditText label = (EditText) Device.dialog().findViewById(R.id.editText2);
		assertEquals("Atlas", label.getText().toString());
		label.setText("World Map");
		Device.press(DialogInterface.BUTTON_POSITIVE);

		assertTrue(Device.read(CSC).contains("com.example.atlas,"));
		assertEquals(ShortcutTest.INSTALL, ShortcutTest.lastBroadcast().getAction());
		assertEquals("World Map", ShortcutTest.lastBroadcast().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		assertEquals("com.example.atlas", ShortcutTest.shortcutIntent().getStringExtra("intent"));
		// suLogged polls, because the reboot's process logs late.
		assertTrue(Device.suLogged("kill -9 4242"));
	}

	@Test
	public void enableWithRebootAloneReboots() throws Exception {
		process("com.example.atlas");
		shadowOf(Device.dialog()).clickOnItem(2);
		Device.press(DialogInterface.BUTTON_POSITIVE);
		// Reboot alone sends no shortcut broadcast.
		assertNull(ShortcutTest.lastBroadcast());
		assertTrue(Device.suLogged("kill -9 4242"));
	}

	@Test
	public void cancelSavesTheListsAsTheyWere() throws Exception {
		// The newline and the trailing spaces mark the file, so the expected text below proves
		// Cancel rewrote it: the spaces before the closing tag are gone and the newline stays.
		Device.write(CSC, "<FeatureSet>\n<CscFeature_MultiWindow_AddOnApp>com.example.notes,</CscFeature_MultiWindow_AddOnApp>  </FeatureSet>");
		Activity screen = process("com.example.atlas");
		Device.press(DialogInterface.BUTTON_NEGATIVE);

		assertEquals("<FeatureSet>\n<CscFeature_MultiWindow_AddOnApp>com.example.notes,</CscFeature_MultiWindow_AddOnApp></FeatureSet>", Device.read(CSC));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void systemAppsAndAppsEnabledAlreadyAreLeftAlone() throws Exception {
		Device.prefs().edit().putString("detectinstalllist", "3").commit();
		// The system flag marks Clock as a system app, which must not be enabled even in mode
		// three.
		Device.installApp("com.example.clock", "Clock", false).flags |= ApplicationInfo.FLAG_SYSTEM;
		Activity screen = process("com.example.clock");
		assertFalse(Device.read(CSC).contains("com.example.clock"));
		assertTrue(screen.isFinishing());

		screen = process("com.example.notes");
		// Notes stays listed only once, and no toast is shown.
		assertTrue(Device.read(CSC).contains("<CscFeature_MultiWindow_AddOnApp>com.example.notes,</"));
		assertNull(ShadowToast.getLatestToast());
		assertTrue(screen.isFinishing());
	}
}
