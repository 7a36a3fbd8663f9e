/*
 * Builds the app's preference screen from R.xml.settings, wires click handlers for its entries,
 * and offers a background restore of patched system files. onCreate loads the default
 * SharedPreferences first. It gates several options on the stored "ispro" flag and hides the
 * restore entry unless a FlashBarService.apk.bak backup is on /system. The window-size dialog
 * reads and writes "customheight" and "customwidth", snapping the shown values to multiples of 5
 * through round. Choosing restore shows the progress dialog pd and runs UndoPatch, whose
 * onPostExecute dismisses pd, resets "mwm_patch_version" on success and offers a restart.
 */
package com.altemex.multiwindowmanager;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

/**
 * Holds state shared between onCreate, the listeners it attaches, and the inner UndoPatch task,
 * which reads preferences and pd from the enclosing fragment.
 */
public class settings extends PreferenceFragment {
	/**
	 * Holds the UndoPatch task once a restore is confirmed; it stays null until then.
	 */
	AsyncTask<String, Integer, String> mytask;
	/**
	 * Set when the restore is confirmed and dismissed by UndoPatch.onPostExecute; it is assigned
	 * before the task starts, so it is non-null there.
	 */
	public ProgressDialog pd;
	/**
	 * The activity's default SharedPreferences, loaded first in onCreate; the listeners below and
	 * UndoPatch all read or write it, so it must be set before any of them run.
	 */
	SharedPreferences preferences;
	
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
		 // Loaded before super.onCreate and before any preference lookup, because the pro check
		 // below needs it.
		 preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		 super.onCreate(savedInstanceState);	 
	     // This whole block shares one catch. An exception at any step, such as a missing
	     // preference key, stops setup there, so no listener after that point is attached and only
	     // a toast reports it.
	     try {
	    	addPreferencesFromResource(R.xml.settings);
	    	
	    	ListPreference iconsize = (ListPreference) findPreference("iconsize");
	    	Preference fastreboot = findPreference("fastreboot");
	    	ListPreference detectinstall = (ListPreference) findPreference("detectinstalllist");
	    	Preference defaultwindowsize = findPreference("defaultwindowsize");
	        Preference goPro = findPreference("gopro");
	        Preference undopatch = findPreference("undopatch");
	    	
	        // With the flag set, only the upgrade entry is removed. Without it, the four pro
	        // options stay visible but disabled, and their summaries gain a pro-only note.
	        if(preferences.getBoolean("ispro", false)){
	            PreferenceCategory mCategory = (PreferenceCategory) findPreference("settings");
	            mCategory.removePreference(goPro);
			}
			else{
	        	fastreboot.setEnabled(false);
	            iconsize.setEnabled(false);
	            defaultwindowsize.setEnabled(false);
	            defaultwindowsize.setSummary(R.string.proversiononlytitle);
	        	detectinstall.setEnabled(false);
	        	// Appends to the summary from the XML instead of replacing it, unlike
	        	// defaultwindowsize and iconsize, which get the pro-only title string.
	        	detectinstall.setSummary(detectinstall.getSummary() + " " + getResources().getString(R.string.pro_version_only_parenthesis));
	        	iconsize.setSummary(R.string.proversiononlytitle);
	        	fastreboot.setSummary(fastreboot.getSummary() + " " + getResources().getString(R.string.pro_version_only_parenthesis));
			}
			
			// The restore entry is offered only when this FlashBarService backup exists; the other
			// backups that UndoPatch handles do not affect whether it shows.
			File flashBarApkBackup = new File("/system/app/FlashBarService.apk.bak");
			if(!flashBarApkBackup.exists()){
	            PreferenceCategory mCategory = (PreferenceCategory) findPreference("about");
	            mCategory.removePreference(undopatch);
			}
	        defaultwindowsize.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {	
					LayoutInflater factory = LayoutInflater.from(getActivity());
					
			        // Inflated with a null parent because the AlertDialog supplies the container
			        // through setView.
			        final View textEntryView = factory.inflate(R.layout.customwindowsize, null);
			        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			        
			        final SeekBar heightslider = (SeekBar) textEntryView
			                .findViewById(R.id.seekBar1);
			        final SeekBar widthslider = (SeekBar) textEntryView
			                .findViewById(R.id.seekBar2);
			        
			        final TextView heightlabel = (TextView) textEntryView.findViewById(R.id.tvHeightValue);
			        final TextView widthlabel = (TextView) textEntryView.findViewById(R.id.tvWidthValue);
			        
					// Both sliders and labels start from the stored size, or 400 high by 640 wide
					// when nothing has been saved yet.
					heightslider.setProgress(preferences.getInt("customheight", 400));
					widthslider.setProgress(preferences.getInt("customwidth", 640));
					heightlabel.setText(preferences.getInt("customheight", 400) + "");
					widthlabel.setText(preferences.getInt("customwidth", 640) + "");

					heightslider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							// Only the label is snapped to a multiple of 5; the slider keeps its
							// raw position. For example, progress 403 shows 405 here.
							heightlabel.setText(round(progress, 5) + "");
						}
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});
					
					widthslider.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
						public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
							widthlabel.setText(round(progress, 5) + "");
						}
						public void onStartTrackingTouch(SeekBar seekBar) {
						}
						public void onStopTrackingTouch(SeekBar seekBar) {
						}
					});

			        dialog.setTitle(R.string.default_custom_window_dimensions);
			        dialog.setView(textEntryView);
			        dialog.setPositiveButton(R.string.save_button, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	try{
			            		// The saved numbers come from the label text, not the sliders, so
			            		// they carry the rounding from round; an untouched slider saves
			            		// the stored value again. Each key is committed in its own edit,
			            		// and if the height write throws, the width is not written and
			            		// nothing is reported.
			            		preferences.edit().putInt("customheight", Integer.parseInt(heightlabel.getText().toString())).commit();
			            		preferences.edit().putInt("customwidth", Integer.parseInt(widthlabel.getText().toString())).commit();	
			            	}
			                catch(Exception ee){
			                }
			            }
			        });
			        dialog.setNegativeButton(R.string.cancel_buton, null);
			        dialog.show();
			        
					// Returning false reports the click as unhandled, so the framework's own
					// preference handling still runs.
					return false;
				}
			});
	        
	        undopatch.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					
			        AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
			        dialog.setTitle(R.string.restore_system_title);
			        dialog.setIcon(R.drawable.icon);
			        // Not cancelable, so the dialog closes only through its two buttons.
			        dialog.setCancelable(false);
			        dialog.setMessage(getResources().getString(R.string.restore_system_msg_line1) + "\n" + "\n" + getResources().getString(R.string.restore_system_msg_line2));
			        dialog.setPositiveButton(R.string.remove_patch, new DialogInterface.OnClickListener() {
			            public void onClick(DialogInterface dialog, int whichButton) {
			            	// pd is assigned before the task starts, so onPostExecute can dismiss
			            	// it.
			            	pd = ProgressDialog.show(getActivity(), "", getResources().getString(R.string.restore_system_dialog_msg));
					        // The empty string argument has no effect, since doInBackground does
					        // not read its params.
					        mytask = new UndoPatch().execute("");
			            }
			        });
			        dialog.setNegativeButton(R.string.cancel_buton, null);
			        dialog.show();
			        
					return false;
				}
			});
	        
	        goPro.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
		            try{
		                // If no app handles the market: scheme, startActivity throws
		                // ActivityNotFoundException, and the catch opens the same listing as a web
		                // page instead.
		                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.altemex.multiwindowmanagerpro")));
		            }catch(Exception e){
		            	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.altemex.multiwindowmanagerpro")));
		            }

	                return true;
				}
			});
	    	
	    	// getPackageInfo can throw NameNotFoundException; the outer catch would then skip
	    	// every listener set up after this point.
	    	PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
	        Preference version = findPreference("version");
	        version.setSummary(pInfo.versionName);	
	        
	        Preference rate = findPreference("rate");
	        rate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
	            try{
	                // Same market-then-web fallback as the upgrade entry, but for this app's own
	                // listing.
	                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.altemex.multiwindowmanager")));
	            }catch(Exception e){
	            	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.altemex.multiwindowmanager")));
	            }

	                return true;
				}
			});
	        
	        Preference changelog = findPreference("changelog");
	        changelog.setOnPreferenceClickListener(new OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					try{
	                    AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());	
	                    dialog.setTitle(R.string.changelog_title);
	                    // Fixed text, newest release first, shown exactly as written rather than
	                    // from string resources.
	                    dialog.setMessage("1.3.13\n"
	                    		+ "- Added option to \"Restart FlashBarService\" to the Reboot dialog (Pro Version - Doesn't apply to Note 10.1)\n"
	                    		+ "- FlashBarService data was being cleared on every save...now it's only cleared after patch install.  Hopefully this will stop icons from resetting.\n"
	                    		+ "\n"
	                    		+ "1.3.12\n"
	                    		+ "- Experimental support for Sprint Galaxy S3 (SPH-L710)\n"
	                    		+ "- Bug fix\n"
	                    		+ "\n"
	                    		+ "1.3.11\n"
	                    		+ "- Added support T-Mobile Galaxy S3 (SGH-T999)\n"
	                    		+ "\n"
	                    		+ "1.3.10\n"
	                    		+ "- Added support for Note 8.0\n"
	                    		+ "\n"
	                    		+ "1.3.9\n"
	                    		+ "- Added support for Verizon Note II (SCH-i605) running the latest update (4.1.2)\n"
	                    		+ "\n"
	                    		+ "1.3.8\n"
	                    		+ "- Added Korean translations\n"
	                    		+ "- Various bug fixes\n"
	                    		+ "\n"
	                    		+ "1.3.7\n"
	                    		+ "- Added German translations\n"
	                    		+ "- Attempt to fix bug in FlashBar patch causing different app to be selected when dragging from the edit pane\n"
	                    		+ "\n"
	                    		+ "1.3.6\n"
	                    		+ "- Experimental support for SCH-I605\n"
	                    		+ "- Made changes to hopefully fix icons in the FlashBar resetting after reboots\n"
	                    		+ "\n"
	                    		+ "1.3.4\n"
	                    		+ "- Fixed camera crash bug.  (Big thanks to Alex Sample)\n"
	                    		+ "- Added support for SPH-L900\n"
	                    		+ "\n"
	                    		+ "1.3.3\n"
	                    		+ "- Last update broke FlashBar patch...should be fixed now. Sorry guys :(\n"
	                    		+ "\n"
	                    		+ "1.3.2\n"
	                    		+ "- Fixed bug causing XML read errors\n"
	                    		+ "- Applications natively supporting multi window will automatically be included in the enabled list\n"
	                    		+ "- Added patches for the SCH-I939 and SHV-E210\n"
	                    		+ "\n"
	                    		+ "1.3.1\n"
	                            + "- Phones (Note, Note 2, GS3) can apply changes without reboot. (Pro) (Busybox Required)\n"
	                            + "\n"
	                            + "1.3\n"
	                            + "- Added compatibility for Note, Note 2, and GS3\n"
	                            + "\n"
	                            + "1.2.11\n"
	                            + "- Removed the \"multiple instances\" option...it's now always on (Pro)\n"
	                            + "- Added option to set default custom window size (Pro)\n"
	                            + "\n"
	                            + "1.2.10\n"
	                            + "- Fixed bug causing shortcut icons and labels to be lost after upgrades (Only new shortcuts, shortcuts created before this update will not be fixed)\n"
	                            + "\n"
	                            + "1.2.9\n"
	                            + "- Added option to specify custom window size for shortcuts (Pro)\n"
	                            + "\n"
	                            + "1.2.8-2\n"
	                            + "- Added French & Spanish translations\n"
	                            + "\n"
	                            + "1.2.7\n"
	                            + "- Added backup and restore functionality (Pro)\n"
	                            + "\n"
	                            + "1.2.6\n"
	                            + "- Create shortcuts to open web sites in windowed mode (Pro)\n"
	                            + "- Enabled portrait orientation and the option to have columns side by side or one on top of the other\n"
	                            + "- Fixed FC Bug (Thanks sampleuser)\n"
	                            + "\n"
	                            + "1.2.5\n"
	                            + "- Enabled portrait layout\n"
	                            + "\n"
	                            + "1.2.4\n"
	                            + "- Bug Fix\n"
	                            + "\n"
	                            + "1.2.3\n"
	                            + "- Added option to detect new app installs and prompt to enable multi window (Pro Version)\n"
	                            + "- Bug fixes\n"
	                            + "\n"
	                            + "1.2.2\n"
	                            + "- Create shortcuts on your homescreen to open apps in windowed mode (Pro Version)\n"
	                            + "- Open multiple instances of some apps (This is limited by whether or not a particular app permits multiple instances. I've yet to find an internet browser that allows this) (Pro Version)\n"
	                            + "- Fast reboot cuts reboot time to less than half that of a normal reboot (Pro Version)\n"
	                            + "- Bug fixes\n"
	                            + "\n"
	                            + "1.2.1\n"
	                            + "- Added options panel\n"
	                            + "- Added Dark theme\n"
	                            + "\n"
	                            + "1.2\n"
	                            + "- Changed to dual pane layout and removed tabs\n"
	                            + "- Added \"Enable All\" and \"Disable All\"\n"
	                            + "- Substantial performance enhancements\n"
	                            + "- Removed Note II as a compatible device");
	                    
	                    // The only button is a negative one labelled with the OK string, and it
	                    // just closes the dialog.
	                    dialog.setNegativeButton(R.string.ok_button, new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.dismiss();
	                        }
	                    });
	                    dialog.show();				
				}
				catch(Exception ec){
				}
				return true;
				}
			});   
	            
            Preference donate = findPreference("donate");
            donate.setOnPreferenceClickListener(new OnPreferenceClickListener() {
            	@Override	
				public boolean onPreferenceClick(Preference preference) {
					try{						
                  	    // Opens the donation page in a browser; if no activity can handle it, the
                  	    // exception is ignored and nothing is shown.
                  	    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=PAYPAL_BUTTON_ID")));

					} catch(Exception e){
                		
                	}
	                return true;
					}
				});	    
	        
	        
	        Preference feedback = findPreference("feedback");
	        feedback.setOnPreferenceClickListener(new OnPreferenceClickListener() {
			
	
				@Override
				public boolean onPreferenceClick(Preference preference) {
		            try{
		                // ACTION_SEND carries the recipient in EXTRA_EMAIL as an array, plus a
		                // fixed subject; the chooser lets the user pick which app sends it.
		                Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		                
		                emailIntent.setType("text/html");
		                emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
		                emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Multi Window Manager");
		
		                startActivity(Intent.createChooser(emailIntent, getResources().getString(R.string.send_mail)));		                					
					}catch(Exception e){}
		
		                return true;
					}
				});
	        
	     }
	     catch (Exception e){
	    		 // Shows the exception's toString, which is its class name and message, for any
	    		 // failure during setup.
	    		 Toast.makeText(getActivity(), e + "", Toast.LENGTH_LONG).show();
	     }
	     
	}
	 /**
	  * Rounds d to the nearest multiple of round with Math.round, which rounds halves up, then
	  * casts the long back to int. With round 5: 402 gives 80.4, which rounds to 80 and returns
	  * 400; 402.5 gives 80.5, which rounds to 81 and returns 405.
	  */
	 int round(double d, int round){
		return (int) (Math.round(d / round) * round);	 
	 }
	 
    /**
     * Puts back each system file that has a .bak copy. Each step runs under su: remount /system
     * read-write, copy the backup over the live file with cat redirection, set mode 644, then
     * remount read-only. The remount back to read-only comes last in each command so /system is
     * not left writable between steps. A .bak is removed only once it is copied back, and each
     * step exits with the status of its copy.
     */
    class UndoPatch extends AsyncTask<String, Integer, String> {
    	   
		/**
		 * Runs off the main thread. Each backup is checked and restored in turn, and every step
		 * still runs after an earlier one failed.
		 */
		protected String doInBackground(String... params) {
			String result = null;
    		try{
	    		Process p;
	    		// Collects failures across all four steps with |=, so one non-zero exit marks the
	    		// whole restore as failed without stopping the rest.
	    		boolean failed = false;
		    	
	    		// Remove mwm patch
		    	
		    	File servicesJarBackup = new File("/system/framework/services.jar.bak");
		    	// Existence is checked from the app's own process, so a missing backup skips the
		    	// su call entirely.
		    	if(servicesJarBackup.exists()){
			    	// chmod and rm run only if the step before them succeeded; $? is saved before
			    	// the final remount so the remount's own status does not replace the exit
			    	// code.
			    	p= Runtime.getRuntime().exec(new String[]{"su","-c","mount -o remount,rw /dev/block/mtdblock5 /system; cat /system/framework/services.jar.bak > /system/framework/services.jar && chmod 644 /system/framework/services.jar && rm /system/framework/services.jar.bak; restored=$?; mount -o remount,ro /dev/block/mtdblock5 /system; exit $restored"});	
	    			// waitFor blocks until the su process exits, which also keeps the four steps
	    			// from overlapping.
	    			failed |= p.waitFor() != 0;
		    	}
		    	File servicesOdexBackup = new File("/system/framework/services.odex.bak");
		    	if(servicesOdexBackup.exists()){
		    	    // Same sequence for the odex file: cat, then chmod only if the copy succeeded,
		    	    // then the status is saved before remounting.
		    	    p= Runtime.getRuntime().exec(new String[]{"su","-c","mount -o remount,rw /dev/block/mtdblock5 /system; cat /system/framework/services.odex.bak > /system/framework/services.odex && chmod 644 /system/framework/services.odex; restored=$?; mount -o remount,ro /dev/block/mtdblock5 /system; exit $restored"});
		    	    failed |= p.waitFor() != 0;
		    	}
		    	
		    	// Remove FlashBar patch
		    	
		    	File flashBarApkBackup = new File("/system/app/FlashBarService.apk.bak");
		    	// Restoring this apk backup also removes the .bak that onCreate checks, so the
		    	// restore entry is not offered again on a later visit.
		    	if(flashBarApkBackup.exists()){
			    	p= Runtime.getRuntime().exec(new String[]{"su","-c","mount -o remount,rw /dev/block/mtdblock5 /system; cat /system/app/FlashBarService.apk.bak > /system/app/FlashBarService.apk && chmod 644 /system/app/FlashBarService.apk && rm /system/app/FlashBarService.apk.bak; restored=$?; mount -o remount,ro /dev/block/mtdblock5 /system; exit $restored"});	
	    			failed |= p.waitFor() != 0;
		    	}
		    	File flashBarOdexBackup = new File("/system/app/FlashBarService.odex.bak");
		    	if(flashBarOdexBackup.exists()){
		    	    p= Runtime.getRuntime().exec(new String[]{"su","-c","mount -o remount,rw /dev/block/mtdblock5 /system; cat /system/app/FlashBarService.odex.bak > /system/app/FlashBarService.odex && chmod 644 /system/app/FlashBarService.odex && rm /system/app/FlashBarService.odex.bak; restored=$?; mount -o remount,ro /dev/block/mtdblock5 /system; exit $restored"});
		    	    failed |= p.waitFor() != 0;
		    	}  	
	    	
	    	    // The 5 second pause runs only when no exception came first. A step that su refused
	    	    // or that failed, or an exception, gives the text to show instead of "true".
	    	    Thread.sleep(5000);
	    	    result = failed ? "The system files could not all be restored." : "true";

    		}
    		catch(Exception e){
    			// An exception's text never equals "true", so onPostExecute treats it as a failure
    			// and shows it in a toast.
    			result = "" + e;
    		}
		       //result will be passed to onPostExecute
		       return result;
		   }

	   /**
	    * Runs on the main thread with the string from doInBackground: "true" means every step
	    * exited with 0, and anything else is a message to show.
	    */
	   @Override
	   protected void onPostExecute(String result) {
		   
		  // The stored patch version is set to 0 after every restore that succeeded.
		  if ("true".equals(result)) {
			  preferences.edit().putInt("mwm_patch_version", 0).commit();
		  }
		  // A screen left or turned during the restore is gone, with its dialogs: nothing to show.
		  if (!isAdded()) {
			  return;
		  }
		  // Reached only while the fragment is attached, so getActivity and the dialog are still
		  // usable.
		  pd.dismiss();//dismissing progress dialog box
		  if (!"true".equals(result)) {
			  // The failure text is shown and the restore entry stays in place, so the user can
			  // start the restore again.
			  Toast.makeText(getActivity(), result, Toast.LENGTH_LONG).show();
			  return;
		  }
	      // After a full restore the backups are gone, so the restore entry is also removed from
	      // the "about" category of the screen still on show.
	      PreferenceCategory mCategory = (PreferenceCategory) findPreference("about");
	      Preference undopatch = findPreference("undopatch");
	      mCategory.removePreference(undopatch);

	            
		  AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
		  dialog.setTitle(R.string.restore_complete);
		  dialog.setIcon(R.drawable.icon);
		  dialog.setMessage(R.string.restore_complete_msg);
		        
		  dialog.setPositiveButton(R.string.restart_now, new DialogInterface.OnClickListener() {
			  public void onClick(DialogInterface dialog, int whichButton) {
				  // Hands the current activity to reboot.DoReboot; the negative button below only
				  // closes the dialog.
				  reboot.DoReboot(getActivity());	
			  }
		  });
		
		  dialog.setNegativeButton(R.string.later, null);
		  dialog.show();
	   }
   }
}
