/*
 * Gets a Google account auth token through AccountManager and exchanges it with a fixed server for
 * a session token, using static methods that share static state. AcceptUserPermit checks whether
 * the chosen account still needs the user's consent. If it does, it shows the consent activity on
 * a background thread via ExecActivity and reports the outcome in a named system property.
 * GetPermitedGalneniaToken fetches the Google token with GetPermitedGoogleToken, trades it for an
 * ACSID cookie over a raw HTTP socket, and uses the cookie to request the token. It leaves a
 * failure code for GetPermitedGalneniaTokenResult. Logging goes through debugLog and stays off
 * until enableDebugLog turns it on.
 */
package com.galnenia.avabel;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * アンドロイド認証プラグイン。
 */
public class AndroidAuthUtil
{
	/**
	 * ログ出力を有効化する。
	 * @param useDebugLog ログ出力の有無
	 */
	static public void enableDebugLog(boolean useDebugLog){
		mDebugLog = useDebugLog;
	}

	/**
	 * Reports through the system property named result_env_name: an empty string means the token
	 * is available, and other values are error codes. When consent is needed the method returns
	 * before the property is set, so callers must poll it until the background thread writes it.
	 */
	static public void AcceptUserPermit(final String result_env_name, final Activity currentActivity, final String googleAccountId){
		
		final AccountManager accountManager = AccountManager.get(currentActivity);
		final Account account = GetGoogleAccount(accountManager, googleAccountId);
		
		if( account == null ) {
			debugLog("AcceptUserPermitErr", "NoSuchGoogleId:" + googleAccountId);
			System.setProperty(result_env_name, "NoSuchGoogleId:" + googleAccountId);
			return;
		}
		debugLog("AcceptUserPermit", "AccountName:" + account.name);
		
		AccountManagerFuture<Bundle> future = null;
		Bundle bundle = null;
		
		// クライアントトークンを取得
		try {
			// With notifyAuthFailure false, an account needing consent yields a bundle holding
			// KEY_INTENT instead of a token, which the branch below tests.
			future = accountManager.getAuthToken(account, AUTH_TYPE, false, null, null);
		}
		catch(Exception e) {
			debugLog("AcceptUserPermitErr", "GetAuthTokenFutureFailed:" + e.toString());
			System.setProperty(result_env_name, "GetAuthTokenFutureFailed");
			return;
		}
		
		try{
			bundle = future.getResult();
		}
		catch(Exception e) {
			debugLog("AcceptUserPermitErr", "GetAuthTokenResultFailed:" + e.toString());
			System.setProperty(result_env_name, "GetAuthTokenResultFailed" + e.toString());
			return;
		}
		
		try {
			final Intent intent = (Intent)bundle.get(AccountManager.KEY_INTENT);
			if( intent == null ) {
				debugLog("AcceptUserPermit", "authtoken permited");
				System.setProperty(result_env_name, "");
				return;
			}
			// トークンが存在しない場合 パーミッションダイアログを表示
			Thread mainLoopThread = new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// トークン取得アクティビティを起動
						ExecActivity(currentActivity, intent);

						// トークン取得(認証)完了を待つ
						try {
							Thread.sleep(2000);
						} catch (InterruptedException e) {
							debugLog("AcceptUserPermit", "ThreadSleepInterrupted:" + e.toString());
						}
						String clientToken = null;
						// Up to ASOBIMOTOKEN_TRY_COUNT (10) fetches, each empty result invalidated
						// and followed by a 100 ms pause. The property becomes "userCanceled" only
						// when the last fetch returned null; otherwise it becomes an empty string.
						for(int i=0;i<ASOBIMOTOKEN_TRY_COUNT; i++){
							// クライアントトークンを再取得
							clientToken = accountManager.getAuthToken(account, AUTH_TYPE, false, null, null)
									.getResult().getString(AccountManager.KEY_AUTHTOKEN);
							if( clientToken == null || clientToken.length() <= 0 ){
								accountManager.invalidateAuthToken(account.type, clientToken); //トークン取得失敗,とりあえず消してみる
								try {
									Thread.sleep(100); //ちょっと待つ
								} catch (InterruptedException e) {
									debugLog("AcceptUserPermit", "ThreadSleepInterrupted:" + e.toString());
								}
							}else{
								break; //OK!
							}
						}
						System.setProperty(result_env_name, clientToken == null?"userCanceled":"");
					}
					catch(Throwable e) {
						debugLog("AcceptUserPermitErr", "AcceptUserPermitTaskError:" + e.toString());
						System.setProperty(result_env_name, "AcceptUserPermitTaskError:" + e.toString());
					}
				}
			});
			mainLoopThread.start();
		}
		catch(Exception e) {
			debugLog("AcceptUserPermitErr", "An unexpected error:" + e.toString());
			System.setProperty(result_env_name, "An unexpected error:" + e.toString());
		}
	}
	
	/**
	 * Googleﾄｰｸﾝ認証アクティビティを表示させる
	 * @param currentActivity
	 * @param intent 認証アクティビティ生成用インテント
	 * 
	 */
	static public void ExecActivity(Activity currentActivity, Intent intent){
		// Blocks the calling thread until the started activity appears to have finished. Along the
		// way it turns on accelerometer rotation if it was off and restores it afterwards.
		debugLog("UnityGalneniaPlugin:ExecActivity", "### Entrance");
		
		// Stays -1 if the setting is missing, so rotation is then neither changed nor restored.
		int prevRotation = -1;
		try {
			prevRotation = Settings.System.getInt(currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
		} catch(Settings.SettingNotFoundException e){
			e.printStackTrace();
		}
		if( prevRotation == 0 ){
			Settings.System.putInt(currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		}
		currentActivity.startActivity( intent );

		// アクティビティが生成されるのを待つ
		int found = 0;
		// Polls up to 10 times at 100 ms, about one second, counting running tasks whose base or
		// top activity is the intent's component.
		for(int i=0; i<10; i++){
			ActivityManager manager = (ActivityManager)currentActivity.getSystemService(Activity.ACTIVITY_SERVICE);
			List<RunningTaskInfo> taskList = manager.getRunningTasks(Integer.MAX_VALUE);
			found = 0;
			for(RunningTaskInfo task: taskList){
				if( task.baseActivity.equals(intent.getComponent()) || task.topActivity.equals(intent.getComponent()) ){
					found++;
				}
			}
			if( 0 < found ){
				debugLog("UnityGalneniaPlugin:ExecActivity", "### Found");
				break;
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				debugLog("UnityGalneniaPlugin", "error:" + e.toString());
				// とりあえず無視して進む
			}
		}
		debugLog("UnityGalneniaPlugin:ExecActivity", "### Wait startup end. Found=" + found);
		
		// アクティビティが完了するのをまつ
		int retry = 0;
		// Every 500 ms recounts matching tasks and stops once the count differs from found. For
		// example, found 1 becoming 0 after the user closes the dialog ends the wait. While the
		// count stays equal and above zero there is no retry limit.
		while(true){
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				debugLog("UnityGalneniaPlugin:ExecActivity", "### Sleep exception = " + e.toString());
			}
			
			debugLog("UnityGalneniaPlugin:ExecActivity", "### Wait finish begin.");
			
			ActivityManager manager = (ActivityManager)currentActivity.getSystemService(Activity.ACTIVITY_SERVICE);
			List<RunningTaskInfo> taskList = manager.getRunningTasks(Integer.MAX_VALUE);
			int found2 = 0;
			for(RunningTaskInfo task: taskList){
				if( task.baseActivity.equals(intent.getComponent()) || task.topActivity.equals(intent.getComponent()) ){
					found2++;
				}
			}
			// An activity that appears only after the startup poll sets the baseline here, so its
			// later disappearance is what ends the wait.
			if( found == 0 && found2 > 0 ){
				// 遅れて起動した認証アクティビティは、ここから完了を待つ
				found = found2;
			}else if( found2 != found ){
				// 一つでも変化がでれば認証アクティビティ完了とみなす
				debugLog("UnityGalneniaPlugin:ExecActivity", "### Wait finish end.");
				break;
			}else{
				retry++;
				debugLog("UnityGalneniaPlugin:ExecActivity", "### found=" + found2 + "/Found=" + found + "retry=" + retry);
				// retry is never reset, so with nothing ever found the loop ends on the sixth
				// unchanged poll, about three seconds.
				if( RETRY_COUNT_INTENT_FINISH < retry && found2 == 0 && found == 0 ){
					// リトライ回数を超え、対象タスクも存在しない場合は認証終了とみなす
					debugLog("UnityGalneniaPlugin:ExecActivity", "### Intent finish retry overtime = " + retry);
					break;
				}
			}
		}
		
		if( prevRotation == 0 ){
			Settings.System.putInt(currentActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0);
		}
		
	}
	
	/**
	 * Returns the names of all "com.google" accounts in AccountManager order, or an empty array
	 * when there are none.
	 */
	static public String[] GetGoogleAccountList(Activity currentActivity){
		
		debugLog("UnityGalneniaPlugin:GetGoogleAccountList", "### begin.");
		
		final AccountManager accountManager = AccountManager.get(currentActivity);
		final Account[] accounts = accountManager.getAccountsByType("com.google");
		final String[] idList = new String[accounts.length];
		for( int i = 0; i< accounts.length; i++ ){
			idList[i] = accounts[i].name;
		}
		debugLog("UnityGalneniaPlugin:GetGoogleAccountList", "### end.");
		return idList;
	}
	
	
	/**
	 * 端末のGoogleAccountを指定してASOBIMOトークンを取得する。
	 * @param currentActivity
	 * @param googleAccountId GoogleアドレスID
	 * @return ASOBIMOトークン(失敗時はnull)
	 */
	static public String GetPermitedGalneniaToken(Activity currentActivity, String googleAccountId){
		getPermitedGalneniaTokenResultMessage = null;
		String clientToken = "";
		String cookie = null;

		// At most two rounds; the second passes invalidate as true, so the cached Google token is
		// discarded and fetched anew.
		for(int i=0;i<2;i++){
			debugLog("UAP:GetGalneniaToken", "loop:" + i);
			//Googleのクライアントトークンを取得（2回目はキャッシュを破棄して再取得）
			clientToken = GetPermitedGoogleToken(currentActivity, googleAccountId, (0<i));
			if( clientToken != null && clientToken != "" ){

				//HTTPプロトコルを使ってクライアントトークンを変換しＡＣＳＩＤ取得
				for(int o=0;o<CONNECTION_TRY_COUNT;o++){
					Socket socket = null;
					OutputStream output = null;
					BufferedReader input = null;
					try{
						getPermitedGalneniaTokenResultMessage = null;
						// The request is HTTP/1.0 with no keep-alive, so the server closing the
						// connection is what ends the readLine loop below.
						socket = new Socket(InetAddress.getByName(BASE_SERVER_URL), 80);
						output = socket.getOutputStream();
						input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						output.write(String.format(HTTP_HEADER_REQ_ACSID, clientToken, BASE_SERVER_URL).getBytes());
						output.flush();
						
						String line;
						while ((line = input.readLine()) != null) {
							if(line.startsWith(HTTP_HEADER_RES_SET_COOKIE)){
								// Captures up to the first semicolon or line end, so "Set-Cookie:
								// ACSID=abc; Path=/" gives "abc". A later matching header
								// overwrites an earlier one.
								final Matcher matcher = Pattern.compile("ACSID=(.+?)(;|$)").matcher(line);
								if(matcher.find()){
									// クッキー取得
									String tmp = matcher.group(1);
									if( tmp != null ){
										cookie = tmp;
									}
								}
							}
						}
					}
					catch(Exception e) {
						debugLog("UAP:GetGalneniaToken", "get ACSID failed:" + e);
						getPermitedGalneniaTokenResultMessage = "AcsidConnectionFailed";
						// The finally block still closes the streams and socket before the next
						// attempt starts.
						continue;
					}finally{
						try {
				            if (input != null) {
				                input.close();
				            }
				            if (output != null) {
				                output.close();
				            }
				            if (socket != null) {
				                socket.close();
				            }
						} catch (Exception e) {
							debugLog("UAP:GetGalneniaToken", "get ACSID failed:" + e);
						}
					}
					// クッキー取得成功
					if( cookie != null ){
						break;
					}
				}
			}else{
				debugLog("UAP:GetGalneniaToken", "error:token is empty!");
				// A consent refusal reported by GetPermitedGoogleToken ends the whole call at
				// once, with no second round.
				if( getPermitedGalneniaTokenResultMessage == "NotUserPermited"){
					return null;
				}
				continue;
			}
			if( cookie != null ){
				break;
			}
		}
		
		//ASOBIMOトークン取得
		String token = "";
		if(clientToken != null && clientToken != "") {
			
			if(cookie != null){
				//クッキーアリ
				for(int i=0;i<CONNECTION_TRY_COUNT;i++){

					Socket socket = null;
					OutputStream output = null;
					BufferedReader input = null;
					try{
						getPermitedGalneniaTokenResultMessage = null;
						socket = new Socket(InetAddress.getByName(BASE_SERVER_URL), 80);
						output = socket.getOutputStream();
						input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
						output.write(String.format(HTTP_HEADER_REQ_TOKEN, BASE_SERVER_URL, cookie).getBytes());
						output.flush();
						
						//読み込み、レスポンスヘッダーチェック
						String line = null;
						// Only a 200 status line leads to the body being read; any other status
						// leaves token empty, and the next attempt follows.
						if( Pattern.matches("HTTP/\\S+\\s+200\\s+.*", input.readLine())){

							while((line = input.readLine()) != null) {
								// The blank line separating headers from body triggers reading the
								// next line as the token. For example, headers, "", "xyz" gives
								// token "xyz".
								if(line.length() == 0) {
									//BODY
									token = input.readLine();
								}
							}
						}
					}
					catch(Exception e) {
						debugLog("UAP:GetGalneniaToken", "get token failed:" + e);
						getPermitedGalneniaTokenResultMessage = "GalneniaTokenConnectionFailed";
					}finally{
						try {
				            if (input != null) {
				                input.close();
				            }
				            if (output != null) {
				                output.close();
				            }
				            if (socket != null) {
				                socket.close();
				            }
						} catch (Exception e) {
							debugLog("UAP:GetGalneniaToken", "get token failed:" + e);
						}
					}
					// 取得成功
					if( token != null && token.length() > 0 ){
						break;
					}
				}
				// 取得失敗
				if( token == null || token.length() == 0 ){
					debugLog("UAP:GetGalneniaToken", "GalneniaToken Not Found");
					getPermitedGalneniaTokenResultMessage = "GetGalneniaTokenFailed";
					return null;
				}
				return token;
			}
			else{
				// Keeps a more specific earlier code such as AcsidConnectionFailed, and only falls
				// back to GetAcsidFailed when none was set.
				debugLog("UAP:GetGalneniaToken2", "get acsid faild");
				if( getPermitedGalneniaTokenResultMessage == null){
					getPermitedGalneniaTokenResultMessage = "GetAcsidFailed";
				}
			}
		}else{
			debugLog("UAP:GetGalneniaToken", "error:token is empty!");
			if( getPermitedGalneniaTokenResultMessage == null){
				getPermitedGalneniaTokenResultMessage = "GetGoogleTokenFailed";
			}
		}
		return null;
	}
	
	
	/**
	 * GetPermitedGalneniaToken実行時の失敗要因の取得用。
	 */
	static public String GetPermitedGalneniaTokenResult(){
		return getPermitedGalneniaTokenResultMessage;
	}
	
	/**
	 * 端末のGoogleAccountを指定してクライアントトークンを要求。
	 * @param googleAccountId GoogleアドレスID
	 * @param invalidate クライアントトークン再取得
	 * @return String クライアントトークン
	 */
	static String GetPermitedGoogleToken(Activity currentActivity, String googleAccountId, boolean invalidate){
		
		final AccountManager accountManager = AccountManager.get(currentActivity);
		final Account account = GetGoogleAccount(accountManager, googleAccountId);
		
		if( account == null ) {
			debugLog("ERR", "NoSuchGoogleId:" + googleAccountId);
			return null;
		}
		
		AccountManagerFuture<Bundle> future = null;
		Bundle bundle = null;
		String clientToken = null;
		String clientTokenOld = null;
		final int loopMax = (invalidate)?2:1;
		
		for(int loop = 0; loop < loopMax; loop++ ){
		
			if( loop > 0 ){
				//invalidate前のトークン
				clientTokenOld = clientToken;
		
		        // GoogleAccountsManagerで取得したクライアントトークンのキャッシュを削除
		        accountManager.invalidateAuthToken(account.type, clientToken);
		        debugLog("UAP:GetGoogleToken", "GoogleTokenCacheClear");
			}
			
			try {
				// A failed fetch leaves bundle null and clientToken unchanged. With invalidate
				// false this returns null, leaving GoogleTokenConnectionFailed as the message.
				future = accountManager.getAuthToken(account, AUTH_TYPE, false, null, null);
				bundle = future.getResult();
			}
			catch(IOException e) {
				debugLog("UAP:GetGoogleToken", "GoogleToken Connection Failed:" + e);
				getPermitedGalneniaTokenResultMessage = "GoogleTokenConnectionFailed";
				bundle = null;
			}
			catch(Exception e) {
				debugLog("UAP:GetGoogleToken", "GoogleToken Connection Failed:" + e);
				getPermitedGalneniaTokenResultMessage = "GoogleTokenConnectionFailed";
				bundle = null;
			}
			
			// クライアントトークン取得
			if( bundle != null ){
				
	            Intent intent = (Intent)bundle.get(AccountManager.KEY_INTENT);
	            clientToken = bundle.getString(AccountManager.KEY_AUTHTOKEN);
	            
	            if( intent != null ){
					debugLog("UAP:GetGoogleToken", "NotUserPermited");
					getPermitedGalneniaTokenResultMessage = "NotUserPermited";
					return null;
	            }else{
	        		if( clientToken == null || clientToken.length() == 0 ){
	        			debugLog("UAP:GetGoogleToken", "GoogleToken Not Found");
	        			return null;
	        		}else if( clientTokenOld != null && clientToken.equals( clientTokenOld ) ){
	        			//invalidate 失敗
	        			debugLog("UAP:GetGoogleToken", "GoogleToken Invalidate Failed");
	        			getPermitedGalneniaTokenResultMessage = "InvalidateAuthTokenFailed";
	        			return null;
	        		}
	        	}
			}
		}
		return clientToken;
	}


	/**
	 * Returns the first "com.google" account whose name matches exactly, or null when none does.
	 */
	private static Account GetGoogleAccount(final AccountManager accountManager, String googleAccountId ){
		Account account = null;
		
		final Account[] accounts = accountManager.getAccountsByType("com.google");
		
		for (int i=0; i<accounts.length; ++i) {
			if (accounts[i].name.equals(googleAccountId)) {
				account = accounts[i];
				break;
			}
		}
		
		return account;
	}
	
	

	/**
	 * デバッグログ出力。
	 * @param tag デバッグログ記録用タグ文字列
	 * @param text デバッグログ文字列
	 */
	private static void debugLog(String tag, String text){
		if(mDebugLog){
			Log.d(tag, text);
		}
	}
	
	private static boolean mDebugLog = false;
	private static String getPermitedGalneniaTokenResultMessage = null;
	private static final String AUTH_TYPE = "ah";
	private static final String BASE_SERVER_URL  = "app-server.example";
	/**
	 * Formatted with the Google auth token first and the server host second.
	 */
	private static final String HTTP_HEADER_REQ_ACSID
	= "HEAD /_ah/login?continue=/authcreate&auth=%s HTTP/1.0\r\n"
	 + "Host: %s\r\n"
	 + "Accept: */*\r\n"
	 + "\r\n";
	/**
	 * Formatted with the host first and the ACSID cookie value second, the reverse order of the
	 * ACSID request.
	 */
	private static final String HTTP_HEADER_REQ_TOKEN
	= "GET /authcreate HTTP/1.0\r\n"
	+ "Host: %s\r\n"
	+ "Accept: */*\r\n"
	+ "Cookie: ACSID=%s\r\n"
	+ "\r\n";
	private static final String HTTP_HEADER_RES_SET_COOKIE = "Set-Cookie:";
	private static final int CONNECTION_TRY_COUNT = 3;
	/**
	 * Number of token fetches AcceptUserPermit makes after the consent activity ends.
	 */
	private static final int ASOBIMOTOKEN_TRY_COUNT =10;
	private static final int RETRY_COUNT_INTENT_FINISH = 5; //RETRY_COUNT_INTENT_FINISH x 500ms
	

}
