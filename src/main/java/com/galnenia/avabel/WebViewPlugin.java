/*
 * Each instance owns one WebView, and all instances share one FrameLayout that is added over the
 * current activity's content. Init must run first: it creates the view, forwards keys to the
 * activity, reports page events to the Unity object "WebViewObject" and exposes a JavaScript
 * bridge named "Unity". Most WebView work is posted to the UI thread. The two navigation queries
 * block the caller until the UI thread answers. shouldOverrideUrlLoading catches custom schemes,
 * reports them to Unity instead of loading them, and keeps the last browser-scheme URL for
 * browserURLString.
 */
package com.galnenia.avabel;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/*
 * WebViewプラグイン
 */
public class WebViewPlugin
{
	/**
	 * Prefixes checked in shouldOverrideUrlLoading. A matching URL is reported to Unity under its
	 * own method name and is never loaded.
	 */
	private static final String st_google_payment_id = "asobimopayment://"; 
	private static final String st_ch360_payment_id = "ch360payment://"; //奇虎
	private static final String st_baidu_payment_id = "baidupayment://"; //百度多酷
	private static final String st_xiaomi_payment_id = "xiaomipayment://"; //小米
	private static final String st_youshi_payment_id = "youshipayment://"; //优视
	private static final String st_appchina_payment_id = "appchinapayment://"; //应用汇
	private static final String st_wandoujia_payment_id = "wandoujiapayment://"; //豌豆荚
	private static final String st_google_canceling_id = "subscriptioncancel://";
	private static final String st_yijie_payment_id = "yijiepayment://"; //益接
	
	private static final String st_browser_id = "asobimobrowser://"; 
	private static final String st_mailto_id = "mailto:";
	private long mDownTime;
	private WebView m_webView;
	/**
	 * The last URL seen with the browser prefix. It is null until one arrives and again after
	 * clearBrowserURLString.
	 */
	private String browser_url_str = null;
	/**
	 * Static, so the first Init creates it and every later instance adds its WebView to the same
	 * layout.
	 */
	private static FrameLayout layout = null;
        private ProgressDialog mProgressDialog = null;
        /**
         * Set on page start and cleared on page finish or on an error.
         */
        private boolean mIsLoading = false;

	/**
	 * Blocks the caller until the UI thread answers, and gives false when no WebView exists.
	 */
	public boolean CanGoBackPage()
	{
		return getOnUiThread(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return m_webView != null ? m_webView.canGoBack() : false;
			}
		});
	}

	public boolean CanGoForwardPage()
	{
		return getOnUiThread(new Callable<Boolean>()
		{
			public Boolean call()
			{
				return m_webView != null ? m_webView.canGoForward() : false;
			}
		});
	}

	// WebViewはUIスレッドでのみ扱えるため、UIスレッドで問い合わせて結果を待つ
	private static boolean getOnUiThread(Callable<Boolean> query)
	{
		// FutureTask is both the Runnable posted to the UI thread and the future awaited here.
		FutureTask<Boolean> task = new FutureTask<Boolean>(query);
		// Called on the UI thread itself, runOnUiThread runs the task at once, so get() does not
		// wait forever.
		UnityPlayer.currentActivity.runOnUiThread(task);
		try {
			return task.get();
		} catch (Exception e) {
			// Interruption, or an exception inside the query, yields false.
			return false;
		}
	}

	public void Destroy()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                    mProgressDialog = null;
                                }    
				if (m_webView != null) {
					// Removing the view from the shared layout before destroying it leaves the
					// layout usable for other instances.
					layout.removeView(m_webView);
					m_webView.destroy();
					// Setting the field to null turns the null-checked methods into no-ops.
					m_webView = null;
				}
			}
		});
	}

	public void EvaluateJS(final String url)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// A javascript: URL runs the script in the current page and needs JavaScript
				// enabled in Init.
				m_webView.loadUrl("javascript:" + url);
			}
		});
	}

	public void GoBackPage()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (m_webView != null && m_webView.canGoBack())
					m_webView.goBack();
			}
		});
	}

	public void GoForwardPage()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (m_webView != null && m_webView.canGoForward())
					m_webView.goForward();
			}
		});
	}

	public void Init(final String gameObject)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				m_webView = new WebView(activity);
				// Hidden until SetVisibility(true).
				m_webView.setVisibility(View.GONE);
				m_webView.setFocusable(true);
				m_webView.setFocusableInTouchMode(true);
				m_webView.setOnKeyListener(new View.OnKeyListener()
				{
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						// ソフトキーボードの入力と削除キーはWebViewに任せる
						if ((event.getFlags() & KeyEvent.FLAG_SOFT_KEYBOARD) != 0
								|| event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
							// Returning false lets the WebView handle soft-keyboard input and
							// delete keys itself.
							return false;
                        }

						if (event.getAction() == KeyEvent.ACTION_DOWN) {
							// Both the WebView and the activity see the key, and the activity's
							// result decides whether the event is consumed.
							m_webView.onKeyDown(keyCode, event);
							return UnityPlayer.currentActivity.onKeyDown(keyCode, event);
						}

						if (event.getAction() == KeyEvent.ACTION_UP) {
							m_webView.onKeyUp(keyCode, event);
							return UnityPlayer.currentActivity.onKeyUp(keyCode, event);
						}
						return false;
					}
				});

		                // Created here but not shown. Destroy dismisses it.
		                mProgressDialog = new ProgressDialog(activity);
				
				// Only the first Init creates the layout and adds it over the content, so later
				// WebViews stack inside it.
				if (layout == null) {
					layout = new FrameLayout(activity);
					activity.addContentView(layout, new ViewGroup.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.MATCH_PARENT));
					layout.setFocusable(true);
					layout.setFocusableInTouchMode(true);
				}
				// Each WebView fills the layout. SetMargins later shrinks it.
				layout.addView(m_webView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY));
				m_webView.setWebChromeClient(new WebChromeClient());

				m_webView.setWebViewClient(new WebViewClient()
				{

					@Override
					public void onPageStarted(WebView view, String url,  Bitmap favicon) {
						mIsLoading = true;
						// Events go to the fixed object name "WebViewObject", not to the
						// gameObject passed to Init.
						UnityPlayer.UnitySendMessage("WebViewObject",
								"OnPageStarted", url);
					}
			
					@Override
					public void onPageFinished(WebView v, String url) {
						mIsLoading = false;
						UnityPlayer
								.UnitySendMessage("WebViewObject",
										"OnPageFinished", url);
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						mIsLoading = false;
						// Reports only the fixed string "onReceivedError" through CallFromJS, not
						// the code or the failing URL.
						UnityPlayer
								.UnitySendMessage("WebViewObject", "CallFromJS",
										"onReceivedError");
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// Returning true stops the WebView from loading the URL. Only URLs that
						// match no prefix return false and load normally. For example, a mailto:
						// link goes to UrlLoading_mailto and the page stays put.
						boolean tFlg = true;
						if (url.startsWith(st_browser_id)) {
							// Stored before Unity is notified, so browserURLString returns this
							// URL until it is cleared.
							browser_url_str = url;
							UnityPlayer.UnitySendMessage("WebViewObject",
									"UrlLoading_asobimobrowser", url);
						} else if (url.startsWith(st_mailto_id)) {
							UnityPlayer.UnitySendMessage("WebViewObject",
									"UrlLoading_mailto", url);
						} else if (url.startsWith(st_google_payment_id)) {
							UnityPlayer.UnitySendMessage("WebViewObject",
									"UrlLoading_GooglePayment", url);
						} else if (url.startsWith(st_ch360_payment_id)) {
							UnityPlayer.UnitySendMessage("WebViewObject",
									"UrlLoading_Ch360Payment", url);
						} else if (url.startsWith(st_baidu_payment_id)) {
							UnityPlayer.UnitySendMessage("WebViewObject",
									"UrlLoading_BaiduPayment", url);
						} else if (url.startsWith(st_xiaomi_payment_id)) {
							UnityPlayer.UnitySendMessage("WebViewObject",
									"UrlLoading_XiaomiPayment", url);
						} else if (url.startsWith(st_youshi_payment_id)) {
							UnityPlayer.UnitySendMessage("WebViewObject",
									"UrlLoading_YoushiPayment", url);
						} else if (url.startsWith(st_appchina_payment_id)) {
							UnityPlayer.UnitySendMessage("WebViewObject",
									"UrlLoading_AppchinaPayment", url);
						} else if (url.startsWith(st_wandoujia_payment_id)) {
							UnityPlayer.UnitySendMessage("WebViewObject",
									"UrlLoading_WandoujiaPayment", url);
						} else if (url.startsWith(st_yijie_payment_id)) {
							UnityPlayer.UnitySendMessage("WebViewObject",
									"UrlLoading_YijiePayment", url);
						} else if (url.startsWith(st_google_canceling_id)) {
							UnityPlayer.UnitySendMessage("WebViewObject",
									"UrlLoading_GoogleCanceling", url);	
						} else if (url
								.startsWith("control-auoneidsetting://")
								|| url.startsWith("ast-servicestart://")
								|| url.startsWith("auonemkt://")) {
							// These three schemes are handed to another app through ACTION_VIEW.
							// When no app handles them, only a stack trace is printed.
							try {
								Intent intent = new Intent(Intent.ACTION_VIEW,
										Uri.parse(url));
								view.getContext().startActivity(intent);
							} catch (Throwable t) {
								t.printStackTrace();
							}
						} else {
							tFlg = false;
						}
						return tFlg;
					}

				});
				// The bridge object is built with the gameObject from Init and is reachable from
				// page scripts as "Unity".
				m_webView.addJavascriptInterface(
						new WebViewPluginInterface(gameObject), "Unity");
				WebSettings webSettings = m_webView.getSettings();
				webSettings.setSupportZoom(false);
				// Required for EvaluateJS and for page scripts to call the "Unity" bridge.
				webSettings.setJavaScriptEnabled(true);
				webSettings.setPluginsEnabled(true);
			}
		});
	}
	
	public String LoadData()
	{
	       String strPotision = "";
	       try{
	           // Posts an empty task and does not wait for it. The returned string is read on the
	           // calling thread.
	           UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
		      public void run() {
				
		      }
		   });
		  }
	      catch (Exception e){
	          // The empty string is returned only when posting throws.
	          return strPotision;
	      }
	      strPotision  = m_webView.toString();
	      return strPotision; 
	 }
	

	public void LoadData(final String data)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// With a null base URL, the HTML string is loaded as UTF-8 with no origin for
				// relative links.
				m_webView.loadDataWithBaseURL(null, data, "text/html", "UTF-8", null);
			}
		});
	}

	public void LoadURL(final String url)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				m_webView.loadUrl(url);
			}
		});
	}
	
	public void PostURL(final String _url, final byte[] _postData)
	{
	
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// Sends the byte array as the raw POST body.
				m_webView.postUrl(_url, _postData);
		 	}
		});

	}

	public void ReloadPage()
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (m_webView != null)
					m_webView.reload();
			}
		});
	}

	public void SetMargins(final int left, final int top, final int right, final int bottom)
	{
		// Built on the calling thread and applied on the UI thread. The margins are in pixels.
		final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT, Gravity.NO_GRAVITY);
		params.setMargins(left, top, right, bottom);
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				m_webView.setLayoutParams(params);
			}
		});
	}

	public void SetVisibility(final boolean visibility)
	{
		UnityPlayer.currentActivity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				if (visibility)
                {
					// The view is shown, then the layout and the WebView take focus so key events
					// reach the WebView's key listener.
					m_webView.setVisibility(View.VISIBLE);
					layout.requestFocus();
					m_webView.requestFocus();
                }
				else
					m_webView.setVisibility(View.GONE);
			}
		});
	}

	public String browserURLString()
	{
		// The value is read without posting to the UI thread, where shouldOverrideUrlLoading
		// writes it.
		return browser_url_str;
	}

	public void clearBrowserURLString()
	{
		browser_url_str = null;
    }
    
}
