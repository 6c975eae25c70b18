/*
 * Scans the device's installed packages and running processes for names that exactly match a fixed
 * list of package names, and answers true when a match is found. Both checks read
 * UnityPlayer.currentActivity and return false whenever the system service or its list is null.
 * The static debug flag mainly adds logging, but in the installed-package scan it also keeps the
 * loop going after a match so every package name is logged.
 */
package com.galnenia.avabel;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Service;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.List;

public class CheatAppChecker{
	static private String[] sta_black_list_pkg = {
		"com.cih.game_cih",
		"com.saitesoft.gamecheater",
		"com.aqua.gameguardian",
		"com.android.xxx",
		"net.gameguardian.plus",
		"com.DaxHax.DaxAtk_AX",
		"cn.mc.sq",
		"co.kr.fuckingdetect",
		"cn.mc1.sq",
		"org.aqua.gg",
		"pl.Nyki.DaX",
		"net.da.nga",
		"com.DaxHax.DaxAttack_AE",
		"org.dax.attack",
		"az.lver.seven",
		"azg.new.eight",
		"com.cih.gamecih2",
		"org.sbtools.gamehack",
		"com.oozhushou",
		"com.xxAssistant",
	};
	static private boolean stb_is_dbglog = false;

	/**
	 * Returns the previous flag value so a caller can restore it afterwards.
	 */
	static public boolean setDebugLog( boolean pb_is ){
		boolean _ret = stb_is_dbglog;
		stb_is_dbglog = pb_is;
		return _ret;
	}

	
	static public boolean checkBlackListInstalled(){
		boolean _ret = false;
		PackageManager _pm = UnityPlayer.currentActivity.getPackageManager();
		if( _pm == null ) {
			if( stb_is_dbglog ) {
				Log.d("#### CheatAppChecker.checkBlackListInstalled()", "_pm==NULL!!");
			}
			_ret = false;
		} else {
			// Flags 0 requests basic package info only; matching uses packageName alone.
			List<PackageInfo> _pi_list = _pm.getInstalledPackages(0);
			if( _pi_list != null ) {
				for( PackageInfo _pi : _pi_list ) {
					if( _pi != null ) {
						if( stb_is_dbglog ) {
							Log.d("## CheatAppChecker.checkBlackListInstalled()", _pi.packageName);
						}
						// Once a match is found the inner comparison is skipped, so later packages
						// cannot reset the result to false.
						if( _ret == false ) {
							for( String _pkg : sta_black_list_pkg) {
								_ret = _pi.packageName.equals(_pkg);
								if( _ret ) {
									break;
								}
							}
						}
						if( _ret && stb_is_dbglog == false ) {
							break;
						}
					} else {
						if( stb_is_dbglog ) {
							Log.d("## CheatAppChecker.checkBlackListInstalled()", "_pi==NULL!!");
						}
						// A null entry ends the scan early and keeps whatever result was found so
						// far.
						break;
					}
				}
			} else {
				if( stb_is_dbglog ) {
					Log.d("#### CheatAppChecker.checkBlackListInstalled()", "_pi_list==NULL!!");
				}
				_ret = false;
			}
		}
		
		return _ret;
	}
	
	static public boolean checkBlackListRunningProcess(){
		boolean _ret = false;
		Activity _act = UnityPlayer.currentActivity;
		ActivityManager _am = (ActivityManager)_act.getSystemService(Service.ACTIVITY_SERVICE);
		if( _am == null ){
			if( stb_is_dbglog ) {
				Log.d("#### CheatAppChecker.checkBlackListRunningProcess()", "_am==NULL!!");
			}
			_ret = false;
		} else {
			List<ActivityManager.RunningAppProcessInfo> _rapi_list = _am.getRunningAppProcesses();
			if( _rapi_list != null ) {
				for( ActivityManager.RunningAppProcessInfo _rapi : _rapi_list ) {
					if( _rapi != null ) {
						if( stb_is_dbglog ) {
							Log.d("## CheatAppChecker.checkBlackListRunningProcess()", _rapi.processName);
						}
						// Unlike the installed-package scan, this loop does not break on a match;
						// this guard keeps a found result true while the remaining processes are
						// walked.
						if( _ret == false ) {
							for( String _pkg : sta_black_list_pkg) {
								_ret = _rapi.processName.equals(_pkg);
								if( _ret ) {
									break;
								}
							}
						}
					} else {
						if( stb_is_dbglog ) {
							Log.d("#### CheatAppChecker.checkBlackListRunningProcess()", "_rapi==NULL!!");
						}
						break;
					}
				}
			} else {
				if( stb_is_dbglog ) {
					Log.d("#### CheatAppChecker.checkBlackListRunningProcess()", "_rapi_list==NULL!!");
				}
				_ret = false;
			}
		}
		return _ret;
	}
}
