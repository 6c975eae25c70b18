/*
 * Writes verbose log lines under one tag, but only after setLogPrint(true); output starts off.
 */
package com.galnenia.amazon.util;

import android.util.Log;

public class Logger
{
  private static boolean output = false;
  private static final String TAG = "AmazonPurchase";

  public static void log(String msg)
  {
    if (!output)
      return;
    Log.v(TAG, msg);
  }

  public static void setLogPrint(boolean enable)
  {
    output = enable;
  }
}
