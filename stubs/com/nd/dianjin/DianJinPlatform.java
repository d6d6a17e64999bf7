/*
 * Stand-in for the offer-wall ad and coin-account service (com.nd.dianjin), which no
 * registry serves. It answers unpaid: the coin balance starts at 0 and only a test's
 * own call to setBalance changes it. The account answers once initialize has been
 * called for the app. The offer wall opens nothing: it logs that it was asked. No
 * server fires the app-activated listener here.
 */
package com.nd.dianjin;

import android.content.Context;
import android.util.Log;

import com.nd.dianjin.listener.AppActivatedListener;
import com.nd.dianjin.webservice.WebServiceListener;

public class DianJinPlatform {
	public enum Oriention {
		SENSOR
	}

	private static final String TAG = "DianJinPlatform";
	private static Context initializedApp;
	private static AppActivatedListener appActivatedListener;
	private static float balance = 0;
	private static int lastActionId = 0;

	public static void initialize(Context context, int appId, String appKey) {
		initializedApp = context.getApplicationContext();
	}

	public static void hideDianJinFloatView(Context context) {
	}

	public static void setAppActivatedListener(AppActivatedListener listener) {
		appActivatedListener = listener;
	}

	public static void showOfferWall(Context context, Oriention oriention) {
		Log.i(TAG, "offer wall asked for");
	}

	/** Answers 0 with the balance, or -1 when the platform is not initialized for the app. */
	public static void getBalance(Context context, WebServiceListener<Float> listener) {
		if (context.getApplicationContext() != initializedApp) {
			listener.onResponse(-1, null);
		} else {
			listener.onResponse(0, balance);
		}
	}

	/** Answers 0 with a new action number when the balance covers the amount, else 6002 (balance short). */
	public static void consume(Context context, float amount, WebServiceListener<Integer> listener) {
		if (balance < amount) {
			listener.onResponse(6002, null);
		} else {
			balance -= amount;
			listener.onResponse(0, ++lastActionId);
		}
	}

	/** For tests only: the coins that the account holds. */
	public static void setBalance(float coins) {
		balance = coins;
	}
}
