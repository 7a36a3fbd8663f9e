/*
 * Opens a web address in a multi-window through SMultiWindowManager. Users without the "ispro"
 * flag get a blocking dialog that either opens the store listing or just closes. Otherwise the
 * "intent" extra is parsed as a URI and viewed with ACTION_VIEW, with window extras attached: a
 * centered rectangle sized by the "width" and "height" extras, and a style chosen by "pin". With
 * no extras the activity closes at once.
 */
package com.altemex.multiwindowmanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Display;
import android.widget.Toast;

import com.samsung.spen.lib.multiwindow.SMultiWindowManager;

public class LaunchInternetShortcut extends Activity {
	SharedPreferences preferences;
	SMultiWindowManager mMWM;
	Context context;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		mMWM = new SMultiWindowManager(this);
		context = this;

		if (preferences.getBoolean("ispro", false) == false) {
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle(R.string.proversiononlytitle);
			dialog.setMessage(R.string.pro_version_only_msg);
			dialog.setIcon(R.drawable.icon);
			dialog.setCancelable(false);
			dialog.setNeutralButton(R.string.pro_version_only_gopro_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("market://details?id=com.altemex.multiwindowmanagerpro")));
							} catch (Exception ex) {
								// Fallback when no app handles the market: scheme, so the same
								// listing opens as a web page.
								startActivity(new Intent(
										Intent.ACTION_VIEW,
										Uri.parse("http://play.google.com/store/apps/details?id=com.altemex.multiwindowmanagerpro")));
							}
							finish();
						}
					});

			dialog.setPositiveButton(R.string.ok_button,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							finish();
						}
					});
			dialog.show();
		} else if (getIntent().getExtras() != null) {
			try {
				// Calling finish() first only marks the activity as finishing; the rest of
				// onCreate still runs and starts the target, so no screen of this activity stays
				// behind.
				finish();
				int width;
				int height;
				int top = 0;
				int right = 0;
				int bottom = 0;
				int left = 0;
				// A missing width extra reads as 0, which leaves the rectangle unset and later
				// passes null bounds.
				if (getIntent().getExtras().getInt("width") > 0) {
					Display display = getWindowManager().getDefaultDisplay();
					Point size = new Point();
					display.getSize(size);
					int screenwidth = size.x;
					int screenheight = size.y;
					width = getIntent().getExtras().getInt("width");
					height = getIntent().getExtras().getInt("height");

					// 1) Open activity in the center for now
					top = screenheight / 2 - height / 2;
					// Integer math centers the window: on a 1280x800 screen with 640x400
					// requested, top is 200, left 320, bottom 600, right 960.
					left = screenwidth / 2 - width / 2;
					bottom = top + height;
					right = left + width;
				}
				int WINDOW_STYLE;

				// 2) Create intent to start intended activity
				if (getIntent().getExtras().getBoolean("pin")) {
					WINDOW_STYLE = 2;
				} else {
					WINDOW_STYLE = 0;
				}
				Intent intentLaunch = new Intent(Intent.ACTION_VIEW,
						Uri.parse(getIntent().getExtras().getString("intent")));
				intentLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Together with FLAG_ACTIVITY_NEW_TASK this lets each launch create a separate
				// task instead of reusing an existing one.
				intentLaunch.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);

				// Freestyle support wins; split-only devices get style 4 with no bounds, and
				// devices with neither launch a plain intent.
				if (SMultiWindowManager.isFreeStyleMultiWindowSupport(context)) {
					if (getIntent().getExtras().getInt("width") > 0) {
						intentLaunch
								.putExtras(mMWM.makeMultiWindowAppIntent(
										WINDOW_STYLE, new Rect(left, top, right,
												bottom)));
					} else {
						intentLaunch.putExtras(mMWM.makeMultiWindowAppIntent(
								WINDOW_STYLE, null));
					}
				} else if (SMultiWindowManager
						.isSplitMultiWindowSupport(context)) {
					intentLaunch
							.putExtras(mMWM
									.makeMultiWindowAppIntent(
											4,
											null));
				}

				// 3) Start intended activity
				startActivity(intentLaunch);
			} catch (Exception ex) {
				Toast.makeText(this, "Error: " + ex, Toast.LENGTH_LONG).show();
			}

		} else {
			finish();
		}
	}
}
