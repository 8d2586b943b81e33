/*
 * Logs a message and its throwable at error level through android.util.Log.
 */
package com.teltetix.util;

import android.util.Log;

public class LogUtil {
	public static void error(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
	}
}
