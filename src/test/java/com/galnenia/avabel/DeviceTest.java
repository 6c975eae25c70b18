/*
 * Robolectric tests of the device helpers that Unity calls, each run against a freshly launched
 * game activity. install adds fake packages to the shadow package manager, and the signature, root
 * and cheat-app checks then look them up. The other tests set memory, processes, settings,
 * battery, clipboard and intents on Robolectric shadows and read them back through
 * UnityAndroidUtil.
 */
package com.galnenia.avabel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

/** The device helpers as Unity calls them, on the running game activity. */
@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private ExtendedUnityPlayerActivity activity;

    @Before
    public void launch() {
        activity = GameActivityTest.launch().get();
    }

    /**
     * With no signatures given, the package is installed with an empty signature array.
     */
    private void install(String name, Signature... signatures) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.signatures = signatures;
        shadowOf(activity.getPackageManager()).installPackage(info);
    }

    @Test
    public void signatureHashOfSingleSigner() throws Exception {
        // The expected hash is upper-case hex SHA-256 of these three bytes, two digits per byte.
        byte[] cert = { 1, 2, (byte) 0xFE };
        install("one.signer", new Signature(cert));
        install("two.signers", new Signature(cert), new Signature(new byte[] { 9 }));
        install("no.signer");
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(cert)) hex.append(String.format("%02X", b));
        assertEquals(hex.toString(), AndroidPackageSignature.getSignatureHash(activity, "one.signer"));
        // Only a package with exactly one signer is hashed. Two signers, no signer, a null name
        // and a package that isn't installed all give null.
        assertNull(AndroidPackageSignature.getSignatureHash(activity, "two.signers"));
        assertNull(AndroidPackageSignature.getSignatureHash(activity, "no.signer"));
        assertNull(AndroidPackageSignature.getSignatureHash(activity, null));
        assertNull(AndroidPackageSignature.getSignatureHash(activity, "not.installed"));
    }

    @Test
    public void rootAndTestBuildsAndExit() {
        // False until an su package is installed.
        assertFalse(AndroidPackageSignature.isSUPack());
        install("com.noshufou.android.su");
        assertTrue(AndroidPackageSignature.isSUPack());
        // Build.TAGS is a static final field, so it is set through reflection; "test-keys" is
        // expected to count even inside a comma-separated list.
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "release-keys");
        assertFalse(AndroidPackageSignature.isTestOS());
        ReflectionHelpers.setStaticField(Build.class, "TAGS", "dev,test-keys");
        assertTrue(AndroidPackageSignature.isTestOS());
        // exit is expected to finish the running activity.
        AndroidPackageSignature.exit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cheatAppsByPackageAndProcess() {
        // Both checks are false before any listed package or process exists.
        assertFalse(CheatAppChecker.checkBlackListInstalled());
        assertFalse(CheatAppChecker.checkBlackListRunningProcess());
        install("com.aqua.gameguardian");
        assertTrue(CheatAppChecker.checkBlackListInstalled());
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = "org.sbtools.gamehack";
        ActivityManager.RunningAppProcessInfo own = new ActivityManager.RunningAppProcessInfo();
        own.processName = activity.getPackageName();
        // The game's own process is listed too, so the check must pick out the listed process
        // rather than fire on any process at all.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process, own));
        assertTrue(CheatAppChecker.checkBlackListRunningProcess());
        // The test expects false when logging is turned on and true when it is turned off, while
        // the installed check keeps its result either way.
        assertFalse(CheatAppChecker.setDebugLog(true));
        assertTrue(CheatAppChecker.checkBlackListInstalled());
        assertTrue(CheatAppChecker.setDebugLog(false));
    }

    @Test
    public void memoryAppsAndVersionFromTheDevice() {
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // availMem is expected back unchanged as the Linux heap available size.
        memory.availMem = 123456789L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(123456789L, UnityAndroidUtil.GetLinuxHeapAvailableSize());
        assertTrue(UnityAndroidUtil.GetHeapTotalSize() > 0);
        assertTrue(UnityAndroidUtil.GetHeapFreeSize() > 0);
        // PSS may be zero, so only a non-negative value is required.
        assertTrue(UnityAndroidUtil.GetPssHeapTotalSize() >= 0);

        install("com.example.other");
        // The list must hold both the game's own package and the one just added.
        assertTrue(Arrays.asList(UnityAndroidUtil.GetInstalledApps()).containsAll(
                Arrays.asList("com.galnenia.avabel", "com.example.other")));
        assertEquals("1.0", UnityAndroidUtil.getVersionName());
        assertEquals("com.galnenia.avabel", UnityAndroidUtil.getPackageName());
        // Changes the JVM-wide default locale for the rest of this run.
        Locale.setDefault(Locale.JAPAN);
        assertEquals("ja_JP", UnityAndroidUtil.getDefaultLocale());
        // Expects 24-hour HH:mm with two digits each, e.g. 09:05 or 23:59.
        assertTrue(UnityAndroidUtil.getTimeString().matches("([01]\\d|2[0-3]):[0-5]\\d"));
    }

    @Test
    public void clipboardKeepScreenAndLeanback() {
        UnityAndroidUtil.setClipboardText("friend code 42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("friend code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        UnityAndroidUtil.setKeepScreenFlag(true);
        // The flag is read from the activity's content view.
        assertTrue(activity.getContentView().getKeepScreenOn());
        UnityAndroidUtil.setKeepScreenFlag(false);
        assertFalse(activity.getContentView().getKeepScreenOn());

        // The launching intent has no leanback category, so the check stays false until a second
        // activity is launched with that category.
        assertFalse(UnityAndroidUtil.hasLeanbackLauncherCategory());
        Intent tv = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        Robolectric.buildActivity(ExtendedUnityPlayerActivity.class, tv).setup();
        assertTrue(UnityAndroidUtil.hasLeanbackLauncherCategory());
    }

    @Test
    public void uuidIsMadeOnceOnExternalStorage() {
        String first = UnityAndroidUtil.getGalneniaUUID();
        // 96 lowercase hex characters, saved to a file on external storage; the second call must
        // return the saved value.
        assertTrue(first.matches("[0-9a-f]{96}"));
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "Z65LEPR9U5.DAT").isFile());
        assertEquals(first, UnityAndroidUtil.getGalneniaUUID());
    }

    @Test
    public void installAndBrowserStartViewIntents() {
        UnityAndroidUtil.InstallApk("/sdcard/update.apk");
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.parse("file:///sdcard/update.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // A web address is opened as a plain VIEW intent on that URI.
        UnityAndroidUtil.SpawnBrowser("https://news.example/");
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://news.example/"), browser.getData());
    }

    @Test
    public void batterySettingsAndCacheDir() {
        // Level 30 on a scale of 200 gives 30 / 200 = 0.15.
        activity.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 200));
        // Idling the main looper delivers the sticky broadcast before the level is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0.15f, UnityAndroidUtil.getBatteryPar(), 0.0001f);

        // Mock location is off by default; setting the secure flag to 1 turns it on.
        assertFalse(UnityAndroidUtil.isLocationMockModeEnable());
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION, 1);
        assertTrue(UnityAndroidUtil.isLocationMockModeEnable());
        // Airplane mode follows the system setting: 0 reads as off, 1 as on.
        Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        assertFalse(UnityAndroidUtil.isAirplaneModeOn());
        Settings.System.putInt(activity.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        assertTrue(UnityAndroidUtil.isAirplaneModeOn());

        // Expected to be the absolute path of the activity's external cache directory.
        assertEquals(activity.getExternalCacheDir().getAbsolutePath(), UnityAndroidUtil.GetExternalCacheDirPath());
    }
}
