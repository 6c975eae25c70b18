/*
 * Reports device and app-integrity facts to the Unity side: whether the build tags contain
 * "test-keys", whether one particular superuser package is installed, and a hex SHA-256
 * fingerprint of the app's signing certificate. The fingerprint path runs getSignatureHash through
 * getSignature, then toSha256, then toHex, and a null at any step makes the whole result null.
 * Methods that take no Context read UnityPlayer.currentActivity, so a current activity must
 * already be set when they are called.
 */
package com.galnenia.avabel;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class AndroidPackageSignature {

    public static boolean isTestOS() {
        if (Build.TAGS != null && Build.TAGS.contains("test-keys")) {
            return true;
        }
        return false;
    }

	public static boolean isSUPack() {
		boolean has_pkg = false;
		try {
			Activity act = UnityPlayer.currentActivity;
			// getApplicationInfo throws NameNotFoundException when the package is absent, so
			// reaching the next line means it is installed.
			act.getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
			has_pkg = true;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return has_pkg;
    }
    
    public static String getSignatureHash() {
        return getSignatureHash(UnityPlayer.currentActivity, UnityPlayer.currentActivity.getPackageName());
    }

    public static String getSignatureHash(Context ctx, String pkg_name) {
        if (pkg_name != null) {
            Signature sig = getSignature(ctx, pkg_name);
            if (sig != null) {
                byte[] sha256sig = toSha256(sig.toByteArray());
                return toHex(sha256sig);
            }
        }
        return null;
    }

    public static Signature getSignature(Context ctx, String pkg_name) {
        if (pkg_name != null) {
            PackageManager manager = ctx.getPackageManager();
            try {
                PackageInfo pkg_info = manager.getPackageInfo(pkg_name, PackageManager.GET_SIGNATURES);
                Signature signatures[] = pkg_info.signatures;
                // A package with zero or several signatures yields null instead of one being
                // picked, so a hash is only produced for a single-certificate app.
                if (signatures.length != 1) {
                    return null;
                }
                return signatures[0];
            } catch (PackageManager.NameNotFoundException e) {
                Log.d("SIGNATURE", "getSignature() ERROR:" + e.getMessage());
            }
        }
        return null;
    }

    private static byte[] toSha256(byte[] src) {
        try {
            MessageDigest msgDigest = MessageDigest.getInstance("SHA-256");
            return msgDigest.digest(src);
        } catch (NoSuchAlgorithmException e) {
            Log.d("SIGNATURE", "toSha256() ERROR:" + e.getMessage());
        }
        return null;
    }

    private static String toHex(byte[] src) {
        if (src != null) {
            StringBuilder hex_str = new StringBuilder();
            for (int i = 0; i < src.length; i++) {
                // "%02X" pads each byte to two uppercase hex digits and formats a negative byte as
                // its unsigned value, so byte -1 becomes "FF" and a 32-byte SHA-256 digest becomes
                // a 64-character string.
                hex_str.append(String.format("%02X", src[i]));
            }
            return hex_str.toString();
        }
        return null;
    }

    public static void exit() {
        UnityPlayer.currentActivity.finish();
    }

    public static void Log(String msg1, String msg2) {
        Log.d(msg1, msg2);
    }
}
