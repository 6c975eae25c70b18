/*
 * Static helpers called from Unity that query the device or app, or act on the UI, through
 * UnityPlayer.currentActivity, so each call needs a current activity. Memory helpers report
 * Java-heap, native-heap, process PSS and system figures. Other helpers read package info,
 * settings, battery state and the launch intent, or start activities. The account and token
 * methods forward to AndroidAuthUtil with the current activity.
 */
package com.galnenia.avabel;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Debug;
import android.provider.Settings;
import android.provider.Settings.SettingNotFoundException;
import android.text.ClipboardManager;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/*
 * Android Util
 */
public class UnityAndroidUtil
{
	/*
	 * Heapサイズ取得
	 */
	public static long GetHeapTotalSize()
	{
		// Used Java heap bytes plus native heap bytes allocated. For example, 64 MB total, 16 MB
		// free and 20 MB native gives 68 MB.
		return Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()
				+ Debug.getNativeHeapAllocatedSize();
	}

	public static long GetHeapFreeSize()
	{
		// Free space inside the Java heap's currently allocated total, not up to its maximum size.
		return Runtime.getRuntime().freeMemory();
	}

	public static long GetLinuxHeapAvailableSize()
	{
		ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
		ActivityManager am = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		am.getMemoryInfo(memInfo);
		// Memory the whole system reports as available, in bytes, not just this process's share.
		return memInfo.availMem;
	}

	public static int GetPssHeapTotalSize()
	{
		Debug.MemoryInfo memoryInfo = new Debug.MemoryInfo();
		Debug.getMemoryInfo(memoryInfo);
		// Total proportional set size of this process, in kilobytes.
		return memoryInfo.getTotalPss();
	}

	/*
	 * インストール済みすべてのアプリのパッケージ名を取得する
	 */
	public static String[] GetInstalledApps()
	{
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		// アプリケーション一覧の取得
		List<ApplicationInfo> list = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		// The array is sized to the list, so each slot is filled in list order.
		String[] installedApps = new String[list.size()];
		int i = 0;
		for (ApplicationInfo ai : list) {
			// パッケージ情報の出力
			installedApps[i++] = ai.packageName;
		}
		return installedApps;
	}

	/*
	 * アプリバージョンを取得する.
	 */
	public static String getVersionName()
	{
		PackageManager pm = UnityPlayer.currentActivity.getPackageManager();
		// Stays empty when the package lookup throws.
		String strVersionName = "";
		try
		{
			// Only versionName is read from the result.
			PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), PackageManager.GET_ACTIVITIES);
			strVersionName = packageInfo.versionName;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return strVersionName;
	}

	/*
	 * パッケージ名を取得する
	 */
	public static String getPackageName()
	{
		return UnityPlayer.currentActivity.getPackageName();
	}

	/*
	 * 端末の言語設定を取得する
	 */
	public static String getDefaultLocale()
	{
		return Locale.getDefault().toString();
	}

	/*
	 * 現在時刻をフォーマットする
	 */
	public static String getTimeString()
	{
		Date date = new Date();
		// 24-hour hours and minutes in the default time zone, for example "14:05".
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		return sdf.format(date);
	}

	/*
	 * クリップボードにテキスト文字列をコピー
	 */
	public static void setClipboardText(final String text)
	{
		// The copy is posted to the UI thread, so this method returns before the text reaches the
		// clipboard.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			// The suppressed warning is for the legacy text-only clipboard class imported above.
			@SuppressWarnings("deprecation")
			public void run()
			{
				ClipboardManager cm = (ClipboardManager) UnityPlayer.currentActivity
						.getSystemService(Context.CLIPBOARD_SERVICE);
				cm.setText(text);
			}
		});
	}

	/*
	 * 画面常時点灯フラグ設定
	 */
	public static void setKeepScreenFlag(boolean set)
	{
		// The current activity must be ExtendedUnityPlayerActivity or the cast throws
		// ClassCastException. The flag is set on the calling thread.
		ExtendedUnityPlayerActivity ex = (ExtendedUnityPlayerActivity) UnityPlayer.currentActivity;
		View view = ex.getContentView();
		view.setKeepScreenOn(set);
	}

	public static String[] GetGoogleAccountList()
	{
		return AndroidAuthUtil.GetGoogleAccountList(UnityPlayer.currentActivity);
	}

	public static String GetPermitedGoogleToken(String accountName, boolean invalidate)
	{
		return AndroidAuthUtil.GetPermitedGoogleToken(UnityPlayer.currentActivity, accountName, invalidate);
	}

	public static String GetPermitedGalneniaToken(String googleAccountId)
	{
		return AndroidAuthUtil.GetPermitedGalneniaToken(UnityPlayer.currentActivity, googleAccountId);
	}

	public static String GetPermitedGalneniaTokenResult()
	{
		return AndroidAuthUtil.GetPermitedGalneniaTokenResult();
	}

	/*
	 * TV
	 */
	public static boolean hasLeanbackLauncherCategory()
	{
		// True when the launching intent carries the leanback launcher category, which the Android
		// TV home screen uses.
		return UnityPlayer.currentActivity.getIntent().hasCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
	}

	/*
	 * Unique ID を取得する.
	 */
	public static String getGalneniaUUID()
	{
		// Returns null when the identifier file cannot be read or created.
		return UUIDLib.readUUID();
	}

	public static void InstallApk(String filePath)
	{
		// apkファイルへのフルパス
		Uri installUri = Uri.fromFile(new File(filePath));
		// A file Uri with the package-archive MIME type lets the system's package installer handle
		// the view intent.
		Intent installIntent = new Intent(Intent.ACTION_VIEW);

		installIntent.setDataAndType(installUri, "application/vnd.android.package-archive");
		UnityPlayer.currentActivity.startActivity(installIntent);
	}

	public static float getBatteryPar()
	{
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// Passing a null receiver returns the sticky battery intent without registering anything.
		Intent batteryStatus = UnityPlayer.currentActivity.registerReceiver(null, ifilter);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		// Returns a fraction, not a percentage. For example, level 45 on scale 100 gives 0.45.
		return level / (float) scale;
	}

	public static boolean isLocationMockModeEnable()
	{
		try
		{
			// A value of 1 means mock locations are allowed. A missing setting counts as false.
			return (1 == Settings.Secure.getInt(UnityPlayer.currentActivity.getContentResolver(),
					Settings.Secure.ALLOW_MOCK_LOCATION));
		}
		catch (SettingNotFoundException e)
		{
		}
		return false;
	}

	public static boolean isAirplaneModeOn()
	{
		try
		{
			// A missing setting counts as airplane mode being off.
			return (Settings.System.getInt(UnityPlayer.currentActivity.getContentResolver(),
					Settings.System.AIRPLANE_MODE_ON) == 1);
		}
		catch (SettingNotFoundException e)
		{
		}
		return false;
	}

	public static void SpawnBrowser(String strUrl)
	{
		try
		{
			// Throwable is caught, so failures such as no activity handling the URL only print a
			// trace.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
			UnityPlayer.currentActivity.startActivity(intent);
		}
		catch (Throwable t)
		{
			t.printStackTrace();
		}
	}

	public static String GetExternalCacheDirPath()
	{
		File cacheDir = UnityPlayer.currentActivity.getExternalCacheDir();
		// The external cache directory is null when shared storage is unavailable, and so is the
		// result.
		if (cacheDir != null) return cacheDir.getAbsolutePath();
		return null;
    }
}
