/*
 * A WebView's JavaScript calls this object, and each string passed to call is sent as a CallFromJS
 * Unity message to the named game object.
 */
package com.galnenia.avabel;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

/*
 * WebViewのJavaScriptからUnityへ ("Unity"オブジェクト)
 */
public class WebViewPluginInterface
{
	private final String mGameObject;

	public WebViewPluginInterface(final String gameObject)
	{
		mGameObject = gameObject;
	}

	@JavascriptInterface
	public void call(String message)
	{
		UnityPlayer.UnitySendMessage(mGameObject, "CallFromJS", message);
	}
}
