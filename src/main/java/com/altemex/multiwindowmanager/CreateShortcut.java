/*
 * Lists entries from mwm.Enabled_Details and turns the tapped one into a shortcut returned as this
 * activity's result. onCreate shows a progress dialog and starts RunStartup, which calls
 * mwm.GetFileName, readXML and GetPackages in that order off the main thread, then sorts the list
 * and binds it to lv1. Tapping an entry opens a dialog for the label, optional window size and pin
 * flag, and its create button builds an icon from the entry's package and sets the result. After
 * loading, RunStartup also rewrites the "ispro" preference and a "multi_instance" system setting
 * from the installed packages and shows an upgrade notice when the flag is off.
 */
package com.altemex.multiwindowmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class CreateShortcut extends Activity {

	/**
	 * Gets its adapter only in RunStartup.onPostExecute; its click listener is attached earlier,
	 * while it is still empty.
	 */
	public ListView lv1;
	Context context;
	/**
	 * Shown in onCreate and dismissed by onPostExecute on both success and failure.
	 */
	public ProgressDialog pd;
	/**
	 * Keeps the dark-theme choice so the header can be restyled once the layout exists.
	 */
	Boolean theme;
	public String xmlFile = "";
	SharedPreferences preferences;

	public void onCreate(Bundle savedInstanceState) {

		preferences = PreferenceManager
				.getDefaultSharedPreferences(this);

		// setTheme runs before super.onCreate and setContentView so the layout inflates with the
		// chosen theme.
		if (preferences.getBoolean("darktheme", false)) {
			setTheme(android.R.style.Theme_Holo);
			theme = true;
		} else {
			theme = false;
		}

		context = this;
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createshortcut);

		if (theme) {
			TextView header1 = (TextView) findViewById(R.id.TextView01);
			header1.setBackground(getResources().getDrawable(
					R.drawable.header_dark));
			header1.setTextColor(Color.parseColor("#555555"));
		}

		// The progress dialog is created before the task starts because onPostExecute dismisses
		// it.
		pd = ProgressDialog.show(this, "", getResources().getString(
				R.string.apps_loading_msg));

		// Starting the task before lv1 is looked up works because lv1 is only read in
		// onPostExecute, which runs on the main thread after onCreate has returned.
		mytask = new RunStartup().execute("");

		lv1 = (ListView) findViewById(R.id.enabled);
		// position indexes mwm.Enabled_Details directly; the list is sorted before the adapter is
		// bound, so rows and entries stay aligned.
		lv1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parentAdapter, View view,
					final int position, long id) {

				LayoutInflater factory = LayoutInflater.from(context);
				final View textEntryView = factory.inflate(
						R.layout.shortcut, null);
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);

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

				// Sliders and labels start from the saved custom size, 400 high and 640 wide by
				// default.
				heightslider.setProgress(preferences
						.getInt("customheight", 400));
				widthslider.setProgress(preferences.getInt("customwidth", 640));
				heightlabel.setText(""
						+ preferences.getInt("customheight", 400));
				widthlabel.setText("" + preferences.getInt("customwidth", 640));

				customdimensionscheckbox
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									dimensionlayout.setVisibility(View.VISIBLE);
								} else {
									dimensionlayout.setVisibility(View.GONE);
								}
							}
						});

				heightslider
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								// Rounded to a multiple of 5; the label text, not the slider, is
								// parsed when the shortcut is created.
								heightlabel.setText("" + round(progress, 5));
							}

							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							public void onStopTrackingTouch(SeekBar seekBar) {
							}

						});

				widthslider
						.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								widthlabel.setText("" + round(progress, 5));

							}

							public void onStartTrackingTouch(SeekBar seekBar) {
							}

							public void onStopTrackingTouch(SeekBar seekBar) {
							}

						});

				// The default label drops " (Native)" from the entry name, e.g. "Browser (Native)"
				// becomes "Browser".
				label.setText(mwm.Enabled_Details.get(position).getName()
						.replace(" (Native)", ""));

				Drawable icon = null;

				// For the dialog, the entry's getItemDescription is used as a package name and
				// that package's icon is loaded at medium density, shrunk to 48 by 48 when either
				// side is larger. If the lookup or the bitmap cast fails, the entry's own icon is
				// used.
				try {

					PackageInfo pi = getPackageManager().getPackageInfo(
							mwm.Enabled_Details.get(position)
									.getItemDescription(),
							PackageManager.GET_META_DATA);

					Context otherAppCtx = getApplicationContext()
							.createPackageContext(pi.applicationInfo.packageName,
									Context.CONTEXT_IGNORE_SECURITY);

					icon = otherAppCtx
							.getResources().getDrawableForDensity(
									pi.applicationInfo.icon, DisplayMetrics.DENSITY_MEDIUM);

					Bitmap d = ((BitmapDrawable) icon).getBitmap();
					if (d.getHeight() > 48 || d.getWidth() > 48) {
						Bitmap bitmapScaled = Bitmap.createScaledBitmap(d,48, 48, false);
						icon = new BitmapDrawable(getResources(), bitmapScaled);
					}
				} catch (Exception ex) {

					icon = mwm.Enabled_Details.get(position)
							.getIcon();

				}

				dialog.setIcon(icon);
				dialog.setTitle(R.string.create_shortcut_button);
				dialog.setView(textEntryView);
				dialog.setPositiveButton(R.string.create_shortcut_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

								try {

									int dpi;
									int IconSize;

									IconSize = 72;
									dpi = DisplayMetrics.DENSITY_HIGH;

									// 1 gives 36 at low density, 2 gives 48 at medium, 4 gives 96
									// at extra high, and 3 or any other number keeps 72 at high; a
									// non-numeric value throws into the catch below.
									if (Integer
											.parseInt(preferences.getString("iconsize",
													"3")) == 1) {
										IconSize = 36;
										dpi = DisplayMetrics.DENSITY_LOW;
									} else if (Integer
											.parseInt(preferences.getString("iconsize",
													"3")) == 2) {
										IconSize = 48;
										dpi = DisplayMetrics.DENSITY_MEDIUM;
									} else if (Integer
											.parseInt(preferences.getString("iconsize",
													"3")) == 3) {
										IconSize = 72;
										dpi = DisplayMetrics.DENSITY_HIGH;
									} else if (Integer
											.parseInt(preferences.getString("iconsize",
													"3")) == 4) {
										IconSize = 96;
										dpi = DisplayMetrics.DENSITY_XHIGH;
									}

									PackageInfo pi = getPackageManager()
											.getPackageInfo(
													mwm.Enabled_Details.get(
															position)
															.getItemDescription(),
													PackageManager.GET_META_DATA);


									Context otherAppCtx = getApplicationContext()
											.createPackageContext(pi.applicationInfo.packageName,
													Context.CONTEXT_IGNORE_SECURITY);

									// This icon has no fallback, so a lookup failure goes to the
									// error dialog. It is scaled only when a side exceeds the size
									// by more than 10, e.g. with 72 an 80-pixel icon is kept and
									// an 83-pixel one scaled to 72.
									Drawable icon = otherAppCtx
											.getResources().getDrawableForDensity(
													pi.applicationInfo.icon, dpi);

									Bitmap d = ((BitmapDrawable) icon)
											.getBitmap();
									if (d.getHeight() > (IconSize + 10)
											|| d.getWidth() > (IconSize + 10)) {
										Bitmap bitmapScaled = Bitmap
												.createScaledBitmap(d,
														IconSize, IconSize,
														false);
										icon = new BitmapDrawable(
												getResources(), bitmapScaled);
									}

									int width = 0;
									int height = 0;

									// Width and height stay 0 unless custom dimensions are
									// checked.
									if (customdimensionscheckbox.isChecked()) {
										width = Integer.parseInt(widthlabel
												.getText().toString());
										height = Integer.parseInt(heightlabel
												.getText().toString());

									}

									BitmapDrawable bd = (BitmapDrawable) icon;

									Intent shortcutIntent = new Intent();
									shortcutIntent
											.setAction(Intent.ACTION_SEND);
									shortcutIntent
											.putExtra(
													Intent.EXTRA_TEXT,
													"You have to open this shortcut with the Samsung Multi Window Manager.");
									// The shortcut is an ACTION_SEND of the custom type
									// mwm/shortcut carrying the entry's getItemDescription value
									// under "intent", plus the size and pin extras.
									shortcutIntent.setType("mwm/shortcut");

									shortcutIntent
											.putExtra(
													"intent",
													mwm.Enabled_Details
															.get(position)
															.getItemDescription());

									shortcutIntent.putExtra("width", width);
									shortcutIntent.putExtra("height", height);
									shortcutIntent.putExtra("pin",
											pincheckbox.isChecked());

									Intent addIntent = new Intent();
									addIntent
											.putExtra(
													Intent.EXTRA_SHORTCUT_INTENT,
													shortcutIntent);
									addIntent
											.putExtra(
													Intent.EXTRA_SHORTCUT_NAME,
													label.getText().toString());

									addIntent
											.putExtra(
													Intent.EXTRA_SHORTCUT_ICON,
													bd.getBitmap());

									// The result is set only after every step above succeeds; any
									// exception skips it.
									setResult(RESULT_OK, addIntent);

								} catch (Exception e) {

									ShowErrorDialog("" + e);

								}

								// finish runs on both the success and the error path.
								finish();
							}
						});
				// A null listener just dismisses the dialog, leaving the list open for another
				// pick.
				dialog.setNegativeButton(R.string.cancel_buton, null);
				dialog.show();

			}
		});

	}

	/**
	 * Shows the fixed not-compatible message; OK dismisses it and finishes the activity, and any
	 * exception while building or showing the dialog is ignored.
	 */
	void ShowErrorDialog(String error) {

		try {

			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setTitle(R.string.app_name);

			dialog.setMessage(R.string.not_compatible_msg);

			dialog.setCancelable(true);
			dialog.setIcon(R.drawable.icon);
			dialog.setNeutralButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface,
								int which) {
							dialogInterface.dismiss();
							finish();
						}
					});
			dialog.show();

		} catch (Exception e) {
		}
	}

	/**
	 * Holds the RunStartup started in onCreate.
	 */
	AsyncTask<String, Integer, String> mytask;

	/**
	 * doInBackground runs each loading step only if the previous one returned true. The first step
	 * that fails picks the error text, read from the "last_error" preference with a fixed
	 * fallback, and makes the task return null; only full success returns "done".
	 */
	class RunStartup extends AsyncTask<String, Integer, String> {
		protected String doInBackground(String... str) {

			if (mwm.GetFileName(context)) {

				if (mwm.readXML(context)) {
					if (mwm.GetPackages(context)) {
						return "done";
					} else {
						ShowErrorDialog(preferences.getString("last_error",
								"There was a problem loading your packages!"));
					}

				} else {
					ShowErrorDialog(preferences.getString("last_error",
							"There was a problem reading your xml file!"));
				}

			} else {
				ShowErrorDialog(preferences.getString("last_error",
						"There was a problem finding your xml file!"));
			}

			return null;
		}
		
		protected void onProgressUpdate(Integer... progress) {
		}
		
		/**
		 * Runs on the main thread: on "done" the list is sorted with CustomComparator and bound to
		 * lv1, otherwise the error dialog appears. The package check below runs on both outcomes.
		 */
		protected void onPostExecute(String result) {

			if (result == "done") {

				Collections.sort(mwm.Enabled_Details, new CustomComparator());

				lv1.setAdapter(new ItemListBaseAdapter(context,
						mwm.Enabled_Details));
				lv1.invalidateViews();

				pd.dismiss();

			} else {

				pd.dismiss();
				ShowErrorDialog("");
			}

			// Any package name containing "multiwindowmanagerpro" sets "multi_instance" to "true"
			// and "ispro" to true and stops the loop; each package checked before it writes
			// "false", so with no match both stay off. An empty list writes nothing and leaves the
			// old flag.
			final List<ApplicationInfo> packages = getPackageManager()
					.getInstalledApplications(
							PackageManager.GET_META_DATA);

			// Pro features are enabled only when the pro package is installed
			for (ApplicationInfo packageInfo : packages) {

				if (packageInfo.packageName
						.contains("multiwindowmanagerpro")) {

					Settings.System.putString(context.getContentResolver(),
							"multi_instance", "true");

					SharedPreferences.Editor edit = preferences.edit();
					edit.putBoolean("ispro", true);
					edit.commit();

					break;
				} else {

					Settings.System.putString(context.getContentResolver(),
							"multi_instance", "false");

					SharedPreferences.Editor edit = preferences.edit();
					edit.putBoolean("ispro", false);
					edit.commit();

				}

			}

			// Reads the flag just written; when it is off, the notice either opens the store page,
			// trying the market scheme and then http, or just finishes.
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
			}



		}
	}

	// Rounds value to the nearest multiple of "to"
	int round(double value, int to) {
		// e.g. progress 642 with 5: 128.4 rounds to 128, times 5 gives 640.
		return (int) (to * Math.round(value / to));
	}

}
