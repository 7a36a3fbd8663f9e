/*
 * Shows two lists of apps, enabled and disabled for the multi-window feature, and lets the user
 * move entries between them, save the result, back it up or restore it, create launcher shortcuts
 * and patch a system apk. Startup runs only when an su binary is found. RunStartup loads the saved
 * XML and the installed packages off the UI thread, then binds both ListViews to the shared
 * mwm.Enabled_Details and mwm.Disabled_Details lists, so each later move edits those lists in
 * place and only redraws the views. Any edit clears saved, and the back key, the save menu item
 * and a settings change read it to decide whether to offer saving. After loading, CheckForPatch
 * can lead through ShowDevices and ShowFirmwares to ApplyPatch, which copies an asset over a
 * system apk with su.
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
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Collator;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class Main extends Activity {

	/**
	 * lv1 is bound to mwm.Enabled_Details (view id enabled) and lv2 to mwm.Disabled_Details (view
	 * id disabled).
	 */
	public ListView lv1;
	public ListView lv2;
	public ItemListBaseAdapter adapter;
	/**
	 * Handle of the latest RunStartup run, started from onCreate and again after a restore.
	 */
	AsyncTask<String, Integer, String> mytask;
	AsyncTask<String, Integer, String> applypatch;

	public Context context;
	/**
	 * Progress dialog shown while RunStartup or ApplyPatch works; each task's onPostExecute
	 * dismisses it.
	 */
	public  ProgressDialog pd;
	SharedPreferences preferences;
	TextView tvEnableAll ;
	TextView tvDisableAll ;
	Menu  MainMenu;

	/**
	 * Stays true until a list move, enable-all, disable-all or restore; it is set back to true
	 * only where mwm.saveXML is called.
	 */
	public Boolean saved = true;
	public String XMLKeyData = "";
	/**
	 * theme and portraitsidebyside hold the preference values read in onCreate; onActivityResult
	 * compares the current preferences against them to see whether settings changed either one.
	 */
	Boolean theme;
	Boolean portraitsidebyside;


	/**
	 * Labels for ShowDevices; their order fixes the index that ShowFirmwares maps to note, note2,
	 * note8 and s3.
	 */
	String[] devices = {"Galaxy Note", "Galaxy Note 2", "Galaxy Note 8","Galaxy S3"};
	String[] note = {"GT-N7000"};
	String[] note2 = {"GT-N7100", "GT-N7105", "SGH-I317", "SCH-I605", "SGH-T889","SHV-E250", "SPH-L900"};
	String[] s3 = {"GT-I9300", "GT-I9305", "SCH-I939", "SGH-T999", "SHV-E210","SPH-L710", "SynergyROM"};
    String[] note8 = {"GT-N5100"};


	/**
	 * Firmware names for which ApplyPatch copies nothing and reports that no patch is needed.
	 */
	List<String> nopatch = Arrays.asList("SCH-I605","GT-N5100","SGH-T999","SPH-L710");

	/**
	 * Set by ShowFirmwares and indexed by its Apply Patch button with the checked position.
	 */
	String[] firmwares = null;
	String firmware = null;

	/**
	 * Handles the return from the settings screen opened with request code 0xE110. The theme is
	 * applied only in onCreate, before the layout is inflated, so a change to either preference is
	 * shown by finishing the activity and starting it again with its own intent. When neither
	 * preference changed, nothing happens.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);


		if (requestCode == 0xE110) {
			try{
				if(preferences.getBoolean("darktheme", false) != theme || preferences.getBoolean("portraitsidebyside", false) != portraitsidebyside){
					// With unsaved edits the user chooses: Yes calls mwm.saveXML and marks the
					// lists saved before restarting, and No restarts without calling saveXML.
					if(!saved){
						new AlertDialog.Builder(this)
						.setIcon(android.R.drawable.ic_dialog_alert)
						.setTitle(R.string.restart_required_title)
						.setMessage(R.string.restart_required_msg)  
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
						{  
							public void onClick(DialogInterface dialog, int which) 
							{
								if(!mwm.saveXML(context)){ ShowErrorDialog("");}
								saved = true;
								Intent intent = getIntent();
								finish();
								startActivity(intent);

							}

						})  
						.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
						{  
							public void onClick(DialogInterface dialog, int which) 
							{
								Intent intent = getIntent();
								finish();
								startActivity(intent);
							}  
						})
						.show();
					}
					else{
						Intent intent = getIntent();
						finish();
						startActivity(intent);
					}
				}
			} catch (Exception e) {  
				ShowErrorDialog("" + e);
			} 
		}
	}

	/**
	 * Re-applies the list arrangement after rotation. Landscape always puts the two lists side by
	 * side.
	 */
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		LinearLayout MainLayout = (LinearLayout) findViewById(R.id.MainLayout);
		LinearLayout DisabledLayout = (LinearLayout) findViewById(R.id.DisabledLayout);
		LinearLayout EnabledLayout = (LinearLayout) findViewById(R.id.EnabledLayout);
		if( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ){
			MainLayout.setOrientation(LinearLayout.HORIZONTAL);
			// Width 0, height MATCH_PARENT and weight 1 give each list half the width.
			DisabledLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			EnabledLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
		}
		else if( newConfig.orientation == Configuration.ORIENTATION_PORTRAIT && !preferences.getBoolean("portraitsidebyside", false) ){
			MainLayout.setOrientation(LinearLayout.VERTICAL);
			// Width MATCH_PARENT, height 0 and weight 1 give each list half the height.
			DisabledLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
			EnabledLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		}

	}

	
	
	
	/**
	 * setTheme has to run before setContentView so the dark theme reaches the inflated views. Both
	 * preferences are copied into fields for the later comparison in onActivityResult.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		if(preferences.getBoolean("darktheme", false)){
			setTheme(android.R.style.Theme_Holo);
			theme = true;
		}
		else{
			theme = false;
		}
		if(preferences.getBoolean("portraitsidebyside", false)){
			portraitsidebyside = true;
		}
		else{
			portraitsidebyside = false;
		}
		try{
			context = this;
			setContentView(R.layout.main2);
			// Check device configuration
			LinearLayout MainLayout = (LinearLayout) findViewById(R.id.MainLayout);
			LinearLayout DisabledLayout = (LinearLayout) findViewById(R.id.DisabledLayout);
			LinearLayout EnabledLayout = (LinearLayout) findViewById(R.id.EnabledLayout);
			// Same arrangement rules as onConfigurationChanged, taken from the starting
			// orientation; in portrait with side-by-side on, the layout file's own params are
			// kept.
			if( getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ){
				MainLayout.setOrientation(LinearLayout.HORIZONTAL);
				DisabledLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
				EnabledLayout.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));
			}
			else if(!preferences.getBoolean("portraitsidebyside", false) ){
				MainLayout.setOrientation(LinearLayout.VERTICAL);
				DisabledLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
				EnabledLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

			}

			// Check theme
			if( theme ){
				ImageView divider = (ImageView) findViewById(R.id.imageView2);
				divider.setImageResource(android.R.drawable.divider_horizontal_dark);

				TextView header1 = (TextView) findViewById(R.id.TextView01);
				TextView header2 = (TextView) findViewById(R.id.TextView03);
				TextView header3 = (TextView) findViewById(R.id.TextViewDisableAll);
				TextView header4 = (TextView) findViewById(R.id.TextViewEnableAll);
				
				header1.setBackground(getResources().getDrawable(R.drawable.header_dark));
				header2.setBackground(getResources().getDrawable(R.drawable.header_dark));
				
				header1.setTextColor(Color.parseColor("#555555"));
				header2.setTextColor(Color.parseColor("#555555"));
				header3.setTextColor(Color.parseColor("#555555"));
				header4.setTextColor(Color.parseColor("#555555"));
			}

			// Check for root
			if(new File("/system/bin/su").exists() || new File("/system/xbin/su").exists()){
				// isphone records whether the system apk that ApplyPatch replaces is present;
				// together with ispro it decides whether the save dialogs offer the
				// restart-service button.
				if(new File("/system/app/FlashBarService.apk").exists()){
					preferences.edit().putBoolean("isphone", true).commit();
				}
				else{
					preferences.edit().putBoolean("isphone", false).commit();
				}	
				// Every thing looks good continue with app
				pd = ProgressDialog.show(this, "", getResources().getString(R.string.apps_loading_msg));
				// RunStartup starts before the views and listeners below are looked up, yet its
				// onPostExecute reads lv1, lv2 and both text views. That is still in order:
				// onPostExecute is posted to the UI thread, so it cannot run until onCreate has
				// returned and these fields are set.
				mytask = new RunStartup().execute("");
				tvEnableAll = (TextView) findViewById(R.id.TextViewEnableAll);
				tvDisableAll = (TextView) findViewById(R.id.TextViewDisableAll);
				lv1 = (ListView) findViewById(R.id.enabled);
				lv2 = (ListView) findViewById(R.id.disabled);	
				lv1.setOnItemClickListener(new OnItemClickListener()
				{   
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{  
						// Native entries can't be disabled
						if(mwm.Enabled_Details.get(position).getName().contains("(Native)")){}
						else{
							// Moves the tapped enabled entry to the disabled list. It is added
							// before being removed at the same position, and only the receiving
							// list is re-sorted, because removal keeps the other list's order.
							// Entries whose name contains "(Native)" are never moved.
							mwm.Disabled_Details.add(mwm.Enabled_Details.get(position));
							mwm.Enabled_Details.remove(position);
							Collections.sort(mwm.Disabled_Details,new CustomComparator());

							// The adapters wrap these same list objects, so redrawing the views is
							// enough and no new adapter is needed.
							lv1.invalidateViews();
							lv2.invalidateViews();

							saved = false;
							// Disable-all hides once nothing is left enabled; enable-all becomes
							// visible because the disabled list now has at least one entry.
							if( mwm.Enabled_Details.size() < 1 ) { tvDisableAll.setVisibility(View.INVISIBLE); }
							tvEnableAll.setVisibility(View.VISIBLE);
						}


					}    
				});
				lv1.setOnItemLongClickListener(new OnItemLongClickListener() {

					// A long press opens the shortcut dialog, and only when the ispro preference
					// is set; otherwise the press does nothing here.
					public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Only pro can use this feature
						if(preferences.getBoolean("ispro", false) ){ 
							final int index = arg2;					
							final  View textEntryView = LayoutInflater.from(context).inflate(R.layout.shortcut, null);
							AlertDialog.Builder dialog=new AlertDialog.Builder(context);


							final EditText label = (EditText) textEntryView.findViewById(R.id.editText2);
							SeekBar heightslider = (SeekBar) textEntryView.findViewById(R.id.seekBar1);
							SeekBar widthslider = (SeekBar) textEntryView.findViewById(R.id.seekBar2);
							CheckBox pincheckbox = (CheckBox) textEntryView.findViewById(R.id.checkBox1);


							// The label starts as the entry's name without the " (Native)" suffix,
							// so "Browser (Native)" becomes "Browser".
							label.setText(mwm.Enabled_Details.get(index).getName().replace(" (Native)", ""));

							final TextView heightlabel = (TextView) textEntryView.findViewById(R.id.tvHeightValue);
							final TextView widthlabel = (TextView) textEntryView.findViewById(R.id.tvWidthValue);
							final LinearLayout dimensionlayout = (LinearLayout) textEntryView.findViewById(R.id.custom_dimensions_layout);        
							final CheckBox customdimensionscheckbox = (CheckBox) textEntryView.findViewById(R.id.checkBox2);

							// Sliders and labels start at the stored customheight and customwidth,
							// 400 and 640 when unset. The labels first show the stored value
							// unrounded; only later slider moves are rounded.
							heightslider.setProgress(preferences.getInt("customheight", 400));
							widthslider.setProgress(preferences.getInt("customwidth", 640));

							heightlabel.setText(""+preferences.getInt("customheight", 400));
							widthlabel.setText(""+preferences.getInt("customwidth", 640));

							customdimensionscheckbox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

								public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
									if(isChecked){ dimensionlayout.setVisibility(android.view.View.VISIBLE); }
									else{ dimensionlayout.setVisibility(android.view.View.GONE); }
								}
							});

							heightslider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

								public void onStopTrackingTouch(SeekBar seekBar) {}

								public void onStartTrackingTouch(SeekBar seekBar) {}

								public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {

									// The label shows the slider value rounded to a multiple of 5,
									// so 643 shows 645. The shortcut later reads this label, not
									// the slider.
									heightlabel.setText("" + round(progress, 5));

								}
							});

							widthslider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

								public void onStopTrackingTouch(SeekBar seekBar) {}

								public void onStartTrackingTouch(SeekBar seekBar) {}

								public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {

									widthlabel.setText("" + round(progress, 5));

								}
							});

							// Dialog icon: the app's icon at medium density, scaled to 48 by 48
							// when either side is larger; the entry's item description is used as
							// the package name. Any failure, including an icon that is not a
							// BitmapDrawable, falls back to the icon the list entry already holds.
							Drawable icon;
							try {
								PackageInfo pi = getPackageManager().getPackageInfo(mwm.Enabled_Details.get(index).getItemDescription() , PackageManager.GET_META_DATA);
								Context otherAppCtx = getApplicationContext().createPackageContext(
										pi.applicationInfo.packageName, Context.CONTEXT_IGNORE_SECURITY );
								icon = otherAppCtx.getResources().getDrawableForDensity(pi.applicationInfo.icon, DisplayMetrics.DENSITY_MEDIUM);
								Bitmap d = ((BitmapDrawable) icon).getBitmap();
								if(d.getHeight() > 48 || d.getWidth() > 48){
									Bitmap bitmapScaled = Bitmap.createScaledBitmap(d, 48, 48, false);
									icon = new BitmapDrawable(getResources(), bitmapScaled);
								}
							} catch (Exception e1) {

								icon =mwm.Enabled_Details.get(index).getIcon();
							}

							dialog.setIcon(icon);
							dialog.setTitle(R.string.create_shortcut_button);
							dialog.setView(textEntryView);
							dialog.setPositiveButton(R.string.create_shortcut_button, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int whichButton){


									try{
										Drawable icon;
										// The iconsize preference picks size and density: "1"
										// gives 36 at low, "2" 48 at medium, "3" (the default) 72
										// at high, and "4" 96 at extra-high. Any other value keeps
										// 72 at high.
										int dpi = DisplayMetrics.DENSITY_HIGH;
										int IconSize = 72;
										if(Integer.parseInt(preferences.getString("iconsize", "3"))==1){	IconSize = 36;dpi=DisplayMetrics.DENSITY_LOW;}
										else if(Integer.parseInt(preferences.getString("iconsize", "3"))==2){IconSize = 48;dpi=DisplayMetrics.DENSITY_MEDIUM;}
										else if(Integer.parseInt(preferences.getString("iconsize", "3"))==3){IconSize = 72;dpi = DisplayMetrics.DENSITY_HIGH;}
										else if(Integer.parseInt(preferences.getString("iconsize", "3"))==4){IconSize = 96;dpi = DisplayMetrics.DENSITY_XHIGH;}
										
										PackageInfo pi = getPackageManager().getPackageInfo(mwm.Enabled_Details.get(index).getItemDescription(), PackageManager.GET_META_DATA);
										Context otherAppCtx = getApplicationContext().createPackageContext(
												pi.applicationInfo.packageName, Context.CONTEXT_IGNORE_SECURITY);
										icon = otherAppCtx.getResources().getDrawableForDensity(
												pi.applicationInfo.icon, dpi);
										Bitmap d = ((BitmapDrawable) icon).getBitmap();
										// Scaling happens only beyond a 10 pixel margin: with size
										// 72, an 80 pixel bitmap is kept and a 96 pixel one
										// becomes 72 by 72.
										if(d.getHeight() > IconSize +10 || d.getWidth() > IconSize +10){
											Bitmap bitmapScaled = Bitmap.createScaledBitmap(d, IconSize, IconSize, false);
											icon = new BitmapDrawable(getResources(), bitmapScaled);
										}
										// Width and height stay 0 unless custom dimensions is
										// ticked; then they are parsed from the rounded labels,
										// for example "645".
										int width = 0;
										int height = 0;
										if(customdimensionscheckbox.isChecked()){
											width = Integer.parseInt(widthlabel.getText().toString());
											height = Integer.parseInt(heightlabel.getText().toString());
										}
										// Build the shortcut
										BitmapDrawable bd = (BitmapDrawable) icon;

										// EXTRA_SHORTCUT_INTENT makes this the intent the launcher
										// fires on a tap: ACTION_SEND with type "mwm/shortcut",
										// carrying the package name, the chosen size and the pin
										// flag as extras.
										Intent shortcutIntent = new Intent();
										shortcutIntent.setAction(Intent.ACTION_SEND);
										shortcutIntent.putExtra(Intent.EXTRA_TEXT , "You have to open this shortcut with the Samsung Multi Window Manager.");
										shortcutIntent.setType("mwm/shortcut");
										shortcutIntent.putExtra("intent", mwm.Enabled_Details.get(index).getItemDescription());
										shortcutIntent.putExtra("width", width);
										shortcutIntent.putExtra("height", height);
										shortcutIntent.putExtra("pin", pincheckbox.isChecked());



										// The INSTALL_SHORTCUT broadcast asks the launcher to add
										// an icon with the typed label and the bitmap prepared
										// above.
										Intent addIntent = new Intent();
										addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
										addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, label.getText().toString());
										addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, bd.getBitmap());
										addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
										getApplicationContext().sendBroadcast(addIntent);
									}
									catch (Exception e) {
										 ShowErrorDialog("" + e);
									}
								}
							});
							dialog.setNegativeButton(R.string.cancel_buton, null);
							dialog.show();
						}
						return false;
					}
				});
				lv2.setOnItemClickListener(new OnItemClickListener()
				{   
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
					{  

						// Move item
						mwm.Enabled_Details.add(mwm.Disabled_Details.get(position));
						// Moves a tapped disabled entry back to the enabled list in the same
						// add-then-remove order; there is no "(Native)" check on this side.
						mwm.Disabled_Details.remove(position);
						Collections.sort(mwm.Enabled_Details,new CustomComparator());

						lv1.invalidateViews();
						lv2.invalidateViews();

						saved = false;
						if( mwm.Disabled_Details.size() < 1 ) { tvEnableAll.setVisibility(View.INVISIBLE); }
						tvDisableAll.setVisibility(View.VISIBLE);



					}    
				} );
				// After confirmation, enable-all moves every disabled entry into the enabled list
				// and empties the disabled one. As with single moves, nothing is written until a
				// save.
				tvEnableAll.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						AlertDialog.Builder dialog=new AlertDialog.Builder(context);
						dialog.setTitle(R.string.enable_all);
						dialog.setMessage(getResources().getString(R.string.enable_all_msg) + "\n" + getResources().getString(R.string.no_change_till_save));
						dialog.setIcon(R.drawable.icon);
						dialog.setPositiveButton(R.string.enable_all, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialogInterface, int which) {

								mwm.Enabled_Details.addAll(mwm.Disabled_Details);
								mwm.Disabled_Details.clear();
								Collections.sort(mwm.Enabled_Details,new CustomComparator());

								lv1.invalidateViews();
								lv2.invalidateViews();

								saved = false;

								tvEnableAll.setVisibility(View.INVISIBLE);
								tvDisableAll.setVisibility(View.VISIBLE);

							}
						});         
						dialog.setNegativeButton(R.string.cancel_buton, null);
						dialog.show();

					}
				});
				tvDisableAll.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {

						AlertDialog.Builder dialog=new AlertDialog.Builder(context);
						dialog.setTitle(R.string.disable_all);
						dialog.setMessage(getResources().getString(R.string.disable_all_msg) + "\n" + getResources().getString(R.string.no_change_till_save));
						dialog.setIcon(R.drawable.icon);
						dialog.setPositiveButton(R.string.disable_all, new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialogInterface, int which) {
								try {

									// Entries are copied during the loop and taken out of the
									// enabled list only afterwards, so indices do not shift while
									// iterating. removeAll then drops every enabled entry equal to
									// one in the disabled list, which leaves only native entries.
									int i = 0;
									for ( i = 0; i < mwm.Enabled_Details.size(); i++) 
									{
										// Native entries can't be disabled
										if(!mwm.Enabled_Details.get(i).getName().contains("(Native)")){
											mwm.Disabled_Details.add(mwm.Enabled_Details.get(i));
										}

									}

									mwm.Enabled_Details.removeAll(mwm.Disabled_Details);
									Collections.sort(mwm.Disabled_Details,new CustomComparator());
									lv1.invalidateViews();
									lv2.invalidateViews();

									saved = false;
									
									// Disable-all is hidden here even when native entries remain
									// enabled.
									tvDisableAll.setVisibility(View.INVISIBLE);
									tvEnableAll.setVisibility(View.VISIBLE);


								} 
								catch (Exception e) {
									ShowErrorDialog("" + e);
								}
							}
						});          
						dialog.setNegativeButton(R.string.cancel_buton, null);
						dialog.show();


					}
				});

			}
			else{
				// Not rooted
				ShowErrorDialog("This app requires root privelages!\n\n" +
						"Please root your device and try again.\n\n" +
						"If you do not know what this means...please do a Google search for \"Rooting android\"...Don't email me for instructions.");
			}
		}
		catch(Exception e){
			ShowErrorDialog("Main: " + e);
		}

	}

	/**
	 * Runs once startup has loaded the lists. A release string containing "4.1.1" gets a dialog
	 * whose OK closes the activity. One containing "4.2" skips the check. Any other release shows
	 * the patch prompt only if mwm_patch_version is below 2, the system apk exists and neverpatch
	 * is unset.
	 */
	void CheckForPatch(){
		try{
			String deviceVersion = android.os.Build.VERSION.RELEASE;
			if( deviceVersion.contains("4.1.1")){
				new AlertDialog.Builder(this)
				.setTitle("Incompatible Android Version")
				.setMessage("This app requires at least Android version 4.1.2")
				.setIcon(R.drawable.icon)
				.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogInterface, int which) {
						finish();

					}
				})
				.show();

			}
			else if( !deviceVersion.contains("4.2") ){
				// Check for mwm patch
				if(preferences.getInt("mwm_patch_version", 0) < 2 && new File("/system/app/FlashBarService.apk").exists() && !preferences.getBoolean("neverpatch", false)){
					new AlertDialog.Builder(this)
					.setTitle(R.string.patch_needed)
					.setMessage(getResources().getString(R.string.patch_needed_msg_line1) +"\n\n"+getResources().getString(R.string.patch_needed_msg_line2)+ "\n\n" + getResources().getString(R.string.patch_needed_msg_line3))
					.setIcon(R.drawable.icon)
					.setPositiveButton(R.string.ok_button, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialogInterface, int which) {
							ShowDevices();
						}
					})
					.setNeutralButton(R.string.later, null)
					.setNegativeButton(R.string.never, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							preferences.edit().putBoolean("neverpatch", true).commit();
						}
					})
					.show();
				}
			}

		}
		catch(Exception e){
			ShowErrorDialog("" + e);
		}
	}

	void ShowDevices(){
		try
		{
			// Device picker with nothing preselected; Next passes the checked index to
			// ShowFirmwares and Cancel ends the flow.
			new AlertDialog.Builder(this)
			.setCancelable(false)
			.setTitle("Choose Your Device...")					
			.setSingleChoiceItems(devices, -1, null)
			.setPositiveButton("Next", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface diaInterface,
						int which) {
					int selectedPosition = ((AlertDialog)diaInterface).getListView().getCheckedItemPosition();
					// selectedPosition is -1 when nothing is checked: the devices are asked again.
					if (selectedPosition < 0) {
						ShowDevices();
						return;
					}
					ShowFirmwares(selectedPosition);
				}
			})
			.setNegativeButton("Cancel", null)
			.show();
		}
		catch (Exception e)
		{
			Toast.makeText(this, "" +e, Toast.LENGTH_LONG).show();
		}

	}
	void ShowFirmwares(final int device){
		firmwares = null;
		// Indexes follow the order of devices: 0 picks note, 1 note2, 2 note8 and 3 s3. Any other
		// index leaves firmwares null.
		switch (device) {
		case 0:
			firmwares = note;
			break;
		case 1:
			firmwares = note2;
			break;
		case 2:
			firmwares = note8;
			break;
		case 3:
			firmwares = s3;
			break;
		default:
			break;
		}

		new AlertDialog.Builder(this)
		.setCancelable(false)
		.setTitle("Choose Your Firmware...")					
		.setSingleChoiceItems(firmwares, -1, null)
		.setPositiveButton("Apply Patch", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface diaInterface,
					int which) {
				int selectedPosition = ((AlertDialog)diaInterface).getListView().getCheckedItemPosition();
				// With nothing checked the firmwares are asked again.
				if (selectedPosition < 0) {
					ShowFirmwares(device);
					return;
				}
				// The progress dialog opens before ApplyPatch starts, and ApplyPatch.onPostExecute
				// dismisses it; the chosen firmware name is the task's only parameter.
				pd = ProgressDialog.show(context, "", "Please wait while your system is patched...");
				new ApplyPatch().execute(firmwares[selectedPosition]);


			}
		})
		.setNeutralButton("Back", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface diaInterface,
					int which) {
				ShowDevices();
			}
		})
		.setNegativeButton("Cancel", null)
		.show();
	}

	/**
	 * Intercepts Back only with unsaved edits and when this activity is the task root; every other
	 * key or case goes to the default handling. Returning true consumes the key, so the activity
	 * stays open until a dialog button finishes it.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event)  
	{
		boolean handled = false;
		if (!saved && keyCode == KeyEvent.KEYCODE_BACK && isTaskRoot())
		{
			final String msg = getResources().getString(R.string.save_msg_line1) + "\n" + getResources().getString(R.string.save_msg_line2);

			new AlertDialog.Builder(this)
			.setIcon(android.R.drawable.ic_dialog_alert)
			.setTitle(R.string.quit)
			.setMessage(R.string.really_quit)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
			{  
				public void onClick(DialogInterface dialog, int which) 
				{
					// Yes saves, then asks about a reboot: Yes calls reboot.DoReboot, the
					// restart-service button appears only when both ispro and isphone are set, and
					// No finishes the activity.
					if(!mwm.saveXML(context)){ ShowErrorDialog("");}
					saved = true;
					AlertDialog.Builder dialogbox = new AlertDialog.Builder(context);
					dialogbox.setIcon(R.drawable.icon);
					dialogbox.setTitle(R.string.saved_title);
					dialogbox.setMessage(msg);
					dialogbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
					{  
						public void onClick(DialogInterface dialog, int which) 
						{
							reboot.DoReboot(context);
						}  
					});
					if(preferences.getBoolean("ispro", false) && preferences.getBoolean("isphone", false)){
						dialogbox.setNeutralButton(R.string.restartservice, new DialogInterface.OnClickListener() 
						{  
							public void onClick(DialogInterface dialog, int which) 
							{
			            		reboot.RestartService(context);
							}  
						});
					}
					dialogbox.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
					{  
						public void onClick(DialogInterface dialog, int which) 
						{
							finish();
						}  
					});
					dialogbox.show();

				}

			})  
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() 
			{  
				public void onClick(DialogInterface dialog, int which) 
				{
					// No finishes the activity without calling mwm.saveXML.
					finish();
				}  
			})
			.show();
			handled = true;
		}
		else{
			handled = super.onKeyDown(keyCode, event);
		}

		return handled;
	}

	/**
	 * Shows the given text as the message. OK dismisses the dialog and finishes the activity, so
	 * every error reported this way ends the screen, while cancelling with Back leaves it open.
	 * Exceptions while building the dialog are swallowed.
	 */
	void ShowErrorDialog(String error){
		try{
			AlertDialog.Builder dialog=new AlertDialog.Builder(context);
			dialog.setTitle(R.string.app_name);
			dialog.setMessage(error);
			dialog.setCancelable(true);
			dialog.setIcon(R.drawable.icon);
			dialog.setNeutralButton(R.string.ok_button, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialogInterface, int which) {
					dialogInterface.dismiss();
					finish();
				}
			});
			dialog.show();
		}
		catch(Exception e){}
	}

	/**
	 * Loads the lists off the UI thread and binds them on it. The result is the string "done" on
	 * success and an error message otherwise.
	 */
	class RunStartup extends AsyncTask<String, Integer, String>
	{

		@Override
		protected String doInBackground(String... params) {
			// Parameter "skip", used after a restore, only refreshes the installed packages and
			// reports a fixed message on failure. Any other value first needs mwm.GetFileName to
			// find the XML and mwm.readXML to load it. Each of these failures returns the
			// last_error preference, or a fixed default when it is unset, and exceptions return
			// their text.
			String result = "";
			try
			{
				// Skip file check
				if(params[0].equalsIgnoreCase("skip")){
					// Get currently installed packages
					if(mwm.GetPackages(context)){result = "done";}
					else{ result = "There was a problem loading your packages!"; }
				}
				else{
					// Check if XML file exists
					if(mwm.GetFileName(context)){
						// XML file exist so inport data
						if(mwm.readXML(context)){
							// XML file load so update installed packages
							if(mwm.GetPackages(context)){result = "done";}
							else{result = preferences.getString("last_error", "There was a problem loading your packages!");	}
						}

						// Error reading XML file
						else{result = preferences.getString("last_error", "There was a problem reading your xml file!");	}
					}
					// No XML file found
					else{result = preferences.getString("last_error", "There was a problem finding your xml file!");}
				}

			} 
			catch (Exception e) {

				result = "" +e;

			}
			return result;
		}
		protected void onProgressUpdate(Integer... progress) 
		{

		}

		protected void onPostExecute(String result) 
		{
			// Only the "done" literal set in doInBackground counts as success; any other string
			// goes to ShowErrorDialog, which closes the activity on OK.
			if(result == "done")
			{
				try
				{
					// Both lists are sorted before binding. The adapters hold the mwm lists
					// themselves, which is why later moves only need invalidateViews.
					Collections.sort(mwm.Disabled_Details,new CustomComparator());
					Collections.sort(mwm.Enabled_Details,new CustomComparator());
					lv1.setAdapter(new ItemListBaseAdapter(context, mwm.Enabled_Details));
					lv2.setAdapter(new ItemListBaseAdapter(context, mwm.Disabled_Details));
					lv1.invalidateViews();
					lv2.invalidateViews();

					if( mwm.Disabled_Details.size() < 1 ) { tvEnableAll.setVisibility(View.INVISIBLE); } 
					if( mwm.Enabled_Details.size() < 1 ) { tvDisableAll.setVisibility(View.INVISIBLE); } 
					pd.dismiss();	
					// Pro detection: each installed package whose name lacks
					// "multiwindowmanagerpro" writes ispro false and multi_instance "false" and
					// disables menu item3. The first package that matches writes them true and
					// enabled and stops the loop, so ispro ends true only if such a package is
					// installed.
					List<ApplicationInfo> packages = getPackageManager().getInstalledApplications(PackageManager.GET_META_DATA);
					for (ApplicationInfo packageInfo : packages) 
					{
						if(!packageInfo.packageName.contains("multiwindowmanagerpro")){

							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("ispro", false);
							editor.commit();
							Settings.System.putString(context.getContentResolver(), "multi_instance", "false");
							MainMenu.findItem(R.id.item3).setEnabled(false).setTitle(R.string.backup_restore_pro_title);
						}
						else
						{
							Settings.System.putString(context.getContentResolver(), "multi_instance", "true");
							SharedPreferences.Editor editor = preferences.edit();
							editor.putBoolean("ispro", true);
	
							editor.commit();
							MainMenu.findItem(R.id.item3).setEnabled(true).setTitle(R.string.backup_restore_title);
							break;
						}
					}

					// The pro offer is shown once: either button sets proadvertised and then runs
					// CheckForPatch. Cancelling the dialog runs neither, so the offer returns on
					// the next launch and the patch check is skipped this time. When the offer is
					// not due, CheckForPatch runs directly.
					if(!preferences.getBoolean("proadvertised", false) && !preferences.getBoolean("ispro", false)){
						AlertDialog.Builder dialog=new AlertDialog.Builder(context);
						dialog.setTitle(R.string.get_pro_title);	  
						dialog.setMessage
						(
								getResources().getString(R.string.features) +"\n\n"
										+ getResources().getString(R.string.features_line1) + "\n"
										+ getResources().getString(R.string.features_line2) + "\n"
										+ getResources().getString(R.string.features_line3) + "\n"
										+ getResources().getString(R.string.features_line4) + "\n"
										+ getResources().getString(R.string.features_line5)

								);
						dialog.setCancelable(true);
						dialog.setIcon(R.drawable.icon);
						dialog.setPositiveButton(R.string.go_pro_button, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialogInterface, int which) {
								// Opens the store link. If no activity accepts it, startActivity
								// throws and the web address is tried instead.
								try{
									Intent inn = new Intent(Intent.ACTION_VIEW,Uri.parse("market://details?id=com.altemex.multiwindowmanagerpro"));
									startActivity(inn);
								}
								catch(Exception e){
									Intent inn = new Intent(Intent.ACTION_VIEW,Uri.parse("http://play.google.com/store/apps/details?id=com.altemex.multiwindowmanagerpro"));
									startActivity(inn);
								}
								preferences.edit().putBoolean("proadvertised", true).commit();
								CheckForPatch();
							}
						});
						
						dialog.setNegativeButton(R.string.no_thanks, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialogInterface, int which) {
								preferences.edit().putBoolean("proadvertised", true).commit();
								CheckForPatch();
							}
						});
						
						dialog.show();
					}
					else{
						CheckForPatch();
					}


				}
				catch(Exception e){
					ShowErrorDialog("" + e);
				}
			}
			else
			{
				ShowErrorDialog(result);
			}
		}
	}

	/**
	 * Keeps the menu in MainMenu so RunStartup can enable and retitle item3 once pro status is
	 * known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.main_menu, menu);
		MainMenu = menu;
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.item2:
			// item2 saves at once, then offers a reboot, and No here only closes the dialog. A
			// false result from saveXML shows an empty error dialog that finishes the activity on
			// OK.
			if(!mwm.saveXML(context)){ ShowErrorDialog("");}
			final String msg = getResources().getString(R.string.save_msg_line1) + "\n" + getResources().getString(R.string.save_msg_line2);
			saved = true;
			AlertDialog.Builder dialogbox = new AlertDialog.Builder(context);
			dialogbox.setIcon(R.drawable.icon);
			dialogbox.setTitle(R.string.saved_title);
			dialogbox.setMessage(msg);
			dialogbox.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() 
			{  
				public void onClick(DialogInterface dialog, int which) 
				{
					reboot.DoReboot(context);
				}  
			});
			if(preferences.getBoolean("ispro", false) && preferences.getBoolean("isphone", false)){
				dialogbox.setNeutralButton(R.string.restartservice, new DialogInterface.OnClickListener() 
				{  
					public void onClick(DialogInterface dialog, int which) 
					{
	            		reboot.RestartService(context);
					}  
				});
			}
			dialogbox.setNegativeButton(R.string.no, null);
			dialogbox.show();
			break;
		// item3 opens backup and restore, and item1 opens settings with the request code that
		// onActivityResult checks. Every item returns true.
		case R.id.item3:
			ShowBackupRestore();
			break;

		case R.id.item1:
			try
			{
				startActivityForResult(new Intent(getApplicationContext(), settingsactivity.class),0xE110);
			}
			catch (Exception e)
			{
				Toast.makeText(this, "" +e, Toast.LENGTH_LONG).show();
			}
			break;

		}
		return true;
	}

	/**
	 * An action runs as soon as it is tapped in the single-choice list. Indices 0, 1 and 2 map to
	 * backup, restore and delete, following the order of back_restore_array.
	 */
	void ShowBackupRestore(){
		try{
			AlertDialog.Builder dialog=new AlertDialog.Builder(context);
			dialog.setTitle(R.string.choose_action);
			dialog.setIcon(R.drawable.icon);

			String[] actions = getResources().getStringArray(R.array.back_restore_array);
			dialog.setSingleChoiceItems(actions, -1, new DialogInterface.OnClickListener() 
			{
				public void onClick(DialogInterface dialogInterface, int which) 
				{
					switch (which) 
					{
					case 0:
						 DoBackup();
						 dialogInterface.dismiss();
						 break;

					case 1:
						DoRestore();
						dialogInterface.dismiss();
						break;
					case 2:
						DoDeleteBackup();
						dialogInterface.dismiss();
						break;

					default:
						break;
					}

				}

			});
			dialog.setNegativeButton(R.string.cancel_buton,null);
			dialog.show();
		}
		catch (Exception e)
		{
			Toast.makeText(this, "" +e, Toast.LENGTH_LONG).show();
		}
	}
	/**
	 * The default name is "_" plus month-day-year; Calendar months start at 0, hence the +1.
	 * setSelection(0,0) puts the cursor before it, so typed text becomes a prefix. On success the
	 * toast shows the path under /MultiWindowManager/Backup/.
	 */
	void DoBackup(){
		Calendar c = Calendar.getInstance();
		final  View textEntryView = LayoutInflater.from(this).inflate(R.layout.backup_dialog, null);
		AlertDialog.Builder dialog=new AlertDialog.Builder(context);
		final EditText name = (EditText) textEntryView.findViewById(R.id.editText1);
		name.setText("_" +(c.get(Calendar.MONTH)+1)+"-"+(c.get(Calendar.DAY_OF_MONTH))+"-"+(c.get(Calendar.YEAR)));
		name.setSelection(0,0);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(R.string.backup_title);
		dialog.setView(textEntryView);
		dialog.setPositiveButton(R.string.create_backup, new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton){

				if(mwm.backupXML(name.getText().toString())){
					Toast.makeText(context, getResources().getString(R.string.backup_saved_to) + " /MultiWindowManager/Backup/" + name.getText().toString(), Toast.LENGTH_LONG).show();
				}
				else{
					ShowErrorDialog(getResources().getString(R.string.backup_failed));
				}
			}
		});
		dialog.setNegativeButton(R.string.cancel_buton, null);
		dialog.show();
	}
	void DoRestore(){
		try
		{
			// Lists the backup folder on external storage, sorted with the locale's collator. A
			// missing folder or an empty listing shows a toast and reopens the backup menu, and
			// exceptions are ignored.
			File backupdir = new File(Environment.getExternalStorageDirectory()+ "/MultiWindowManager/Backup");
			// Check if dir exist
			if(backupdir.exists())
			{
				final File[] filelist = backupdir.listFiles();
				// Has any backups been made? An unreadable folder lists as null.
				if(filelist != null && filelist.length != 0)
				{	
					String[] backupfiles = new String[filelist.length];
					for(int i = 0; i< filelist.length; i++)
					{
						backupfiles[i] = filelist[i].getName();
					}
					Arrays.sort(backupfiles, Collator.getInstance());
					AlertDialog.Builder dialog=new AlertDialog.Builder(context);
					dialog.setTitle(R.string.choose_backup_restore);
					dialog.setIcon(R.drawable.icon);
					dialog.setSingleChoiceItems(backupfiles, -1, new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialogInterface, int which) 
						{
							// On success the lists are reloaded with "skip", so only installed
							// packages are refreshed, and saved is cleared so the restored lists
							// still need a save to be written.
							if(mwm.RestoreBackup(context,backupfiles[which]))
							{
								dialogInterface.dismiss();
								pd = ProgressDialog.show(context, "", getResources().getString(R.string.apps_loading_msg));
								mytask = new RunStartup().execute("skip");
								saved = false;

							}
							else
							{
								dialogInterface.dismiss();
								ShowErrorDialog(getResources().getString(R.string.restore_failed));
							}
						}

					});
					dialog.setNegativeButton(R.string.cancel_buton,null);
					dialog.show();

				}
				else
				{
					Toast.makeText(context, "No backups have been made yet.", Toast.LENGTH_LONG).show();
					ShowBackupRestore();
				}

			}
			else
			{
				Toast.makeText(context, "No backups have been made yet.", Toast.LENGTH_LONG).show();
				ShowBackupRestore();
			}
		}
		catch(Exception e)
		{}
	}

	void DoDeleteBackup(){
		try 
		{
			File backupdir = new File(Environment.getExternalStorageDirectory()+"/MultiWindowManager/Backup");
			if(backupdir.exists())
			{
				File[] filelist = backupdir.listFiles();
				if(filelist != null && filelist.length != 0)
				{	
					String[] backupfiles = new String[filelist.length];
					for(int i = 0; i< filelist.length; i++)
					{
						backupfiles[i] = filelist[i].getName();
					}
					Arrays.sort(backupfiles, Collator.getInstance());
					// Mirrors the checkboxes; the confirm button reads it to know which names to
					// delete.
					final boolean[] values = new boolean[backupfiles.length];
					for(int i = 0; i < values.length;i++)
					{
						values[i] = false;
					}
					AlertDialog.Builder dialog=new AlertDialog.Builder(context);
					dialog.setTitle(R.string.choose_backup_delete);
					dialog.setIcon(R.drawable.icon);
					dialog.setMultiChoiceItems(backupfiles,values, new DialogInterface.OnMultiChoiceClickListener() 
					{
						public void onClick(DialogInterface dialogInterface, int which, boolean isChecked)
						{
							values[which] = isChecked;
						}

					});
					dialog.setPositiveButton(R.string.delete_backup, new DialogInterface.OnClickListener(){
						public void onClick(DialogInterface dialogInterface, int which) {
							AlertDialog.Builder dialog=new AlertDialog.Builder(context);
							dialog.setTitle(R.string.delete_backup);
							dialog.setIcon(R.drawable.icon);
							dialog.setMessage(R.string.are_you_sure);
							dialog.setPositiveButton(R.string.delete_backup, new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialogInterface, int which) {
									// Runs after a second confirmation. A failed delete sets error
									// but the loop keeps deleting the rest; with nothing checked,
									// nothing is deleted and the success toast still shows.
									boolean error = false;
									for(int i = 0; i < values.length;i++)
									{
										if(values[i]){
											if(!new File(Environment.getExternalStorageDirectory()+"/MultiWindowManager/Backup/" + backupfiles[i]).delete()){
												error = true;
											}
										}
									}
									if(!error){
										Toast.makeText(context,getResources().getString(R.string.backup_deleted), Toast.LENGTH_LONG).show();
									}
									else{
										Toast.makeText(context,getResources().getString(R.string.backup_deleted_failed), Toast.LENGTH_LONG).show();
									}
								}
							});
							dialog.setNegativeButton(R.string.cancel_buton, null);
							dialog.show();
						}
					});

					dialog.setNegativeButton(R.string.cancel_buton, null);
					dialog.show();					


				}
				else{
					Toast.makeText(context, "No backups have been made yet.", Toast.LENGTH_LONG).show();
					ShowBackupRestore();
				}

			}
			else{
				Toast.makeText(context, "No backups have been made yet.", Toast.LENGTH_LONG).show();
				ShowBackupRestore();
			}
		}
		catch(Exception E){}


	}
	
	/**
	 * Rounds to the nearest multiple of pFactor: round(642, 5) gives 642/5 = 128.4, rounded to
	 * 128, times 5 = 640, and round(643, 5) gives 128.6, rounded to 129, times 5 = 645.
	 */
	int round(double pValue, int pFactor){
		return (int)(Math.round(pValue / pFactor) * pFactor);
	}
	
	/**
	 * Copies the firmware's asset to the cache and runs an install script with su in the
	 * background. It returns "true", "nopatch" or an error message for onPostExecute.
	 */
	class ApplyPatch extends AsyncTask<String, Integer, String>
	{
	  private void copyFile(InputStream in, OutputStream out) throws IOException {
	      try {
	    	  
	      // Copies in 1024-byte chunks, writing only the count just read, so a 2500-byte asset
	      // goes out as 1024, 1024 and 452 bytes.
	      byte[] buffer = new byte[1024];
	      int read;
	      while((read = in.read(buffer)) != -1){
	        out.write(buffer, 0, read);
	      }
	      } catch (Exception e) { 
					Toast.makeText(context, "" + e, Toast.LENGTH_LONG).show();
				}
	      }

	      private void copyAsset(String inFile, String outFile) throws IOException {

	          InputStream in = null;
	          OutputStream out = null;
	          try {

	            in = getAssets().open(inFile);
	            // The cache file name is always FlashBarService.apk, which the install script
	            // reads. A missing asset or a failed write is thrown, so nothing is installed.
	            out = new FileOutputStream(getCacheDir() +"/"+outFile);
	            copyFile(in, out);
	            out.flush();
	          } finally {
	            if (in != null) in.close();
	            if (out != null) out.close();
	          }
	        }

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			try
			{
				// The firmware name picks the asset: one listed firmware reuses another firmware's
				// asset, names in nopatch return before anything is copied, and all others copy
				// their own name plus ".apk".
				if(params[0].equalsIgnoreCase("SPH-L900")){
					copyAsset("GT-N7100.apk","FlashBarService.apk");
				}
				else{
					if(nopatch.contains(params[0])){
						return "nopatch";
					}
					copyAsset(params[0] + ".apk","FlashBarService.apk");
				}
				// Build install script
				String install = "";
				// An existing .bak means an earlier run already moved the original aside, so the
				// script only overwrites the apk; otherwise it first renames the apk and the odex
				// to .bak. In both scripts copied holds the exit status of the cat-and-chmod step,
				// and exit $copied makes that, rather than the final remount, the script's result.
				if(new File("/system/app/FlashBarService.apk.bak").exists())
				{
					install = "mount -o remount,rw /dev/block/mtdblock5 /system; " +	//Remount system as rw
							"cat " + getCacheDir() + "/FlashBarService.apk > " +"/system/app/FlashBarService.apk && " +  // Copy apk to system
							"chmod 644 /system/app/FlashBarService.apk; copied=$?; " +		// Set permissions; keep the copy's status
							"mount -o remount,ro /dev/block/mtdblock5 /system; exit $copied"; 	// Remount system as ro
				}
				else
					install = "mount -o remount,rw /dev/block/mtdblock5 /system; "  +	// Remount system as rw
							"mv /system/app/FlashBarService.apk /system/app/FlashBarService.apk.bak;" +     // Backup system files
							"mv /system/app/FlashBarService.odex /system/app/FlashBarService.odex.bak; "+
							"cat " + getCacheDir() + "/FlashBarService.apk > " +"/system/app/FlashBarService.apk && " +  // Copy apk to system
							"chmod 644 /system/app/FlashBarService.apk; copied=$?; " +		// Set permissions; keep the copy's status
							"mount -o remount,ro /dev/block/mtdblock5 /system; exit $copied"; 	// Remount system as ro
				// Run script
				Process p = Runtime.getRuntime().exec(new String[] { "su", "-c",install });
				// Success is the script's own: su exits non-zero when root is refused or the copy
				// failed.
				int status = p.waitFor();
				result = status == 0 ? "true" : "The patch could not be applied (su exit status " + status + ").";	
			}
			catch (Exception e)
			{
				result = "" + e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(String result) 
		{
			try{
				// The progress dialog is dismissed first, whatever the result.
				pd.dismiss();
				// On success the service package's shared prefs are cleared through su, and
				// mwm_patch_version is set to 2 so CheckForPatch stops prompting. Restart Now
				// finishes the activity and reboots through su, and Later leaves the reboot to the
				// user.
				if(result == "true"){
										try {
											Runtime.getRuntime().exec(new String[] { "su", "-c","rm /data/data/com.sec.android.app.FlashBarService/shared_prefs/*" });
										} catch (Exception e) {}
										// Update patch version
										preferences.edit().putInt("mwm_patch_version", 2).commit();
				

										new AlertDialog.Builder(context).setTitle("Patch Applied").setMessage("Your system has been patched and needs to be restarted.")
										.setPositiveButton("Restart Now", new DialogInterface.OnClickListener() {

											public void onClick(DialogInterface arg0, int arg1) {
												try {
													finish();
													Runtime.getRuntime().exec(new String[] { "su", "-c","reboot" });
												} catch (Exception e) {}

											}
										})
										.setNeutralButton("Later", null)
										.show();
									}
				else if(result == "nopatch"){
					// Recording version 2 here too keeps CheckForPatch from prompting again on
					// devices that need no patch.
					preferences.edit().putInt("mwm_patch_version", 2).commit();
					new AlertDialog.Builder(context).setTitle("No Patch Needed").setMessage("This device should work without needing a patch.").setPositiveButton("Ok", null).show();
				}
				else{
					// Any other result finishes the activity and shows the message as a toast.
					finish();
					Toast.makeText(context, result, Toast.LENGTH_LONG).show();
				}
			}
			catch (Exception e) { pd.dismiss();Toast.makeText(context, "" + e, Toast.LENGTH_LONG).show();}
		}		
	}
}
