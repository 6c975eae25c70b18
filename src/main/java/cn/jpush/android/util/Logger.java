package cn.jpush.android.util;

import android.util.Log;

public final class Logger {
   private static final String TAG = "JPush";

   // Logs the calling method, which is all that the callers hand on.
   private static String caller() {
      return String.valueOf(new Throwable().getStackTrace()[2]);
   }

   public static void error() {
      Log.e(TAG, caller());
   }

   public static void debug() {
      Log.d(TAG, caller());
   }
}
