/*
 * Drives Main's pro-only Backup/Restore menu on a device whose CSC file enables Notes and leaves
 * Atlas disabled. Each test opens the action chooser through choose, then checks the files under
 * external storage's MultiWindowManager/Backup folder, the toasts and the two lists. startMain
 * must lay the device and install pro before Main starts, because Main reads both while it loads.
 */
package com.altemex.multiwindowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 8: backing up the enabled list, restoring it and deleting backups (pro). */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

	Main main;

	@Before
	public void startMain() throws Exception {
		// Lay comes first because it clears /system, so any file written before it would be lost.
		Device.lay(false);
		Device.write("/system/csc/others.xml", "<FeatureSet><CscFeature_MultiWindow_AddOnApp>com.example.notes,</CscFeature_MultiWindow_AddOnApp></FeatureSet>");
		Device.installApp("com.example.notes", "Notes", false);
		Device.installApp("com.example.atlas", "Atlas", false);
		// Without the pro package, the Backup/Restore menu entry is disabled and choose could not
		// open it.
		Device.installPro();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		main = Device.startMain().get();
	}

	@After
	public void clearDevice() {
		Device.clear();
	}

	/** Opens Backup/Restore and chooses Backup (0), Restore (1) or Delete (2). */
	void choose(int action) {
		// The title check makes a wrong dialog fail here rather than in a later click.
		shadowOf(main).clickMenuItem(R.id.item3);
		assertEquals(main.getString(R.string.choose_action), shadowOf(Device.dialog()).getTitle().toString());
		shadowOf(Device.dialog()).clickOnItem(action);
	}

	/**
	 * With an empty name, this is the backup folder itself.
	 */
	File backup(String name) {
		return new File(Environment.getExternalStorageDirectory(), "MultiWindowManager/Backup/" + name);
	}

	@Test
	public void backupUnderTodaysNameThenRestoreResplitsTheLists() throws Exception {
		choose(0);
		Calendar today = Calendar.getInstance();
		// Calendar.MONTH counts from zero, hence the plus one; no part is zero-padded.
		String name = "_" + (today.get(Calendar.MONTH) + 1) + "-" + today.get(Calendar.DAY_OF_MONTH) + "-" + today.get(Calendar.YEAR);
		EditText field = (EditText) Device.dialog().findViewById(R.id.editText1);
		assertEquals(name, field.getText().toString());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		// A backup holds the add-on list exactly as the CSC file has it, trailing comma included.
		assertEquals("com.example.notes,", Device.read(backup(name).getPath()));
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith("/MultiWindowManager/Backup/" + name));

		MainScreenTest.tap(main, R.id.disabled, mwm.Disabled_Details, "Atlas");
		// Set by hand, so the false asserted below can only come from the restore.
		main.saved = true;
		choose(1);
		assertEquals(main.getString(R.string.choose_backup_restore), shadowOf(Device.dialog()).getTitle().toString());
		shadowOf(Device.dialog()).clickOnItem(0);
		// The restore reloads the lists in an AsyncTask, so the queued tasks must run before the
		// checks; Atlas falls back to disabled and the lists count as unsaved.
		Device.runTasks();
		assertEquals(List.of("Notes"), MainLoadTest.names(mwm.Enabled_Details));
		assertFalse(main.saved);
	}

	@Test
	public void deleteRemovesTheTickedBackupsAfterConfirmAndNoneWhenNoneTicked() throws Exception {
		Device.write(backup("a").getPath(), "com.example.notes,");
		Device.write(backup("b").getPath(), "com.example.atlas,");
		choose(2);
		// With nothing ticked, both presses must leave both files in place.
		Device.press(DialogInterface.BUTTON_POSITIVE);
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(backup("a").exists() && backup("b").exists());

		choose(2);
		ListView backups = Device.dialog().getListView();
		// Confirms which row is b before ticking it.
		assertEquals("b", backups.getAdapter().getItem(1));
		shadowOf(Device.dialog()).clickOnItem(1);
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(main.getString(R.string.are_you_sure), shadowOf(Device.dialog()).getMessage().toString());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(backup("a").exists());
		assertFalse(backup("b").exists());
		assertEquals(main.getString(R.string.backup_deleted), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void restoreAndDeleteWithoutBackupsSayNoneAndOfferTheChoiceAgain() {
		// No backup folder exists yet at this point.
		choose(1);
		assertEquals("No backups have been made yet.", ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.choose_action), shadowOf(Device.dialog()).getTitle().toString());

		// Now the folder exists but is empty, and Delete must treat it like having no backups.
		backup("").mkdirs();
		// Clears the earlier toast so the next check can only see a new one.
		ShadowToast.reset();
		shadowOf(Device.dialog()).clickOnItem(2);
		assertEquals("No backups have been made yet.", ShadowToast.getTextOfLatestToast());
		assertEquals(main.getString(R.string.choose_action), shadowOf(Device.dialog()).getTitle().toString());
	}
}
