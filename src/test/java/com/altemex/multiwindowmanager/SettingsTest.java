/*
 * Opens the settings activity through Robolectric and checks which preferences are enabled or
 * present with and without pro, what the window size dialog stores, and which intents the about
 * entries start. PatchTest also calls open, find and click. open idles the main looper after
 * setup, find looks a key up in the PreferenceFragment at android.R.id.content, and click taps the
 * matching row of the list. Each test lays the device with false before it and clears it after.
 */
package com.altemex.multiwindowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 10: the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	@Before
	public void layDevice() throws Exception {
		Device.lay(false);
	}

	@After
	public void clearDevice() {
		Device.clear();
	}

	static settingsactivity open() {
		settingsactivity screen = Robolectric.buildActivity(settingsactivity.class).setup().get();
		// Idling the main looper lets work posted during setup run before callers search the
		// preferences.
		shadowOf(Looper.getMainLooper()).idle();
		return screen;
	}

	static Preference find(Activity screen, String key) {
		// Returns null when no preference has the key, which the tests use to show that gopro or
		// undopatch is absent.
		return ((PreferenceFragment) screen.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
	}

	/** Taps the preference with this key in the settings list, as a user does. */
	static void click(Activity screen, String key) {
		// Searches the adapter rather than calling find(), so only preferences actually shown as
		// rows can be clicked.
		ListView list = (ListView) screen.findViewById(android.R.id.list);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				// A fresh row view from the adapter is passed as the clicked view, and the looper
				// is idled so any dialog or intent the click starts exists when the caller checks.
				list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getItemIdAtPosition(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		}
		// A missing key fails the test instead of silently doing nothing.
		throw new AssertionError("no preference " + key);
	}

	@Test
	public void withoutProTheProSettingsAreLockedAndTheThemeIsStoredForMain() {
		settingsactivity screen = open();
		String note = screen.getString(R.string.pro_version_only_parenthesis);
		for (String key : new String[] {"iconsize", "fastreboot", "detectinstalllist", "defaultwindowsize"}) {
			// Without ispro all four pro keys are disabled; two summaries end with the pro-only
			// note, and the other two are replaced by the pro-only title.
			assertFalse(key, find(screen, key).isEnabled());
		}
		assertTrue(find(screen, "fastreboot").getSummary().toString().endsWith(note));
		assertTrue(find(screen, "detectinstalllist").getSummary().toString().endsWith(note));
		assertEquals(screen.getString(R.string.proversiononlytitle), find(screen, "iconsize").getSummary());
		assertEquals(screen.getString(R.string.proversiononlytitle), find(screen, "defaultwindowsize").getSummary());
		assertNotNull(find(screen, "gopro"));

		click(screen, "darktheme");
		click(screen, "portraitsidebyside");
		// Each click must leave true stored under the same key.
		assertTrue(Device.prefs().getBoolean("darktheme", false));
		assertTrue(Device.prefs().getBoolean("portraitsidebyside", false));
	}

	@Test
	public void proUnlocksTheProSettingsAndDropsGoPro() {
		Device.prefs().edit().putBoolean("ispro", true).commit();
		settingsactivity screen = open();
		for (String key : new String[] {"iconsize", "fastreboot", "detectinstalllist", "defaultwindowsize"}) {
			assertTrue(key, find(screen, key).isEnabled());
		}
		assertNull(find(screen, "gopro"));
	}

	@Test
	public void defaultWindowSizeSavesTheRoundedSizesAndCancelNothing() {
		Device.prefs().edit().putBoolean("ispro", true).commit();
		settingsactivity screen = open();
		click(screen, "defaultwindowsize");
		TextView height = (TextView) Device.dialog().findViewById(R.id.tvHeightValue);
		TextView width = (TextView) Device.dialog().findViewById(R.id.tvWidthValue);
		// With nothing stored, the dialog opens at 400 high by 640 wide.
		assertEquals("400", height.getText().toString());
		assertEquals("640", width.getText().toString());
		((SeekBar) Device.dialog().findViewById(R.id.seekBar1)).setProgress(503);
		((SeekBar) Device.dialog().findViewById(R.id.seekBar2)).setProgress(712);
		// Values are rounded to the nearest 5: slider 503 shows and stores 505, and slider 712
		// stores 710.
		assertEquals("505", height.getText().toString());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(505, Device.prefs().getInt("customheight", 0));
		assertEquals(710, Device.prefs().getInt("customwidth", 0));

		click(screen, "defaultwindowsize");
		// Reopening shows the stored 505; moving the slider and then cancelling leaves 505 stored.
		assertEquals("505", ((TextView) Device.dialog().findViewById(R.id.tvHeightValue)).getText().toString());
		((SeekBar) Device.dialog().findViewById(R.id.seekBar1)).setProgress(300);
		Device.press(DialogInterface.BUTTON_NEGATIVE);
		assertEquals(505, Device.prefs().getInt("customheight", 0));
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheLinks() {
		settingsactivity screen = open();
		assertEquals("1.3.13", find(screen, "version").getSummary());
		click(screen, "changelog");
		assertEquals(screen.getString(R.string.changelog_title), shadowOf(Device.dialog()).getTitle().toString());

		click(screen, "rate");
		// rate and gopro open market URIs for the free and pro packages, donate opens an https
		// page, and feedback opens a chooser around a text/html intent.
		assertEquals("market://details?id=com.altemex.multiwindowmanager", shadowOf(screen).getNextStartedActivity().getDataString());
		click(screen, "gopro");
		assertEquals("market://details?id=com.altemex.multiwindowmanagerpro", shadowOf(screen).getNextStartedActivity().getDataString());
		click(screen, "donate");
		assertTrue(shadowOf(screen).getNextStartedActivity().getDataString().startsWith("https://www.paypal.com/"));
		click(screen, "feedback");
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("text/html", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
	}

	@Test
	public void marketLinksFallBackToTheWebWhenNoAppTakesThem() throws Exception {
		ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.View");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
		IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
		web.addCategory(Intent.CATEGORY_DEFAULT);
		web.addDataScheme("http");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, web);
		// Only an http VIEW handler is registered, and checkActivities makes starts with no
		// handler throw, so rate must fall back to the web store address.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		settingsactivity screen = open();

		click(screen, "rate");
		assertEquals("http://play.google.com/store/apps/details?id=com.altemex.multiwindowmanager", shadowOf(screen).getNextStartedActivity().getDataString());
	}
}
