// Stand-in for the push service's client API. The service itself is not rebuilt: pushes reach the
// app as broadcasts with these actions and extras (the manifest names the same actions).
package cn.jpush.android.api;

import android.content.Context;
import android.util.Log;

public class JPushInterface {
	public static final String ACTION_REGISTRATION_ID = "cn.jpush.android.api.REGISTRATION_ID";
	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.api.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.api.NOTIFICATION_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.api.NOTIFICATION_OPENED";
	public static final String ACTION_RICHPUSH_CALLBACK = "cn.jpush.android.api.RICHPUSH_CALLBACK";
	public static final String ACTION_CONNECTION_CHANGE = "cn.jpush.android.api.CONNECTION_CHANGE";

	public static final String EXTRA_REGISTRATION_ID = "push.registration_id";
	public static final String EXTRA_MESSAGE = "push.message";
	public static final String EXTRA_EXTRA = "push.extra";
	public static final String EXTRA_NOTIFICATION_ID = "push.notification_id";
	public static final String EXTRA_NOTIFICATION_TITLE = "push.notification_title";
	public static final String EXTRA_ALERT = "push.alert";
	public static final String EXTRA_CONNECTION_CHANGE = "push.connection_change";

	private static boolean debugMode;

	public static void setDebugMode(boolean enable) {
		debugMode = enable;
	}

	/**
	 * init here only writes a debug log line; the real JPush client also starts its push service
	 * and registers the device.
	 */
	public static void init(Context context) {
		log("init " + context.getPackageName());
	}

	public static void onPause(Context context) {
		log("onPause");
	}

	public static void onResume(Context context) {
		log("onResume");
	}

	private static void log(String message) {
		if (debugMode)
			Log.d("JPushInterface", message);
	}
}
