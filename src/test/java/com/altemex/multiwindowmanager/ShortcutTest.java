/*
 * Checks the pro-only shortcut flow. Main's long press and CreateShortcut build app shortcuts,
 * CreateInternetShortcut builds page shortcuts, and LaunchShortcut and LaunchInternetShortcut read
 * them and start the target with window extras. A shortcut is an ACTION_SEND intent of type
 * mwm/shortcut or mwm/internetshortcut, carrying the extras intent, width, height and pin.
 * Shortcuts made from Main or from shared text go out as an INSTALL broadcast; those made for the
 * launcher become the activity result. Without pro, every entry shows only the pro dialog.
 */
package com.altemex.multiwindowmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.samsung.spen.lib.multiwindow.SMultiWindowManager;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 7 and 11 to 14: making shortcuts, and opening apps and pages in a window (pro). */
@RunWith(RobolectricTestRunner.class)
public class ShortcutTest {

	/**
	 * The broadcast action that asks the launcher to add a shortcut.
	 */
	static final String INSTALL = "com.android.launcher.action.INSTALL_SHORTCUT";

	@Before
	public void layDevice() throws Exception {
		Device.lay(false);
		// com.example.notes is on the add-on list and Paint is installed with true; the enabled
		// list then reads "Notes" and "Paint (Native)".
		Device.write("/system/csc/others.xml", "<FeatureSet><CscFeature_MultiWindow_AddOnApp>com.example.notes,</CscFeature_MultiWindow_AddOnApp></FeatureSet>");
		Device.installApp("com.example.notes", "Notes", false);
		Device.installApp("com.example.paint", "Paint", true);
	}

	@After
	public void clearDevice() {
		Device.clear();
	}

	static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		// Returns null when nothing was broadcast, which assertProOnly relies on.
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	static Intent shortcutIntent() {
		// The shortcut travels as EXTRA_SHORTCUT_INTENT of the last broadcast; with no broadcast
		// this call throws a NullPointerException.
		return (Intent) lastBroadcast().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
	}

	static void longPress(Main main, String name) {
		ListView enabled = (ListView) main.findViewById(R.id.enabled);
		// Calls the listener directly with no view, at the position the name has in
		// mwm.Enabled_Details, so that list and the list view must share one order.
		enabled.getOnItemLongClickListener().onItemLongClick(enabled, null, MainScreenTest.position(mwm.Enabled_Details, name), 0);
	}

	/** Ticks custom window dimensions and moves the sliders to height and width. */
	static void customSize(AlertDialog dialog, int height, int width) {
		((CheckBox) dialog.findViewById(R.id.checkBox2)).setChecked(true);
		((SeekBar) dialog.findViewById(R.id.seekBar1)).setProgress(height);
		((SeekBar) dialog.findViewById(R.id.seekBar2)).setProgress(width);
	}

	static void assertProOnly(Activity screen) {
		// The pro dialog must be the only effect: no activity is started, nothing is broadcast,
		// and its OK finishes the screen.
		assertEquals(screen.getString(R.string.proversiononlytitle), shadowOf(Device.dialog()).getTitle().toString());
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertNull(lastBroadcast());
		Device.press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(screen.isFinishing());
	}

	static Intent shortcut(String type, String target, int width, int height, boolean pin) {
		// Builds the intent that the launch activities read; a width and height of 0 match what an
		// unticked custom size produces.
		return new Intent(Intent.ACTION_SEND).setType(type).putExtra("intent", target)
				.putExtra("width", width).putExtra("height", height).putExtra("pin", pin);
	}

	@Test
	public void withoutProEveryShortcutJobShowsOnlyTheProDialog() {
		Main main = Device.startMain().get();
		// Main's start-up offer is kept so the test can show the long press opens no dialog of its
		// own.
		AlertDialog offer = Device.dialog();
		longPress(main, "Notes");
		assertTrue(offer == Device.dialog());

		CreateShortcut create = Robolectric.buildActivity(CreateShortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		// Unlike the three activities below, CreateShortcut's dialog is checked only after
		// runTasks.
		Device.runTasks();
		assertProOnly(create);
		assertProOnly(Robolectric.buildActivity(CreateInternetShortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get());
		assertProOnly(Robolectric.buildActivity(LaunchShortcut.class, shortcut("mwm/shortcut", "com.example.notes", 0, 0, false)).setup().get());
		assertProOnly(Robolectric.buildActivity(LaunchInternetShortcut.class, shortcut("mwm/internetshortcut", "http://example.com/", 0, 0, false)).setup().get());
	}

	@Test
	public void longPressOnAnEnabledAppBroadcastsAWindowedShortcut() {
		Device.installPro();
		// The stored customheight of 300 seeds the height slider; width has nothing stored and
		// opens at 640.
		Device.prefs().edit().putInt("customheight", 300).commit();
		Main main = Device.startMain().get();
		longPress(main, "Paint (Native)");

		AlertDialog dialog = Device.dialog();
		assertEquals("Paint", ((EditText) dialog.findViewById(R.id.editText2)).getText().toString());
		assertEquals(View.GONE, dialog.findViewById(R.id.custom_dimensions_layout).getVisibility());
		assertEquals("300", ((TextView) dialog.findViewById(R.id.tvHeightValue)).getText().toString());
		assertEquals("640", ((TextView) dialog.findViewById(R.id.tvWidthValue)).getText().toString());
		// Ticking checkBox2 shows the sliders, and 412 and 598 are saved as 410 and 600; checkBox1
		// sets pin.
		customSize(dialog, 412, 598);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.custom_dimensions_layout).getVisibility());
		((CheckBox) dialog.findViewById(R.id.checkBox1)).setChecked(true);
		Device.press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(INSTALL, lastBroadcast().getAction());
		assertEquals("Paint", lastBroadcast().getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = shortcutIntent();
		assertEquals("mwm/shortcut", shortcut.getType());
		assertEquals("com.example.paint", shortcut.getStringExtra("intent"));
		assertEquals(410, shortcut.getIntExtra("height", 0));
		assertEquals(600, shortcut.getIntExtra("width", 0));
		assertTrue(shortcut.getBooleanExtra("pin", false));
	}

	@Test
	public void shortcutWithoutCustomSizeIsZeroByZeroWithTheChosenIconSize() {
		Device.installPro();
		Device.prefs().edit().putString("iconsize", "1").commit();
		Main main = Device.startMain().get();
		longPress(main, "Paint (Native)");
		((SeekBar) Device.dialog().findViewById(R.id.seekBar1)).setProgress(500);
		// The slider was moved, but custom size was never ticked, so the shortcut carries 0 by 0
		// and pin false.
		Device.press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(0, shortcutIntent().getIntExtra("height", -1));
		assertEquals(0, shortcutIntent().getIntExtra("width", -1));
		assertFalse(shortcutIntent().getBooleanExtra("pin", true));
		Bitmap icon = (Bitmap) lastBroadcast().getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		// With iconsize "1", the icon must be as wide as a framework drawable taken at density
		// 120.
		assertEquals(RuntimeEnvironment.getApplication().getResources().getDrawableForDensity(android.R.drawable.star_big_on, 120).getIntrinsicWidth(), icon.getWidth());
	}

	@Test
	public void createShortcutReturnsTheTappedEnabledApp() {
		Device.installPro();
		CreateShortcut create = Robolectric.buildActivity(CreateShortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		Device.runTasks();
		ListView apps = (ListView) create.findViewById(R.id.enabled);
		// The order is Notes, then Paint (Native), so the click at position 0 picks Notes.
		assertEquals(List.of("Notes", "Paint (Native)"), MainLoadTest.names(mwm.Enabled_Details));
		assertEquals(2, apps.getAdapter().getCount());

		apps.performItemClick(null, 0, 0);
		customSize(Device.dialog(), 350, 500);
		((EditText) Device.dialog().findViewById(R.id.editText2)).setText("Notebook");
		Device.press(DialogInterface.BUTTON_POSITIVE);
		// For the launcher, the shortcut is returned as the result rather than broadcast, and the
		// activity finishes.
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		Intent result = shadowOf(create).getResultIntent();
		assertEquals("Notebook", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent shortcut = (Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("mwm/shortcut", shortcut.getType());
		assertEquals("com.example.notes", shortcut.getStringExtra("intent"));
		assertEquals(350, shortcut.getIntExtra("height", 0));
		assertTrue(create.isFinishing());
	}

	@Test
	public void internetShortcutFromTheLauncherIsReturned() {
		Device.prefs().edit().putBoolean("ispro", true).commit();
		CreateInternetShortcut create = Robolectric.buildActivity(CreateInternetShortcut.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
		AlertDialog dialog = Device.dialog();
		((EditText) dialog.findViewById(R.id.editText1)).setText("http://example.com/news");
		((EditText) dialog.findViewById(R.id.editText2)).setText("News");
		customSize(dialog, 400, 640);
		((CheckBox) dialog.findViewById(R.id.checkBox1)).setChecked(true);
		Device.press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		Intent result = shadowOf(create).getResultIntent();
		assertEquals("News", result.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Bitmap icon = (Bitmap) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON);
		// The icon must match the bookmark drawable at density 240 pixel for pixel.
		assertTrue(icon.sameAs(((BitmapDrawable) create.getResources().getDrawableForDensity(R.drawable.bookmark, 240)).getBitmap()));
		Intent shortcut = (Intent) result.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("mwm/internetshortcut", shortcut.getType());
		assertEquals("http://example.com/news", shortcut.getStringExtra("intent"));
		assertEquals(640, shortcut.getIntExtra("width", 0));
		assertTrue(shortcut.getBooleanExtra("pin", false));
	}

	@Test
	public void sharedTextBecomesAShortcutToLaunchInternetShortcut() {
		Device.prefs().edit().putBoolean("ispro", true).commit();
		Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "http://example.com/shared");
		CreateInternetShortcut create = Robolectric.buildActivity(CreateInternetShortcut.class, share).setup().get();
		// EXTRA_TEXT of the share fills the address field.
		assertEquals("http://example.com/shared", ((EditText) Device.dialog().findViewById(R.id.editText1)).getText().toString());
		Device.press(DialogInterface.BUTTON_POSITIVE);

		assertEquals(INSTALL, lastBroadcast().getAction());
		// Shared text is broadcast rather than returned, and its shortcut names
		// LaunchInternetShortcut by class.
		assertEquals(LaunchInternetShortcut.class.getName(), shortcutIntent().getComponent().getClassName());
		assertEquals("http://example.com/shared", shortcutIntent().getStringExtra("intent"));
		assertTrue(create.isFinishing());
	}

	static Intent launch(Class<? extends Activity> launcher, Intent shortcut) {
		Activity screen = Robolectric.buildActivity(launcher, shortcut).setup().get();
		// Returns null if the activity started nothing.
		return shadowOf(screen).getNextStartedActivity();
	}

	static Rect centred(int width, int height) {
		Point size = new Point();
		Robolectric.buildActivity(Main.class).get().getWindowManager().getDefaultDisplay().getSize(size);
		// Uses integer halves on the default display; on a 480 by 800 display, a 400 by 300 window
		// gives left 40, top 250, right 440 and bottom 550.
		int top = size.y / 2 - height / 2;
		int left = size.x / 2 - width / 2;
		return new Rect(left, top, left + width, top + height);
	}

	static void feature(String name) {
		// Each launch test adds features one at a time to change the expected window extras.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(name, true);
	}

	@Test
	public void launchShortcutOpensTheAppInAFreestyleWindow() {
		Device.prefs().edit().putBoolean("ispro", true).commit();
		feature(SMultiWindowManager.FEATURE_FREESTYLE);
		// Pinned at 400 by 300 with freestyle, the target gets style 2 and a rect centred for that
		// size; unpinned at 0 by 0, it gets style 0 and no rect.
		Intent started = launch(LaunchShortcut.class, shortcut("mwm/shortcut", "com.example.notes", 400, 300, true));
		assertEquals("com.example.notes", started.getComponent().getPackageName());
		assertEquals(2, started.getIntExtra(SMultiWindowManager.EXTRA_WINDOW_STYLE, -1));
		assertEquals(centred(400, 300), started.getParcelableExtra(SMultiWindowManager.EXTRA_WINDOW_RECT));

		started = launch(LaunchShortcut.class, shortcut("mwm/shortcut", "com.example.notes", 0, 0, false));
		assertEquals(0, started.getIntExtra(SMultiWindowManager.EXTRA_WINDOW_STYLE, -1));
		assertFalse(started.hasExtra(SMultiWindowManager.EXTRA_WINDOW_RECT));
	}

	@Test
	public void launchShortcutSplitsWithoutFreestyleAndAddsNothingWithNeither() {
		Device.prefs().edit().putBoolean("ispro", true).commit();
		// With neither feature, the app still starts but carries no style extra; with only split,
		// it gets style 4 and no rect.
		Intent started = launch(LaunchShortcut.class, shortcut("mwm/shortcut", "com.example.notes", 400, 300, true));
		assertEquals("com.example.notes", started.getComponent().getPackageName());
		assertFalse(started.hasExtra(SMultiWindowManager.EXTRA_WINDOW_STYLE));

		feature(SMultiWindowManager.FEATURE_SPLIT);
		started = launch(LaunchShortcut.class, shortcut("mwm/shortcut", "com.example.notes", 400, 300, true));
		assertEquals(4, started.getIntExtra(SMultiWindowManager.EXTRA_WINDOW_STYLE, -1));
		assertFalse(started.hasExtra(SMultiWindowManager.EXTRA_WINDOW_RECT));
	}

	@Test
	public void launchInternetShortcutOpensThePageInAWindow() {
		Device.prefs().edit().putBoolean("ispro", true).commit();
		feature(SMultiWindowManager.FEATURE_FREESTYLE);
		// The page opens with ACTION_VIEW on its URI; unpinned with a size, it gets style 0 and a
		// centred rect.
		Intent started = launch(LaunchInternetShortcut.class, shortcut("mwm/internetshortcut", "http://example.com/", 320, 200, false));
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals(Uri.parse("http://example.com/"), started.getData());
		assertEquals(0, started.getIntExtra(SMultiWindowManager.EXTRA_WINDOW_STYLE, -1));
		assertEquals(centred(320, 200), started.getParcelableExtra(SMultiWindowManager.EXTRA_WINDOW_RECT));
	}
}
