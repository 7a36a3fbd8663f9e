/*
 * Tests Main's first load: where the enabled set comes from (others.xml, feature.xml, or the
 * mwm_array setting in noxml mode), how the launcher apps split into mwm.Enabled_Details and
 * mwm.Disabled_Details, and what happens without su. Each test lays a non-phone device with no CSC
 * file, writes what it needs, installs apps and starts Main. Device.startMain runs Main's loading
 * tasks before the checks.
 */
package com.altemex.multiwindowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job 1: Main loads the CSC file and splits the launcher apps into the two lists. */
@RunWith(RobolectricTestRunner.class)
public class MainLoadTest {

	@Before
	public void layDevice() throws Exception {
		Device.lay(false);
	}

	@After
	public void clearDevice() {
		Device.clear();
	}

	/**
	 * Returns the labels in list order, so an equality check also checks sorting; the other test
	 * classes reuse it.
	 */
	static List<String> names(List<ItemDetails> items) {
		List<String> names = new ArrayList<String>();
		for (ItemDetails item : items) {
			names.add(item.getName());
		}
		return names;
	}

	@Test
	public void withoutCscFileInstallsBundledOthersXmlAndListsAppsDisabled() throws Exception {
		Device.installApp("com.example.notes", "Notes", false);
		Main main = Device.startMain().get();

		// The su log shows that the bundled file was written to the CSC path through su.
		assertTrue(Device.suLog().contains("> /system/csc/others.xml"));
		assertTrue(Device.read("/system/csc/others.xml").contains("<CscFeature_MultiWindow_AddOnApp>"));
		// No other app may write the CSC file or its folder.
		assertEquals("rw-r--r--", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get("/system/csc/others.xml"))));
		assertEquals("rwxr-xr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(Paths.get("/system/csc"))));
		assertTrue(names(mwm.Disabled_Details).contains("Notes"));
		// The bundled file enables none of the installed apps.
		assertEquals(0, mwm.Enabled_Details.size());
		ListView disabled = (ListView) main.findViewById(R.id.disabled);
		// The ListView's adapter shows every disabled entry.
		assertEquals(mwm.Disabled_Details.size(), disabled.getAdapter().getCount());
	}

	@Test
	public void featureXmlWinsAndItsAddOnAppsAreEnabledSorted() throws Exception {
		Device.write("/system/csc/others.xml", "<FeatureSet><CscFeature_MultiWindow_AddOnApp>com.example.c</CscFeature_MultiWindow_AddOnApp></FeatureSet>");
		// feature.xml wins over others.xml. Its list has a minus-prefixed entry and an empty one,
		// and neither enables an app, so c stays disabled even though others.xml names it.
		Device.write("/system/csc/feature.xml", "<FeatureSet><CscFeature_MultiWindow_AddOnApp>com.example.b,-com.example.c,,com.example.a,</CscFeature_MultiWindow_AddOnApp></FeatureSet>");
		Device.installApp("com.example.a", "Beta", false);
		// The labels cross the package order: package a is labelled Beta and package b is labelled
		// alpha.
		Device.installApp("com.example.b", "alpha", false);
		Device.installApp("com.example.c", "Gamma", false);
		Device.startMain();

		// Sorting ignores case; plain String order would put Beta first, because 'B' (66) sorts
		// before 'a' (97).
		assertEquals(List.of("alpha", "Beta"), names(mwm.Enabled_Details));
		assertTrue(names(mwm.Disabled_Details).contains("Gamma"));
	}

	@Test
	public void cscFileWithoutAddOnAppElementGetsIt() throws Exception {
		Device.write("/system/csc/others.xml", "<FeatureSet><CscFeature_Other>1</CscFeature_Other></FeatureSet>");
		Device.startMain();

		String xml = Device.read("/system/csc/others.xml");
		// The missing element is added, empty, right after the last child.
		assertTrue(xml.contains("<CscFeature_Other>1</CscFeature_Other><CscFeature_MultiWindow_AddOnApp></CscFeature_MultiWindow_AddOnApp>"));
	}

	@Test
	public void nativeAppsAreEnabledAndIgnoredAppsListedNowhere() throws Exception {
		// Passing true adds the multi window launcher category; such apps show as enabled with "
		// (Native)" appended.
		Device.installApp("com.example.paint", "Paint", true);
		Device.installApp("com.samsung.health", "Health", false);
		Device.startMain();

		assertTrue(names(mwm.Enabled_Details).contains("Paint (Native)"));
		assertFalse(names(mwm.Enabled_Details).contains("Health"));
		// Main ignores this package, so it shows in neither list.
		assertFalse(names(mwm.Disabled_Details).contains("Health"));
	}

	@Test
	public void noxmlModeReadsTheSystemSetting() throws Exception {
		Device.installApp("com.example.notes", "Notes", false);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean("noxml", true).commit();
		// In noxml mode, the enabled set comes from this bar-separated setting.
		Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(), "mwm_array", "com.example.notes|");
		Device.startMain();

		assertEquals(List.of("Notes"), names(mwm.Enabled_Details));
	}

	@Test
	public void darkThemeLoadsWithItsDarkHeaders() throws Exception {
		Device.installApp("com.example.notes", "Notes", false);
		Device.prefs().edit().putBoolean("darktheme", true).commit();
		Main main = Device.startMain().get();

		// The headers' text color follows darktheme, and the lists still load.
		assertEquals(0xFF555555, ((TextView) main.findViewById(R.id.TextView01)).getCurrentTextColor());
		assertTrue(names(mwm.Disabled_Details).contains("Notes"));
	}

	@Test
	public void withoutRootShowsTheErrorAndOkClosesMain() {
		// Without su, Main cannot get root; Main is built without Device.startMain, so no queued
		// tasks run.
		new File("/system/xbin/su").delete();
		Main main = Robolectric.buildActivity(Main.class).setup().get();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(shadowOf(dialog).getMessage().toString().contains("requires root"));
		// Neutral is the error dialog's OK; idling the looper runs the posted click, so finish
		// happens.
		dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(main.isFinishing());
	}
}
