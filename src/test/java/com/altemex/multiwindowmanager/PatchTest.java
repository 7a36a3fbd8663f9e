/*
 * Drives three paths through a prepared phone: the patch offer that Main shows, the undopatch
 * preference on the settings screen, and the reboot helper. Each test checks the files,
 * preferences, toasts, dialog titles and su commands that the path leaves behind. Before each
 * test, layPhone writes a CSC others.xml with an empty add-on list and calls Device.installPro();
 * after each test, Device.clear() runs. Every title check reads whatever Device.dialog() returns,
 * so the assertions follow the dialog sequence one step at a time. Backups are the original path
 * with .bak appended, and the patched state is kept as mwm_patch_version.
 */
package com.altemex.multiwindowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

/** Job 6, the patch; undopatch of job 10; and reboot's ways of restarting. */
@RunWith(RobolectricTestRunner.class)
public class PatchTest {

	/**
	 * The service file that the patch overwrites; tests compare its content, and that of APK +
	 * ".bak", with the strings they wrote or expect.
	 */
	static final String APK = "/system/app/FlashBarService.apk";

	@Before
	public void layPhone() throws Exception {
		Device.lay(true);
		Device.write("/system/csc/others.xml", "<FeatureSet><CscFeature_MultiWindow_AddOnApp></CscFeature_MultiWindow_AddOnApp></FeatureSet>");
		Device.installPro();
	}

	@After
	public void clearDevice() {
		Device.clear();
	}

	/**
	 * Gives the title of the current dialog as plain text, so it can be compared with string
	 * literals.
	 */
	static String title() {
		return shadowOf(Device.dialog()).getTitle().toString();
	}

	/** From the patch offer: OK, the device, Next, the firmware, Apply Patch; then the patch runs. */
	static void patch(int device, int firmware) {
		// The presses must come in this order: accept, then pick a device, then Next, then pick a
		// firmware, then Apply. The device and firmware arguments are list positions, not ids.
		// runTasks comes last because callers check the files right after.
		assertEquals("Patch Needed", title());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(Device.dialog()).clickOnItem(device);
		Device.press(DialogInterface.BUTTON_POSITIVE);
		shadowOf(Device.dialog()).clickOnItem(firmware);
		Device.press(DialogInterface.BUTTON_POSITIVE);
		Device.runTasks();
	}

	@Test
	public void applyPatchInstallsTheFirmwaresServiceKeepingTheOriginal() throws Exception {
		Device.startMain();
		patch(1, 0);

		// Device 1, firmware 0 must install a file marked GT-N7100, move the stock content to .bak
		// and set the version preference to 2.
		assertTrue(Device.read(APK).contains("firmware GT-N7100"));
		assertEquals("stock service", Device.read(APK + ".bak"));
		assertEquals(2, Device.prefs().getInt("mwm_patch_version", 0));
		assertEquals("Patch Applied", title());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Device.suLogged("su -c reboot"));
	}

	@Test
	public void nextOrApplyWithNothingChosenAsksAgain() throws Exception {
		Device.startMain();
		// The second positive press is Next with no device chosen; the device list must come back
		// instead of moving on.
		Device.press(DialogInterface.BUTTON_POSITIVE);
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Choose Your Device...", title());
		shadowOf(Device.dialog()).clickOnItem(1);
		Device.press(DialogInterface.BUTTON_POSITIVE);
		// The same rule holds for Apply Patch with no firmware chosen.
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Choose Your Firmware...", title());
		shadowOf(Device.dialog()).clickOnItem(0);
		Device.press(DialogInterface.BUTTON_POSITIVE);
		Device.runTasks();
		assertTrue(Device.read(APK).contains("firmware GT-N7100"));
	}

	@Test
	public void refusedRootLeavesTheServiceAndSaysThePatchFailed() throws Exception {
		Main main = Device.startMain().get();
		// Root is refused only after Main has started and shown the offer.
		Device.denyRoot();
		patch(1, 0);

		// With root refused nothing changes: the stock file stays, the version stays 0, a toast
		// reports the failure and Main finishes.
		assertEquals("stock service", Device.read(APK));
		assertEquals(0, Device.prefs().getInt("mwm_patch_version", 0));
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The patch could not be applied"));
		assertTrue(main.isFinishing());
	}

	@Test
	public void sphL900TakesTheN7100FileAndAnEarlierBackupStays() throws Exception {
		// A backup that exists before patching must survive the patch. Position 6 of device 1's
		// list is expected to reuse the GT-N7100 file.
		Device.write(APK + ".bak", "original service");
		Device.startMain();
		patch(1, 6);

		assertTrue(Device.read(APK).contains("firmware GT-N7100"));
		assertEquals("original service", Device.read(APK + ".bak"));
	}

	@Test
	public void everyOfferedFirmwareThatIsPatchedHasItsFile() throws Exception {
		// The activity is built but not created, so the device arrays and nopatch hold only the
		// values set when Main is constructed.
		Main main = Robolectric.buildActivity(Main.class).get();
		for (String[] device : new String[][] {main.note, main.note2, main.note8, main.s3}) {
			for (String firmware : device) {
				// Firmwares in nopatch install nothing, and SPH-L900 takes the GT-N7100 file, so
				// both are skipped. For every other firmware, open throws if its .apk asset is
				// missing, which fails the test.
				if (!main.nopatch.contains(firmware) && !firmware.equals("SPH-L900")) {
					main.getAssets().open(firmware + ".apk").close();
				}
			}
		}
	}

	@Test
	public void firmwaresThatNeedNoPatchAreOnlyMarked() throws Exception {
		Device.startMain();
		patch(2, 0);

		// The stock file is left alone, yet the version preference is still set to 2.
		assertEquals("No Patch Needed", title());
		assertEquals("stock service", Device.read(APK));
		assertEquals(2, Device.prefs().getInt("mwm_patch_version", 0));
	}

	@Test
	public void neverStopsTheOffer() {
		Device.startMain();
		Device.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Device.prefs().getBoolean("neverpatch", false));

		// With the first offer dismissed, a dialog that is showing after the second start could
		// only be a new one.
		Device.dialog().dismiss();
		Device.startMain();
		assertFalse(Device.dialog().isShowing());
	}

	@Test
	public void android411IsRefusedAnd42GetsNoOffer() {
		// Release 4.1.1 gets the refusal dialog, and its OK finishes Main; release 4.2.2 then gets
		// no dialog at all.
		ShadowBuild.setVersionRelease("4.1.1");
		Main main = Device.startMain().get();
		assertEquals("Incompatible Android Version", title());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());

		ShadowBuild.setVersionRelease("4.2.2");
		Device.dialog().dismiss();
		Device.startMain();
		assertFalse(Device.dialog().isShowing());
	}

	@Test
	public void removePatchPutsEveryBackupBackAndOffersReboot() throws Exception {
		Device.write(APK + ".bak", "original service");
		Device.write("/system/app/FlashBarService.odex.bak", "original odex");
		Device.write("/system/framework/services.jar.bak", "original services");
		Device.write("/system/framework/services.odex.bak", "original services odex");
		Device.prefs().edit().putInt("mwm_patch_version", 2).commit();
		// undopatch is listed only when a backup exists, so the backups are written before the
		// screen opens.
		settingsactivity screen = SettingsTest.open();
		SettingsTest.click(screen, "undopatch");
		assertEquals(screen.getString(R.string.restore_system_title), title());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		Device.runTasks();

		assertEquals("original service", Device.read(APK));
		// The service backup must be gone afterwards, not copied.
		assertFalse(new File(APK + ".bak").exists());
		assertEquals("original odex", Device.read("/system/app/FlashBarService.odex"));
		assertEquals("original services", Device.read("/system/framework/services.jar"));
		assertEquals("original services odex", Device.read("/system/framework/services.odex"));
		assertEquals(0, Device.prefs().getInt("mwm_patch_version", 2));
		assertNull(SettingsTest.find(screen, "undopatch"));
		assertEquals(screen.getString(R.string.restore_complete), title());
		// ispro is cleared before the final OK; the reboot tests below show that without pro the
		// command is the full su -c reboot.
		Device.prefs().edit().putBoolean("ispro", false).commit();
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Device.suLogged("su -c reboot"));
	}

	@Test
	public void removePatchWithRootRefusedKeepsTheBackupsAndSaysSo() throws Exception {
		Device.write(APK + ".bak", "original service");
		Device.prefs().edit().putInt("mwm_patch_version", 2).commit();
		settingsactivity screen = SettingsTest.open();
		SettingsTest.click(screen, "undopatch");
		// Root is refused between opening the confirm dialog and confirming it, so the backup, the
		// version, a failure toast and the absence of the completion dialog are all expected.
		Device.denyRoot();
		Device.press(DialogInterface.BUTTON_POSITIVE);
		Device.runTasks();

		assertEquals("original service", Device.read(APK + ".bak"));
		assertEquals(2, Device.prefs().getInt("mwm_patch_version", 0));
		assertEquals("The system files could not all be restored.", ShadowToast.getTextOfLatestToast());
		assertNotEquals(screen.getString(R.string.restore_complete), title());
	}

	@Test
	public void removePatchFinishesAfterTheScreenIsLeft() throws Exception {
		Device.write(APK + ".bak", "original service");
		Device.prefs().edit().putInt("mwm_patch_version", 2).commit();
		ActivityController<settingsactivity> controller = Robolectric.buildActivity(settingsactivity.class).setup();
		SettingsTest.click(controller.get(), "undopatch");
		Device.press(DialogInterface.BUTTON_POSITIVE);
		// The screen is torn down between confirming and runTasks; the restore must still finish.
		controller.pause().stop().destroy();
		Device.runTasks();

		assertEquals("original service", Device.read(APK));
		assertEquals(0, Device.prefs().getInt("mwm_patch_version", 2));
	}

	@Test
	public void removePatchIsOfferedOnlyWithABackup() {
		assertNull(SettingsTest.find(SettingsTest.open(), "undopatch"));
	}

	@Test
	public void rebootIsFullWithoutProOrFastReboot() throws Exception {
		// First case: pro with fastreboot off. Second case: fastreboot on with busybox present but
		// no pro. Both must end in the full reboot.
		Device.prefs().edit().putBoolean("ispro", true).putBoolean("fastreboot", false).commit();
		reboot.DoReboot(RuntimeEnvironment.getApplication());
		assertTrue(Device.suLogged("su -c reboot"));

		// The log file named by SU_LOG is deleted so the second check cannot pass on the first
		// case's entry.
		new File(System.getenv("SU_LOG")).delete();
		Device.write("/system/xbin/busybox", "busybox");
		Device.prefs().edit().putBoolean("ispro", false).putBoolean("fastreboot", true).commit();
		reboot.DoReboot(RuntimeEnvironment.getApplication());
		assertTrue(Device.suLogged("su -c reboot"));
	}

	@Test
	public void fastRebootKillsSystemServerThroughBusybox() throws Exception {
		// Busybox is present, pro is on and this test writes no fastreboot value; a killall is
		// expected and no reboot command.
		Device.write("/system/xbin/busybox", "busybox");
		Device.prefs().edit().putBoolean("ispro", true).commit();
		reboot.DoReboot(RuntimeEnvironment.getApplication());
		assertTrue(Device.suLogged("\nbusybox killall system_server"));
		assertFalse(Device.suLog().contains("reboot"));
	}

	@Test
	public void fastRebootWithoutBusyboxKillsThePidThatPsGives() throws Exception {
		Device.prefs().edit().putBoolean("ispro", true).commit();
		reboot.DoReboot(RuntimeEnvironment.getApplication());
		assertTrue(Device.suLogged("kill -9 4242"));
		assertTrue(Device.suLog().contains("su< ps system_server"));
		assertFalse(Device.suLog().contains("reboot"));
	}

	@Test
	public void restartServiceWithoutBusyboxAsksForIt() throws Exception {
		// The activity is only built, not created; a BusyBox request must appear and no killall
		// may be sent.
		reboot.RestartService(Robolectric.buildActivity(Main.class).get());
		AlertDialog dialog = Device.dialog();
		assertEquals("BusyBox Required", shadowOf(dialog).getTitle().toString());
		assertFalse(Device.suLog().contains("killall"));
	}
}
