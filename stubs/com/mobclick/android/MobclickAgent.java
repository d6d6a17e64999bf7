/*
 * Stand-in for the analytics and online parameters service (com.mobclick.android),
 * which no registry serves. The analytics calls need no server here and do nothing.
 * With no server to fetch from, the online parameters are kept in the app's
 * preferences file named CONFIG_FILE ("mobclick_online_config"), which a run or a
 * test writes.
 */
package com.mobclick.android;

import android.content.Context;

public class MobclickAgent {
	public static final String CONFIG_FILE = "mobclick_online_config";

	public static void setUpdateOnlyWifi(boolean onlyWifi) {
	}

	public static void updateOnlineConfig(Context context) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/** The online value kept for the key, or "" when there is none. */
	public static String getConfigParams(Context context, String key) {
		return context.getSharedPreferences(CONFIG_FILE, Context.MODE_PRIVATE).getString(key, "");
	}
}
