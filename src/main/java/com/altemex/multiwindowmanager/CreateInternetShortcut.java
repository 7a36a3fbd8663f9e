/*
 * Builds a home-screen shortcut that carries a URL, a label, an optional window width and height
 * and a pin flag, but only when the "ispro" preference is set; otherwise a notice offering the
 * store page or OK is shown and the activity finishes. The input dialog's create button first
 * calls GetIcon to fill the shared bd field, then hands the values to one of two builders.
 * FromShare, set when the activity was started by a text ACTION_SEND, picks the builder: a shared
 * link is installed through a launcher broadcast, anything else is returned as the activity
 * result.
 */
package com.altemex.multiwindowmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

public class CreateInternetShortcut extends Activity {

	SharedPreferences preferences;
	Context context;
	/**
	 * Set only when the starting intent is a text share; it picks CreateIconFromShare over
	 * CreateIconFromHomeScreen when the shortcut is made.
	 */
	Boolean FromShare = false;
	/**
	 * Icon for the shortcut, written by GetIcon and read by both builders, so GetIcon has to run
	 * first or the builders fail and just finish.
	 */
	BitmapDrawable bd;

	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		try {

			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// Applied before any dialog is built from this context, so the dialogs below pick up
			// the dark theme.
			if(preferences.getBoolean("darktheme",false))
			{
				setTheme(android.R.style.Theme_Holo_Dialog_NoActionBar);
			}
			context = this;

			// Without the "ispro" flag the input dialog is never built, and both buttons of this
			// notice end the activity.
			if (!preferences.getBoolean("ispro", false)) {
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setTitle(R.string.proversiononlytitle);
				dialog.setMessage(R.string.pro_version_only_msg);
				dialog.setIcon(R.drawable.icon);
				dialog.setCancelable(false);

				dialog.setNeutralButton(R.string.pro_version_only_gopro_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialogInterface,
									int which) {

								// The market: scheme needs an app that handles it; if starting it
								// throws, the same page is opened over http instead.
								try {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("market://details?id=com.altemex.multiwindowmanagerpro")));

								} catch (Exception anfe) {
									startActivity(new Intent(
											Intent.ACTION_VIEW,
											Uri.parse("http://play.google.com/store/apps/details?id=com.altemex.multiwindowmanagerpro")));
								}
								finish();
							}
						});
				dialog.setPositiveButton(R.string.ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								finish();
							}
						});
				dialog.show();

			} else {

				LayoutInflater factory = LayoutInflater.from(this);
				final View textEntryView = factory.inflate(
						R.layout.internet_shortcut, null);

				AlertDialog.Builder dialog = new AlertDialog.Builder(context);

				final EditText url = (EditText) textEntryView
						.findViewById(R.id.editText1);

				final EditText label = (EditText) textEntryView
						.findViewById(R.id.editText2);

				final SeekBar heightslider = (SeekBar) textEntryView
						.findViewById(R.id.seekBar1);
				final SeekBar widthslider = (SeekBar) textEntryView
						.findViewById(R.id.seekBar2);
				final CheckBox pincheckbox = (CheckBox) textEntryView
						.findViewById(R.id.checkBox1);
				final TextView heightlabel = (TextView) textEntryView
						.findViewById(R.id.tvHeightValue);
				final TextView widthlabel = (TextView) textEntryView
						.findViewById(R.id.tvWidthValue);
				final LinearLayout dimensionlayout = (LinearLayout) textEntryView
						.findViewById(R.id.custom_dimensions_layout);
				final CheckBox customdimensionscheckbox = (CheckBox) textEntryView
						.findViewById(R.id.checkBox2);

				// Sliders and labels start from the saved custom size, 400 high and 640 wide when
				// nothing has been saved.
				heightslider.setProgress(preferences
						.getInt("customheight", 400));
				widthslider.setProgress(preferences.getInt("customwidth", 640));
				heightlabel.setText(""
						+ preferences.getInt("customheight", 400));
				widthlabel.setText("" + preferences.getInt("customwidth", 640));

				customdimensionscheckbox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(CompoundButton buttonView,
									boolean isChecked) {
								if (isChecked) {
									dimensionlayout.setVisibility(View.VISIBLE);
								} else {
									dimensionlayout.setVisibility(View.GONE);
								}
							}
						});

				heightslider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						// The label shows the progress rounded to a multiple of 5, e.g. 403
						// becomes 405; this label, not the slider, is what gets parsed on create.
						heightlabel.setText("" + round(progress, 5));
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

				widthslider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
						widthlabel.setText("" + round(progress, 5));

					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					public void onStopTrackingTouch(SeekBar seekBar) {
					}

				});

				Intent intent = getIntent();
				String action = intent.getAction();
				String type = intent.getType();

				// A text share pre-fills the URL from EXTRA_TEXT and moves focus to the label
				// field; any other start leaves the URL empty and FromShare false.
				if (Intent.ACTION_SEND.equals(action) && type != null) {
					if (type.startsWith("text/")) {
						url.setText(intent.getStringExtra(Intent.EXTRA_TEXT));
						label.requestFocus();
						FromShare = true;
					}
				}

				dialog.setIcon(R.drawable.bookmark);
				dialog.setTitle(R.string.windowed_bookmark_title);
				dialog.setView(textEntryView);
				dialog.setPositiveButton(R.string.create_shortcut_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								try {

									// Must come before either builder, since both read bd.
									GetIcon();

									int width = 0;
									int height = 0;

									// Width and height stay 0 unless custom dimensions are
									// checked; then they come from the rounded labels.
									if (customdimensionscheckbox.isChecked()) {
										width = Integer.parseInt(widthlabel
												.getText().toString());
										height = Integer.parseInt(heightlabel
												.getText().toString());

									}

									if (FromShare) {
										CreateIconFromShare(url.getText()
												.toString(), label.getText()
												.toString(), width, height,
												pincheckbox.isChecked());
									} else {
										CreateIconFromHomeScreen(url.getText()
												.toString(), label.getText()
												.toString(), width, height,
												pincheckbox.isChecked());

									}

								} catch (Exception e) {

									// Any failure here, such as a non-numeric "iconsize"
									// preference, is shown as a toast with the exception text and
									// the dialog closes.
									Toast.makeText(context, "" + e,
											Toast.LENGTH_LONG).show();
								}
							}
						});

				dialog.setNegativeButton(R.string.cancel_buton,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								finish();
							}
						});

				dialog.show();
			}

		} catch (Exception ex) {

			Toast.makeText(context, "" + ex, Toast.LENGTH_LONG).show();
		}

	}

	/**
	 * Maps the "iconsize" preference to a size and density: 1 gives 36 at low, 2 gives 48 at
	 * medium, 4 gives 96 at extra high, and 3 or any other number keeps 72 at high. The bookmark
	 * drawable is loaded at that density and scaled to a square of that size only when a side
	 * exceeds it by more than 10, e.g. with size 48 a 60-pixel bitmap is scaled but a 58-pixel one
	 * is kept.
	 */
	void GetIcon() {
		int dpi;
		int IconSize;

		IconSize = 72;
		dpi = DisplayMetrics.DENSITY_HIGH;

		if (Integer.parseInt(preferences.getString("iconsize", "3")) == 1) {
			IconSize = 36;
			dpi = DisplayMetrics.DENSITY_LOW;
		} else if (Integer.parseInt(preferences.getString("iconsize", "3")) == 2) {
			IconSize = 48;
			dpi = DisplayMetrics.DENSITY_MEDIUM;
		} else if (Integer.parseInt(preferences.getString("iconsize", "3")) == 3) {
			IconSize = 72;
			dpi = DisplayMetrics.DENSITY_HIGH;
		} else if (Integer.parseInt(preferences.getString("iconsize", "3")) == 4) {
			IconSize = 96;
			dpi = DisplayMetrics.DENSITY_XHIGH;
		}

		Drawable icon = getResources().getDrawableForDensity(
				R.drawable.bookmark, dpi);
		// The cast needs the bookmark resource to be a bitmap; any other drawable type throws up
		// to the caller's toast.
		Bitmap d = ((BitmapDrawable) icon).getBitmap();
		if (d.getHeight() > (IconSize + 10) || d.getWidth() > (IconSize + 10)) {
			Bitmap bitmapScaled = Bitmap.createScaledBitmap(d, IconSize,
					IconSize, false);
			icon = new BitmapDrawable(getResources(), bitmapScaled);
		}

		bd = (BitmapDrawable) icon;

	}

	/**
	 * Returns the shortcut to the caller of this activity as its result rather than installing it.
	 * The inner intent is an ACTION_SEND of the custom type mwm/internetshortcut with the URL
	 * under "intent" plus the size and pin extras, and a fixed notice string as EXTRA_TEXT.
	 */
	void CreateIconFromHomeScreen(String url, String label, int width,
			int height, boolean pin) {

		try {

			Intent shortcutIntent = new Intent();
			shortcutIntent.setAction(Intent.ACTION_SEND);
			shortcutIntent
					.putExtra(
							Intent.EXTRA_TEXT,
							"You have to open this shortcut with the Samsung Multi Window Manager.");
			shortcutIntent.setType("mwm/internetshortcut");
			shortcutIntent.putExtra("intent", url);		
			shortcutIntent.putExtra("width", width);
			shortcutIntent.putExtra("height", height);
			shortcutIntent.putExtra("pin", pin);

			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
			addIntent
					.putExtra(Intent.EXTRA_SHORTCUT_ICON, bd.getBitmap());

			setResult(RESULT_OK, addIntent);
			finish();

		} catch (Exception ex) {
			finish();
		}
	}

	/**
	 * Unlike the result path, the shortcut here targets LaunchInternetShortcut directly with
	 * ACTION_MAIN and is installed by sending the launcher's INSTALL_SHORTCUT broadcast; no result
	 * is set.
	 */
	void CreateIconFromShare(String url, String label, int width,
			int height, boolean pin) {

		try {
			Intent shortcutIntent = new Intent(getApplicationContext(),
					LaunchInternetShortcut.class);
			shortcutIntent.setAction(Intent.ACTION_MAIN);
			shortcutIntent.putExtra("intent", url);
			shortcutIntent.putExtra("width", width);
			shortcutIntent.putExtra("height", height);
			shortcutIntent.putExtra("pin", pin);

			Intent addIntent = new Intent();
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label);
			addIntent
					.putExtra(Intent.EXTRA_SHORTCUT_ICON, bd.getBitmap());

			addIntent
					.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
			getApplicationContext().sendBroadcast(addIntent);

			// The activity stays open for two seconds after the broadcast before finishing.
			Thread.sleep(2000);

			finish();
		} catch (Exception ex) {
			finish();
		}
	}

	// Rounds value to the nearest multiple of "to"
	int round(double value, int to) {
		// Divides, rounds to the nearest whole number and multiplies back, e.g. 402.5 with 5 gives
		// 80.5, rounded up to 81, times 5 is 405.
		return (int) (to * Math.round(value / to));
	}

}
