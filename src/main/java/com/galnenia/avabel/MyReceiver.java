/*
 * Receives JPush broadcasts, logs all extras of each one, and branches on the intent action. A
 * custom message is re-broadcast to the Unity activity, but only while that activity's static
 * foreground flag is set. An opened notification starts TestActivity with the original extras. The
 * other actions are only logged. printBundle reads the notification id as an int, the connection
 * flag as a boolean and every other key as a string. The forwarded broadcast uses
 * ExtendedUnityPlayerActivity's action and key constants, so its receiver must listen for that
 * action.
 */
package com.galnenia.avabel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 自定义接收器
 */
public class MyReceiver extends BroadcastReceiver {
	private static final String TAG = "JPush";

	/**
	 * 打印所有的 intent extra 数据
	 * 参数：Bundle 対象
	 */
	private static String printBundle(Bundle bundle) {
		StringBuilder sb = new StringBuilder();
		// Any key outside the two typed ones goes through getString, which yields null for a
		// non-string value, so such entries print as "value:null".
		for (String key : bundle.keySet()) {
			if (key.equals(JPushInterface.EXTRA_NOTIFICATION_ID)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getInt(key));
			} else if(key.equals(JPushInterface.EXTRA_CONNECTION_CHANGE)) {
				sb.append("\nkey:" + key + ", value:" + bundle.getBoolean(key));
			}  else {
				sb.append("\nkey:" + key + ", value:" + bundle.getString(key));
			}
		}
		return sb.toString();
	}
	
	/**
	 * Outside the foreground the message is dropped. Inside it, the message text is always
	 * attached, even when null. The extras string is attached only when it parses as a JSON object
	 * with at least one key, so "{}" and malformed JSON are both left out.
	 */
	private void processCustomMessage(Context context, Bundle bundle) {
		if (ExtendedUnityPlayerActivity.isForeground) {
			String message = bundle.getString(JPushInterface.EXTRA_MESSAGE);
			String extras = bundle.getString(JPushInterface.EXTRA_EXTRA);
			Intent msgIntent = new Intent(ExtendedUnityPlayerActivity.MESSAGE_RECEIVED_ACTION);
			msgIntent.putExtra(ExtendedUnityPlayerActivity.KEY_MESSAGE, message);
			if (!ExampleUtil.isEmpty(extras)) {
				try {
					JSONObject extrasJson = new JSONObject(extras);
					if (null != extrasJson && extrasJson.length() > 0) {
						msgIntent.putExtra(ExtendedUnityPlayerActivity.KEY_EXTRAS, extras);
					}
				} catch (JSONException e) {

				}

			}
			// Implicit broadcast on the activity's action, carrying no component.
			context.sendBroadcast(msgIntent);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		// Logging runs before dispatch, so even unhandled actions leave a debug line with their
		// extras.
		Log.d(TAG, "[MyReceiver] onReceive - " + intent.getAction() + ", extras: " + printBundle(bundle));
        
		if (JPushInterface.ACTION_REGISTRATION_ID.equals(intent.getAction())) {
			String regId = bundle.getString(JPushInterface.EXTRA_REGISTRATION_ID);
			// The registration id is only logged here and is not stored.
			Log.d(TAG, "[MyReceiver] 接收Registration Id : " + regId);
                        
		} else if (JPushInterface.ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的自定义消息: " + bundle.getString(JPushInterface.EXTRA_MESSAGE));
			// 添加自定义消息处理函数
			processCustomMessage(context, bundle);
			
		} else if (JPushInterface.ACTION_NOTIFICATION_RECEIVED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知");
			int notificationId = bundle.getInt(JPushInterface.EXTRA_NOTIFICATION_ID);
			Log.d(TAG, "[MyReceiver] 接收到推送下来的通知的ID: " + notificationId);
                        
		} else if (JPushInterface.ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户点击打开了通知");
                        
			// 打开自定义的Activity
			Intent mainIntent = new Intent(context, TestActivity.class);
			// The full push bundle is copied so TestActivity can read the notification title and
			// alert text from it.
			mainIntent.putExtras(bundle);
			// NEW_TASK is required because the receiver's context is not an activity. CLEAR_TOP
			// brings back an existing TestActivity in the task and closes the activities above it.
			mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(mainIntent);
			
		} else if (JPushInterface.ACTION_RICHPUSH_CALLBACK.equals(intent.getAction())) {
			Log.d(TAG, "[MyReceiver] 用户收到到RICH PUSH CALLBACK: " + bundle.getString(JPushInterface.EXTRA_EXTRA));

		} else if(JPushInterface.ACTION_CONNECTION_CHANGE.equals(intent.getAction())) {
			// Read from the intent itself and defaults to false when the extra is missing.
			boolean connected = intent.getBooleanExtra(JPushInterface.EXTRA_CONNECTION_CHANGE, false);
			Log.w(TAG, "[MyReceiver]" + intent.getAction() +" connected state change to "+connected);
			
		} else {
			Log.d(TAG, "[MyReceiver] Unhandled intent - " + intent.getAction());
		}
	}

}
