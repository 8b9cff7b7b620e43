/*
 * Writes debug messages to the Android log under one fixed tag.
 */
package net.torrario.avg.dc2;

import android.util.Log;

class LogUtil {
	private static final String Tag = "Avg";

	public static void log(String message) {
		Log.d(Tag, message);
	}
}
