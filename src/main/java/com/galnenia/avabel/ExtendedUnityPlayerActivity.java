/*
 * Main game activity: it installs an ExtendedUnityPlayer that shares a TextBuffer as its content
 * view, publishes itself through the static instance field, and forwards text-entry calls straight
 * to that buffer. It also passes lifecycle events to the XigncodeClient, JPush and SFOnlineHelper,
 * registers a receiver that shows pushed messages as a toast, and offers restart and exit paths. A
 * hack report from the XigncodeClient callback, or a non-zero initialize result, shows a
 * non-cancelable dialog whose only button finishes the activity.
 */
package com.galnenia.avabel;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.galnenia.avabel.plugin.TextBuffer;
import com.snowfish.cn.ganga.helper.SFOnlineHelper;
import com.unity3d.player.UnityPlayerActivity;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

public class ExtendedUnityPlayerActivity extends UnityPlayerActivity implements XigncodeClientSystem.Callback{

	@Override
	public int SendPacket(byte[] stream)
	{
		return 0;
	}

	@Override
	public void OnLog(String message)
	{
	}

	@Override
	public void OnHackDetected(int code, String message)
	{
		// The dialog is built through runOnUiThread so this callback works whichever thread it
		// arrives on.
		runOnUiThread(new Runnable()
		{
			public void run()
			{

				// The warning closes the game once it is confirmed.
				ShowHackWarning();

			}
		});
	}

	// --------------------------------------------------
    // public interface
    // --------------------------------------------------

    public void setTextEntry(int id,
                             String font,
                             int size,
                             int maxWidth,
                             int maxHeight,
                             String[] text,
                             int[] attr,
                             int count,
                             int newLineAfter) {
        // Both overloads pass their arguments on unchanged; mTextBuffer exists only once onCreate
        // has run, so these calls require that.
        mTextBuffer.setEntry(
            id, font, size, maxWidth, maxHeight,
            text, attr, count, newLineAfter);
    }

    public void setTextEntry(
            int id, String text,
            int x, int y,
            int format, int base) {

        mTextBuffer.setEntry(
            id, text, x, y, format, base);
    }

    public void removeTextEntry(int id) {
        mTextBuffer.removeEntry(id);
    }

    // --------------------------------------------------
    // protected
    // --------------------------------------------------

    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate, so instance is non-null from that point on.
        instance = this;
	    super.onCreate(savedInstanceState);
		mTextBuffer = new TextBuffer();
		// This one TextBuffer is shared by the player's render callbacks and the setTextEntry
		// methods, linking game-side text requests to the GL thread.
		contentView = new ExtendedUnityPlayer(this, mTextBuffer);
		setContentView(contentView);

		handler = new Handler();
		SFOnlineHelper.onCreate(this);
		// initialize runs after the content view is set; any non-zero code is handled like a
		// detected hack and leads to the closing dialog.
		int iRet = XigncodeClient.getInstance().initialize(this, "gG_cjsditNti", "", this);
		if(iRet != 0)
		{
			OnHackDetected(iRet, "InitFail");
		}
		JPushInterface.setDebugMode(true); 	// 设置开启日志,发布时请关闭日志
		JPushInterface.init(this);     		// 初始化 JPush
		// Registered at the end of onCreate and unregistered in onDestroy, which ties the receiver
		// to the activity's lifetime.
		registerMessageReceiver();
	}

	@Override
	protected void onDestroy (){

		// The XigncodeClient is cleaned up before super.onDestroy, while SFOnlineHelper is
		// notified after it.
		XigncodeClient.getInstance().cleanup();
		unregisterReceiver(mMessageReceiver);
		super.onDestroy();
		SFOnlineHelper.onDestroy(this);
	}

	public Handler handler;
	/**
	 * Set true at the end of onResume and false at the end of onPause.
	 */
	static public boolean isForeground = false;
	public static final String MESSAGE_RECEIVED_ACTION = "com.example.jpushdemo.MESSAGE_RECEIVED_ACTION";
	public static final String KEY_TITLE = "title";
	public static final String KEY_MESSAGE = "message";
	public static final String KEY_EXTRAS = "extras";

	public void registerMessageReceiver() {
		mMessageReceiver = new MessageReceiver();
		IntentFilter filter = new IntentFilter();
		filter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
		filter.addAction(MESSAGE_RECEIVED_ACTION);
		registerReceiver(mMessageReceiver, filter);
	}


	public class MessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (MESSAGE_RECEIVED_ACTION.equals(intent.getAction())) {
				String message = intent.getStringExtra(KEY_MESSAGE);
				String extras = intent.getStringExtra(KEY_EXTRAS);
				StringBuilder showMsg = new StringBuilder();
				showMsg.append("message : " + message + "\n");
				// The message line is always added, even when its value is null; the extras line
				// is added only when ExampleUtil.isEmpty reports false.
				if (!ExampleUtil.isEmpty(extras)) {
					showMsg.append("extras : " + extras + "\n");
				}
				setCostomMsg(showMsg.toString());
			}
		}
	}
	private void setCostomMsg(String msg){
		Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	}

	@Override
	protected void onPause (){
		XigncodeClient.getInstance().onPause();
		JPushInterface.onPause(this);
		// A SDK resume still waiting is dropped; the next onResume posts it again.
		handler.removeCallbacksAndMessages(null);
		super.onPause();
		SFOnlineHelper.onPause(this);
		isForeground = false;
	}

	@Override
	protected void onResume (){
		// The XigncodeClient resumes before super.onResume, matching onPause, where it pauses
		// before super.onPause.
		XigncodeClient.getInstance().onResume();
		super.onResume();
		JPushInterface.onResume(this);
		// The SDK resume is delayed 1000 ms after Unity resumes. onPause cancels it if the activity
		// pauses within that second.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				SFOnlineHelper.onResume(ExtendedUnityPlayerActivity.this);
			}
		}, 1000);
		isForeground = true;
	}

	@Override
	protected void onRestart (){
		super.onRestart();
		SFOnlineHelper.onRestart(this);
	}


	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	public PendingIntent getDefalutIntent(int flags){
		return PendingIntent.getActivity(this, 1, new Intent(), flags);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// --------------------------------------------------
    // private
    // --------------------------------------------------

	private void ShowHackWarning() {
        // setCancelable(false) blocks the back key and outside taps, so the button is the only way
        // out and it always finishes the activity.
        AlertDialog.Builder b = new AlertDialog.Builder( this ).setTitle("系统提示").setMessage("检测到外挂程序，游戏即将关闭！").setPositiveButton( "确定", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		}).setCancelable(false);
        b.show();
	}


    // --------------------------------------------------
    // member
    // --------------------------------------------------

    private TextBuffer mTextBuffer;

    private MessageReceiver mMessageReceiver;

    public static ExtendedUnityPlayerActivity instance = null;

	@Override
	public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
	}
	private void Restart (){
		finish();
		// Launch order: this activity is finished, the app's launcher intent is started with
		// FLAG_ACTIVITY_CLEAR_TOP, and then the current process is killed so the game starts again
		// in a new process.
		Intent intent = this.getBaseContext().getPackageManager()
				.getLaunchIntentForPackage(this.getBaseContext().getPackageName());
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		this.startActivity(intent);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	private View contentView;
	public View getContentView() {
		return contentView;
	}


	public void RestartGame() {
		Restart();
	}
	public void exitgame (){
		// The dialog is built on the UI thread so exitgame can be called from any thread; unlike
		// the hack warning it can be cancelled, and its negative button does nothing.
		runOnUiThread(new Runnable(){
			@Override
			public void run() {

				new AlertDialog.Builder(ExtendedUnityPlayerActivity.this).setTitle("阿瓦贝尔战纪")
						.setPositiveButton("退出游戏", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								ExtendedUnityPlayerActivity.this.finish();
							}
						})
						.setNegativeButton("继续游戏", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// 点击空白处和取消按钮，无事发生。依旧回到游戏界面
							}
						})
						.setCancelable(true)
						.create().show();
			}});
    }
}
