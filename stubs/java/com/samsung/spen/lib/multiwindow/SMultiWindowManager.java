package com.samsung.spen.lib.multiwindow;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;

/**
 * Stand-in for SMultiWindowManager of the vendor's S Pen SDK, which no registry serves. Only the
 * members that LaunchShortcut and LaunchInternetShortcut call. Support for each kind of window is
 * read from the device's system features, and the window that an app is asked to open in travels
 * as extras of its launch intent.
 */
public class SMultiWindowManager {

	public static final String FEATURE_FREESTYLE = "com.samsung.feature.multiwindow.freestyle";
	public static final String FEATURE_SPLIT = "com.samsung.feature.multiwindow.split";
	public static final String EXTRA_WINDOW_STYLE = "com.samsung.multiwindow.style";
	public static final String EXTRA_WINDOW_RECT = "com.samsung.multiwindow.rect";

	public SMultiWindowManager(Context context) {
	}

	public static boolean isFreeStyleMultiWindowSupport(Context context) {
		return context.getPackageManager().hasSystemFeature(FEATURE_FREESTYLE);
	}

	public static boolean isSplitMultiWindowSupport(Context context) {
		return context.getPackageManager().hasSystemFeature(FEATURE_SPLIT);
	}

	/** The extras that open an app in a window of this style, in rect when one is given. */
	public Bundle makeMultiWindowAppIntent(int style, Rect rect) {
		Bundle extras = new Bundle();
		extras.putInt(EXTRA_WINDOW_STYLE, style);
		if (rect != null) {
			extras.putParcelable(EXTRA_WINDOW_RECT, rect);
		}
		return extras;
	}
}
