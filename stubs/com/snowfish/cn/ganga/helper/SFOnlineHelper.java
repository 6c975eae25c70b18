// Stand-in for the channel login and payment SDK's lifecycle helper: it only logs each call.
package com.snowfish.cn.ganga.helper;

import android.app.Activity;
import android.util.Log;

public class SFOnlineHelper {
	private static void log(String event, Activity activity) {
		Log.d("SFOnlineHelper", event + " " + activity.getLocalClassName());
	}

	public static void onCreate(Activity activity) {
		log("onCreate", activity);
	}

	public static void onResume(Activity activity) {
		log("onResume", activity);
	}

	public static void onPause(Activity activity) {
		log("onPause", activity);
	}

	public static void onRestart(Activity activity) {
		log("onRestart", activity);
	}

	public static void onDestroy(Activity activity) {
		log("onDestroy", activity);
	}
}
