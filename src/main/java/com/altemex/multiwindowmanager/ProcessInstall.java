/*
 * Handles a newly detected package: if the stored app list already holds it, or it is a system
 * app, the activity just closes. For a user app, a "detectinstalllist" value of 3 enables it
 * straight away, and any other value opens a dialog offering to enable it, create a shortcut and
 * reboot. Enabling adds an ItemDetails to mwm.Enabled_Details, drops matching mwm.Disabled_Details
 * entries and calls mwm.saveXML. The shortcut dialog then broadcasts a launcher install request
 * whose extras match those LaunchShortcut reads, and the reboot choice is carried through to
 * whichever path closes it.
 */
package com.altemex.multiwindowmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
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

public class ProcessInstall extends Activity {
	SharedPreferences preferences;
	String appLabel;
	String pkg;
	Context context;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			preferences = PreferenceManager.getDefaultSharedPreferences(this);
			// The dark dialog theme is set before any dialog is built so the dialogs inherit it.
			if (preferences.getBoolean("darktheme", false) == true) {
				setTheme(android.R.style.Theme_Holo_Dialog_NoActionBar);
			}
			context = this;
			pkg = getIntent().getStringExtra("package");
			// readXML runs only when GetFileName succeeds; if the loaded details already contain
			// the package name, nothing is asked.
			if (mwm.GetFileName(context) && mwm.readXML(context)) {
				if (mwm.XMLFile_Details.contains(pkg)) {
					finish();
					return;
				}
			}
			// An unknown package makes getPackageInfo throw, and the outer catch closes the
			// activity silently.
			final PackageInfo pi = getPackageManager().getPackageInfo(pkg,
					PackageManager.GET_META_DATA);
			appLabel = (String) getPackageManager().getApplicationLabel(
					pi.applicationInfo);

			if (isUserApp(pi.applicationInfo) == true) {
				// Value 3 enables the app without asking, and any other value opens the choice
				// dialog; a non-numeric string throws and ends in the silent close.
				if (Integer.parseInt(preferences.getString(
						"detectinstalllist", "2")) == 3) {
					if (mwm.GetPackages(context)) {
						ItemDetails item_details = new ItemDetails();
						item_details.setName(appLabel);
						item_details.setItemDescription(pkg);
						Drawable icon = pi.applicationInfo.loadIcon(context
								.getPackageManager());
						item_details.setIcon(icon);
						mwm.Enabled_Details.add(item_details);
						for (int i = 0; i < mwm.Disabled_Details.size(); i++) {
							if (mwm.Disabled_Details.get(i).getItemDescription()
									.equals(pkg)) {
								// Decrementing after remove re-checks the slot the next entry
								// shifted into: with [A, pkg, pkg, B], removing index 1 moves the
								// second pkg there, and i returns to 1 after the loop increment.
								mwm.Disabled_Details.remove(i--);
							}
						}
						if (mwm.saveXML(context)) {
							Toast.makeText(
									this,
									"Multi window has been enabled for "
											+ appLabel
											+ ".\nYou must reboot for these changes to take effect.",
									Toast.LENGTH_LONG).show();
						}
					}
					// The activity closes whether or not loading or saving succeeded; the toast
					// appears only on a successful save.
					finish();
				} else {
					AlertDialog.Builder dialog = new AlertDialog.Builder(this);
					final CharSequence[] choices = getResources().getTextArray(
							R.array.install_dialog_array);
					// The array is shared with the listener below and read by the OK handler; by
					// default only the first choice, which gates enabling, is ticked, in the order
					// of install_dialog_array.
					final boolean[] checked = { true, false, false };
					dialog.setTitle(getResources().getString(
							R.string.install_dialog_title)
							+ " " + appLabel);
					dialog.setIcon(R.drawable.icon);
					dialog.setCancelable(false);
					dialog.setMultiChoiceItems(choices, checked,
							new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(
										DialogInterface dialogInterface,
										int which, boolean isChecked) {
									checked[which] = isChecked;
								}
							});
					dialog.setPositiveButton(R.string.ok_button,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									try {
										// The shortcut and reboot choices act only when the first
										// choice is ticked and both loading and saving succeed.
										if (checked[0] == true) {
											if (mwm.GetPackages(context)) {
												ItemDetails item_details = new ItemDetails();
												item_details
														.setName(appLabel);
												item_details
														.setItemDescription(pkg);
												Drawable icon = pi.applicationInfo
														.loadIcon(context
																.getPackageManager());
												item_details
														.setIcon(icon);
												mwm.Enabled_Details
														.add(item_details);
												for (int i = 0; i < mwm.Disabled_Details
														.size(); i++) {
													if (mwm.Disabled_Details
															.get(i)
															.getItemDescription()
															.equals(pkg)) {
														mwm.Disabled_Details
																.remove(i--);
													}
												}
												if (mwm.saveXML(context)) {
													// A shortcut takes precedence and receives the
													// reboot choice, so a reboot waits until the
													// shortcut dialog is answered; reboot alone goes
													// straight to reboot.DoReboot.
													if (checked[1] == true) {
														MakeShortcut(checked[2]);
													} else if (checked[2] == true) {
														reboot.DoReboot(context);
													} else {
														finish();
													}
												} else {
													finish();
												}
											} else {
												finish();
											}
										} else {
											finish();
										}
									} catch (Exception ex) {
										Toast.makeText(context, "" + ex, Toast.LENGTH_LONG).show();
										finish();
									}
								}
							});

					dialog.setNegativeButton(R.string.cancel_buton,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// Cancel adds nothing, but still loads and saves the package
									// lists before closing.
									if (mwm.GetPackages(context)) {
										mwm.saveXML(context);
									}
									finish();
								}
							});
					dialog.show();
				}
			} else {
				finish();
			}
		} catch (Exception ex) {
			finish();
		}

	}

	/**
	 * Returns true only when neither system flag is set; an updated preinstalled app carries
	 * FLAG_UPDATED_SYSTEM_APP and counts as a system app here.
	 */
	boolean isUserApp(ApplicationInfo ai) {
		int mask = ApplicationInfo.FLAG_SYSTEM
				| ApplicationInfo.FLAG_UPDATED_SYSTEM_APP;
		return (ai.flags & mask) == 0;
	}

	/**
	 * Shows a shortcut dialog built from R.layout.shortcut, pre-filled with the app label and the
	 * saved custom size. Confirming broadcasts an install-shortcut request; every exit, including
	 * errors and Cancel, then either finishes the activity or, when doreboot is true, waits 2.5
	 * seconds and calls reboot.DoReboot.
	 */
	void MakeShortcut(final boolean doreboot) {
		LayoutInflater factory = LayoutInflater.from(context);
		final View textEntryView = factory
				.inflate(R.layout.shortcut, null);
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setCancelable(false);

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

		// Sliders and labels start from the saved customheight and customwidth, 400 and 640 by
		// default; the labels show them unrounded until a slider moves.
		heightslider.setProgress(preferences.getInt("customheight", 400));
		widthslider.setProgress(preferences.getInt("customwidth", 640));
		heightlabel
				.setText("" + preferences.getInt("customheight", 400));
		widthlabel.setText("" + preferences.getInt("customwidth", 640));

		label.setText(appLabel);
		
		final LinearLayout dimensionlayout = (LinearLayout) textEntryView.findViewById(R.id.custom_dimensions_layout);
		final CheckBox customdimensionscheckbox = (CheckBox) textEntryView
				.findViewById(R.id.checkBox2);

		// The size controls show only while this box is ticked, and only then are the label values
		// used for the shortcut.
		customdimensionscheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked){
					dimensionlayout.setVisibility(View.VISIBLE);
				} else {
					dimensionlayout.setVisibility(View.GONE);
				}
			}
		});
		
		heightslider
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar arg0,
							int progress, boolean arg2) {
						// The label, not the slider, holds the value parsed later, rounded to a
						// multiple of 5: progress 403 shows 405.
						heightlabel
								.setText(""
										+ round(progress,
												5));
					}
				});

		widthslider
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar arg0) {
					}

					@Override
					public void onProgressChanged(SeekBar arg0,
							int progress, boolean arg2) {
						widthlabel.setText(""
								+ round(progress, 5));
					}
				});

		Drawable icon; 
		// The dialog icon comes from the target app's own resources at medium density, scaled down
		// to 48x48 if larger.
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(pkg,
					PackageManager.GET_META_DATA);
			final Context otherAppCtx = getApplicationContext()
					.createPackageContext(pi.applicationInfo.packageName,
							Context.CONTEXT_IGNORE_SECURITY);

			icon = otherAppCtx.getResources().getDrawableForDensity(
					pi.applicationInfo.icon, DisplayMetrics.DENSITY_MEDIUM);
			// The cast fails for icons that are not BitmapDrawable; the catch then shows the error
			// and uses this app's icon instead.
			Bitmap d = ((BitmapDrawable) icon).getBitmap();
			if (d.getHeight() > 48 || d.getWidth() > 48) {
				Bitmap bitmapScaled = Bitmap.createScaledBitmap(d, 48, 48, false);
				icon = new BitmapDrawable(getResources(), bitmapScaled);
			}
		} catch (Exception ex) {
			Toast.makeText(context, ""+ex, Toast.LENGTH_LONG).show();
			icon = getResources().getDrawable(R.drawable.icon); 
		}

		dialog.setIcon(icon);
		dialog.setTitle(R.string.create_shortcut_button);
		dialog.setView(textEntryView);

		dialog.setPositiveButton(R.string.create_shortcut_button,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							Drawable icon;
							int IconSize = 72;
							int dpi = DisplayMetrics.DENSITY_HIGH;
							// "iconsize" picks pixel size and density: 1 gives 36 and low, 2 gives
							// 48 and medium, 3 gives 72 and high, 4 gives 96 and xhigh; any other
							// number keeps the 72 and high defaults.
							if (Integer.parseInt(preferences.getString(
									"iconsize", "3")) == 1) {
								IconSize = 36;
								dpi = DisplayMetrics.DENSITY_LOW;
							} else if (Integer.parseInt(preferences.getString(
									"iconsize", "3")) == 2) {
								IconSize = 48;
								dpi = DisplayMetrics.DENSITY_MEDIUM;
							} else if (Integer.parseInt(preferences.getString(
									"iconsize", "3")) == 3) {
								IconSize = 72;
								dpi = DisplayMetrics.DENSITY_HIGH;
							} else if (Integer.parseInt(preferences.getString(
									"iconsize", "3")) == 4) {
								IconSize = 96;
								dpi = DisplayMetrics.DENSITY_XHIGH;
							}
							PackageInfo pi = getPackageManager()
									.getPackageInfo(pkg,
											PackageManager.GET_META_DATA);
							final Context otherAppCtx = getApplicationContext()
									.createPackageContext(
											pi.applicationInfo.packageName,
											Context.CONTEXT_IGNORE_SECURITY);

							icon = otherAppCtx.getResources()
									.getDrawableForDensity(
											pi.applicationInfo.icon, dpi);

							Bitmap d = ((BitmapDrawable) icon).getBitmap();
							// A margin of 10 pixels avoids rescaling near-fits: with IconSize 72,
							// an 80-pixel icon is kept and an 83-pixel one becomes 72x72.
							if (d.getHeight() > IconSize + 10
									|| d.getWidth() > IconSize + 10) {
								Bitmap bitmapScaled = Bitmap.createScaledBitmap(
										d, IconSize, IconSize, false);
								icon = new BitmapDrawable(getResources(),
										bitmapScaled);
							}

							// Zero width and height are sent when custom size is off;
							// LaunchShortcut treats width 0 as no window bounds.
							int width = 0;
							int height = 0;
							
							if (customdimensionscheckbox.isChecked()){
								width = Integer
										.parseInt(widthlabel.getText()
												.toString());
								height = Integer
										.parseInt(heightlabel
												.getText()
												.toString());
							}

							BitmapDrawable bd = (BitmapDrawable) icon;
							Intent shortcutIntent = new Intent();
							shortcutIntent.setAction(Intent.ACTION_SEND);
							shortcutIntent
									.putExtra(
											Intent.EXTRA_TEXT,
											"You have to open this shortcut with the Samsung Multi Window Manager.");
							// The "intent", "width", "height" and "pin" extras use the names
							// LaunchShortcut reads, with "intent" holding the package name.
							shortcutIntent.setType("mwm/shortcut");
							shortcutIntent.putExtra("intent", pkg);
							shortcutIntent.putExtra("width", width);
							shortcutIntent.putExtra("height", height);

							shortcutIntent.putExtra("pin", pincheckbox
									.isChecked());

							Intent addIntent = new Intent();
							addIntent.putExtra(
									Intent.EXTRA_SHORTCUT_INTENT,
									shortcutIntent);
							addIntent.putExtra(
									Intent.EXTRA_SHORTCUT_NAME,
									label.getText().toString());
							addIntent.putExtra(
									Intent.EXTRA_SHORTCUT_ICON,
									bd.getBitmap());
							// The shortcut appears only if a launcher receives this broadcast
							// action.
							addIntent
									.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
							getApplicationContext()
									.sendBroadcast(addIntent);

							if (doreboot == true) {
								Thread.sleep(2500); // Give it time for the
													// shortcut to be
													// created
								reboot.DoReboot(context);
							} else {
								finish();
							}
						} catch (Exception ex) {
							// Even when building the shortcut fails, the reboot choice from the
							// first dialog is still honored after the same pause.
							if (doreboot == true) {
								try {
									Thread.sleep(2500);
								} catch (InterruptedException e) {
								}
								reboot.DoReboot(context);
							} else {
								finish();
							}
						}
					}
				});

		dialog.setNegativeButton(R.string.cancel_buton,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Cancelling the shortcut still carries out the reboot chosen earlier.
						if (doreboot == true) {
							try {
								Thread.sleep(2500);
							} catch (InterruptedException e) {
							}
							reboot.DoReboot(context);
						} else {
							finish();
						}
					}
				});
		dialog.show();
	}

	/**
	 * Rounds to the nearest multiple of step: with step 5, 402 gives 80.4, rounded to 80, so 400;
	 * 403 gives 80.6, so 405.
	 */
	int round(double value, int step) {
		return (int) (Math.round(value / step) * step);
	}
}
