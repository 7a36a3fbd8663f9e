/*
 * Exercises Main once loaded: tapping apps between the lists, Enable All and Disable All, saving
 * then rebooting or restarting the service, the back key prompt, the pro package's effects and
 * offer, the return from settings, and rotation. The device has an empty add-on list, Notes and
 * Atlas as plain apps, and Paint as a native app, so Paint is the only enabled entry at start.
 * position, tap and back drive the screen as a user would. main.saved turns true on Save and false
 * on any change to the lists.
 */
package com.altemex.multiwindowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Jobs 2 to 5 and 9: moving apps, saving, the quit prompt, pro detection, settings and rotation. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	static final String CSC = "/system/csc/others.xml";

	@Before
	public void layDevice() throws Exception {
		Device.lay(false);
		Device.write(CSC, "<FeatureSet><CscFeature_MultiWindow_AddOnApp></CscFeature_MultiWindow_AddOnApp></FeatureSet>");
		Device.installApp("com.example.notes", "Notes", false);
		Device.installApp("com.example.atlas", "Atlas", false);
		Device.installApp("com.example.paint", "Paint", true);
	}

	@After
	public void clearDevice() {
		Device.clear();
	}

	/**
	 * Returns the label's index in the list, or -1 when the label is absent.
	 */
	static int position(List<ItemDetails> items, String name) {
		return MainLoadTest.names(items).indexOf(name);
	}

	/**
	 * The list id must be the ListView that shows items, or the position would point at another
	 * app.
	 */
	static void tap(Main main, int list, List<ItemDetails> items, String name) {
		((ListView) main.findViewById(list)).performItemClick(null, position(items, name), 0);
	}

	/**
	 * Both events are sent, because Activity handles Back only on an up that follows a tracked
	 * down.
	 */
	static void back(Main main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void tapMovesAppsBetweenSortedListsButNativeAppsStay() {
		Main main = Device.startMain().get();
		tap(main, R.id.disabled, mwm.Disabled_Details, "Notes");
		// Notes joins the enabled list in its sorted place, and the lists become unsaved.
		assertEquals(List.of("Notes", "Paint (Native)"), MainLoadTest.names(mwm.Enabled_Details));
		assertFalse(main.saved);

		// Tapping a native app does not move it.
		tap(main, R.id.enabled, mwm.Enabled_Details, "Paint (Native)");
		assertTrue(MainLoadTest.names(mwm.Enabled_Details).contains("Paint (Native)"));
		tap(main, R.id.enabled, mwm.Enabled_Details, "Notes");
		// The disabled list also holds this app itself, as Multi Window Manager, sorted with the
		// rest.
		assertEquals(List.of("Atlas", "Multi Window Manager", "Notes"), MainLoadTest.names(mwm.Disabled_Details));
	}

	@Test
	public void enableAllAndDisableAllActAfterConfirmAndToggleTheirHeaders() {
		Main main = Device.startMain().get();
		// The header click only asks; nothing moves until OK is pressed.
		main.findViewById(R.id.TextViewEnableAll).performClick();
		assertEquals(3, mwm.Disabled_Details.size());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(0, mwm.Disabled_Details.size());
		// The header of the emptied list hides, and the other header shows.
		assertEquals(View.INVISIBLE, main.findViewById(R.id.TextViewEnableAll).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.TextViewDisableAll).getVisibility());

		// Preset so that the false asserted below must come from Disable All.
		main.saved = true;
		main.findViewById(R.id.TextViewDisableAll).performClick();
		Device.press(DialogInterface.BUTTON_POSITIVE);
		// Native apps survive Disable All.
		assertEquals(List.of("Paint (Native)"), MainLoadTest.names(mwm.Enabled_Details));
		assertEquals(View.INVISIBLE, main.findViewById(R.id.TextViewDisableAll).getVisibility());
		assertEquals(View.VISIBLE, main.findViewById(R.id.TextViewEnableAll).getVisibility());
		assertFalse(main.saved);
	}

	@Test
	public void lastAppTappedAwayHidesItsAllHeader() throws Exception {
		// All four launcher apps, this one included, start enabled, so the disabled list is empty
		// and Enable All is hidden.
		Device.write(CSC, "<FeatureSet><CscFeature_MultiWindow_AddOnApp>com.example.atlas,com.example.notes,com.example.paint,com.altemex.multiwindowmanager,</CscFeature_MultiWindow_AddOnApp></FeatureSet>");
		Main main = Device.startMain().get();
		assertEquals(View.INVISIBLE, main.findViewById(R.id.TextViewEnableAll).getVisibility());
		tap(main, R.id.enabled, mwm.Enabled_Details, "Notes");
		assertEquals(View.VISIBLE, main.findViewById(R.id.TextViewEnableAll).getVisibility());
		tap(main, R.id.disabled, mwm.Disabled_Details, "Notes");
		assertEquals(View.INVISIBLE, main.findViewById(R.id.TextViewEnableAll).getVisibility());
	}

	@Test
	public void saveWritesCscFileAndSettingThenYesReboots() throws Exception {
		Main main = Device.startMain().get();
		tap(main, R.id.disabled, mwm.Disabled_Details, "Notes");
		shadowOf(main).clickMenuItem(R.id.item2);

		// The CSC list gets each package with a trailing comma, and the mwm_array setting gets the
		// same packages with bars; the native Paint is written too.
		assertTrue(Device.read(CSC).contains("<CscFeature_MultiWindow_AddOnApp>com.example.notes,com.example.paint,</CscFeature_MultiWindow_AddOnApp>"));
		assertEquals("com.example.notes|com.example.paint|", Device.setting("mwm_array"));
		assertTrue(main.saved);
		// Without pro and the phone's service, the service-restart button is hidden.
		assertEquals(View.GONE, Device.dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		// Yes reboots through su; suLogged polls, because that process logs late.
		assertTrue(Device.suLogged("su -c reboot"));
	}

	@Test
	public void saveInNoxmlModeWritesOnlyTheSetting() throws Exception {
		Device.prefs().edit().putBoolean("noxml", true).commit();
		// An empty setting means no app starts enabled except the native one.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "mwm_array", "");
		Main main = Device.startMain().get();
		tap(main, R.id.disabled, mwm.Disabled_Details, "Atlas");
		shadowOf(main).clickMenuItem(R.id.item2);

		assertEquals("com.example.atlas|com.example.paint|", Device.setting("mwm_array"));
		// The CSC file is left as it was.
		assertFalse(Device.read(CSC).contains("com.example.atlas"));
	}

	@Test
	public void proOnAPhoneMayRestartTheServiceInstead() throws Exception {
		Device.write("/system/app/FlashBarService.apk", "stock service");
		// A phone with busybox and pro gets the neutral button.
		Device.write("/system/xbin/busybox", "busybox");
		Device.installPro();
		Main main = Device.startMain().get();
		shadowOf(main).clickMenuItem(R.id.item2);

		Device.press(DialogInterface.BUTTON_NEUTRAL);
		// The neutral button kills the service through busybox instead of rebooting; the leading
		// newline shows it runs as its own command line.
		assertTrue(Device.suLogged("\nbusybox killall com.sec.android.app.FlashBarService"));
		assertFalse(Device.suLog().contains("reboot"));
	}

	@Test
	public void backWithUnsavedChangesAsksAndYesSavesThenOffersReboot() throws Exception {
		Main main = Device.startMain().get();
		tap(main, R.id.disabled, mwm.Disabled_Details, "Atlas");
		back(main);
		// Back with unsaved changes asks before quitting.
		assertEquals(main.getString(R.string.really_quit), shadowOf(Device.dialog()).getMessage().toString());
		Device.press(DialogInterface.BUTTON_POSITIVE);

		// Yes saves first, then offers a reboot, and Main stays open until that dialog is
		// answered.
		assertTrue(Device.read(CSC).contains("com.example.atlas,"));
		assertEquals(main.getString(R.string.saved_title), shadowOf(Device.dialog()).getTitle().toString());
		assertFalse(main.isFinishing());
		Device.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
	}

	@Test
	public void backQuitsWithoutSavingOnNoAndAtOnceWhenSaved() throws Exception {
		Main main = Device.startMain().get();
		tap(main, R.id.disabled, mwm.Disabled_Details, "Atlas");
		back(main);
		// No quits without writing anything.
		Device.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(main.isFinishing());
		assertFalse(Device.read(CSC).contains("com.example.atlas"));

		// A fresh Main has nothing unsaved, so Back finishes it at once.
		Main saved = Device.startMain().get();
		back(saved);
		assertTrue(saved.isFinishing());
	}

	@Test
	public void proPackageUnlocksBackupAndMultiInstance() {
		Device.installPro();
		Main main = Device.startMain().get();

		// Finding pro at start sets ispro and turns the multi_instance setting on.
		assertTrue(Device.prefs().getBoolean("ispro", false));
		assertEquals("true", Device.setting("multi_instance"));
		MenuItem backup = shadowOf(main).getOptionsMenu().findItem(R.id.item3);
		assertTrue(backup.isEnabled());
		assertEquals(main.getString(R.string.backup_restore_title), backup.getTitle().toString());
	}

	@Test
	public void withoutProBackupIsLockedAndProIsOfferedOnce() {
		Main main = Device.startMain().get();

		assertFalse(Device.prefs().getBoolean("ispro", true));
		assertEquals("false", Device.setting("multi_instance"));
		MenuItem backup = shadowOf(main).getOptionsMenu().findItem(R.id.item3);
		assertFalse(backup.isEnabled());
		assertEquals(main.getString(R.string.backup_restore_pro_title), backup.getTitle().toString());
		// Without pro, Main offers it at start; OK opens the store page and marks the offer as
		// made.
		assertEquals(main.getString(R.string.get_pro_title), shadowOf(Device.dialog()).getTitle().toString());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("market://details?id=com.altemex.multiwindowmanagerpro", shadowOf(main).getNextStartedActivity().getDataString());
		assertTrue(Device.prefs().getBoolean("proadvertised", false));

		// Dismissed so that the check below can only pass if the second start shows no new offer.
		Device.dialog().dismiss();
		Device.startMain();
		assertFalse(Device.dialog().isShowing());
	}

	@Test
	public void noThanksAlsoEndsTheProOffer() {
		Device.startMain();
		// No also marks the offer as made.
		Device.press(DialogInterface.BUTTON_NEGATIVE);
		assertTrue(Device.prefs().getBoolean("proadvertised", false));
	}

	@Test
	public void changedThemeRestartsMainAfterAskingToSaveUnsavedLists() throws Exception {
		Main main = Device.startMain().get();
		tap(main, R.id.disabled, mwm.Disabled_Details, "Atlas");
		shadowOf(main).clickMenuItem(R.id.item1);
		// Settings opens for a result, and Main reacts to that result: a changed theme or portrait
		// layout restarts it.
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(settingsactivity.class.getName(), settings.getComponent().getClassName());

		Device.prefs().edit().putBoolean("darktheme", true).commit();
		shadowOf(main).receiveResult(settings, 0, null);
		assertEquals(main.getString(R.string.restart_required_title), shadowOf(Device.dialog()).getTitle().toString());
		// Yes saves the unsaved lists, then Main finishes and starts itself again.
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Device.read(CSC).contains("com.example.atlas,"));
		assertTrue(main.isFinishing());
		assertEquals(Main.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void settingsReturnRestartsOnlyOnAChange() {
		Main main = Device.startMain().get();
		// Closes the pro offer first; otherwise the isShowing check below would see it.
		Device.dialog().dismiss();
		shadowOf(main).clickMenuItem(R.id.item1);
		Intent settings = shadowOf(main).getNextStartedActivityForResult().intent;
		// Nothing changed, so there is no restart prompt and no finish.
		shadowOf(main).receiveResult(settings, 0, null);
		assertFalse(main.isFinishing());
		assertFalse(Device.dialog().isShowing());

		Device.prefs().edit().putBoolean("portraitsidebyside", true).commit();
		shadowOf(main).clickMenuItem(R.id.item1);
		shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, 0, null);
		// With no unsaved lists, a layout change restarts Main without asking.
		assertTrue(main.isFinishing());
	}

	@Test
	public void rotationLaysTheListsSideBySideOrStacked() {
		ActivityController<Main> controller = Device.startMain();
		LinearLayout layout = (LinearLayout) controller.get().findViewById(R.id.MainLayout);
		assertEquals(LinearLayout.VERTICAL, layout.getOrientation());

		Configuration landscape = new Configuration(controller.get().getResources().getConfiguration());
		landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(landscape);
		assertEquals(LinearLayout.HORIZONTAL, layout.getOrientation());
		// In landscape, the enabled half gets a width of 0.
		assertEquals(0, controller.get().findViewById(R.id.EnabledLayout).getLayoutParams().width);

		// portraitsidebyside keeps the lists side by side in portrait too.
		Device.prefs().edit().putBoolean("portraitsidebyside", true).commit();
		Configuration portrait = new Configuration(landscape);
		portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(portrait);
		assertEquals(LinearLayout.HORIZONTAL, layout.getOrientation());

		Device.prefs().edit().putBoolean("portraitsidebyside", false).commit();
		// The test goes through landscape first, so portrait is a real change and its layout is
		// applied anew.
		controller.configurationChange(landscape);
		controller.configurationChange(portrait);
		assertEquals(LinearLayout.VERTICAL, layout.getOrientation());
	}
}
