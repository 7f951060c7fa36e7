/*
 * Runs a card payment in a WebView for the activity that owns this object. initBrowser builds a
 * full-screen layout, loads a page that posts Base64-encoded merchant parameters to the configured
 * payment URL as soon as it loads, and can show a loading view over it. After each page load,
 * injected JavaScript passes the page's HTML to JsBridge, which sets the OK/KO flags and hides the
 * loading view through a main-thread Handler. The activity finishes with 1 on success, -2 on
 * failure or a certificate error, and -1 when the user backs out first. Subclasses supply
 * progress, busy and other-key handling.
 */
package com.sylerio.android.tpvv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import config.AppConfig;

public abstract class PaymentBrowserBase {

	/**
	 * Owning activity, set by the constructor and used for views, resources, intent extras and the
	 * result.
	 */
	Activity activity;
	/**
	 * Treat main view as a WebView
	 * 
	 */
	private class BrowserWebView extends WebView {

		public BrowserWebView(Context context) {
			super(context);
		}
		
	}
	
	/**
	 * Allow popup windows to close 
	 * 
	 */
	private class BrowserChromeClient extends WebChromeClient {

		/**
		 * Only the most recent popup can be removed here, because popupWebView holds just the last
		 * window made in onCreateWindow.
		 */
		@Override
		public void onCloseWindow(WebView window) {
			if (window == popupWebView) {
				rootLayout.removeView(popupWebView);				
			}
		}

		/**
		 * The engine calls this because multiple windows are enabled on the main view. A new
		 * full-screen WebView is stacked over the main one in rootLayout and handed back through
		 * the transport message.
		 */
		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			popupWebView = new WebView(activity);
			popupWebView.getSettings().setJavaScriptEnabled(true);
			popupWebView.setWebChromeClient(this);
			popupWebView.setWebViewClient(new WebViewClient());
			popupWebView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			rootLayout.addView(popupWebView);
			WebView.WebViewTransport transport = (WebView.WebViewTransport)resultMsg.obj;
			transport.setWebView(popupWebView);
			// Sending the message delivers the new view to the requesting WebView. Returning true
			// reports that the window was created.
			resultMsg.sendToTarget();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {
			// WebView reports 0–100, while window progress runs from 0 to 10000, so 50 percent
			// becomes 5000.
			PaymentBrowserBase.this.onProgress(newProgress * 100);
			if (newProgress == 100) {
				PaymentBrowserBase.this.setLoading(false);
				PaymentBrowserBase.this.setBusy(false);
			}
		}		
		
	}
	
	/**
	 * popupWebView stays assigned after its popup is removed, so the back key checks getParent to
	 * see whether it is still shown.
	 */
	WebView popupWebView, mainWebView = null;
	
	FrameLayout rootLayout;
	
	/**
	 * Set by JsBridge when a page points only to the KO or only to the OK redirection. The back
	 * key reads both to pick the result.
	 */
	boolean koReceived = false;
	boolean okReceived;
	boolean debugMode = false;

	View loadingView = null;
	LoadingHandler loadingHandler = null;
	
	/**
	 * Handler for hiding loadingView
	 * 
	 */
	private static class LoadingHandler extends Handler {
		View view;
		/**
		 * Built on the main thread in initBrowser, and the implicit Handler constructor binds it
		 * to that thread's looper, so visibility changes run where views may be touched.
		 */
		public LoadingHandler(View view) {
			this.view = view;
		}
		@Override
		public void handleMessage(Message msg) {
			// Matches on the enum ordinal, the same value JsBridge sends as the message code.
			if (msg.what == LoadingMessage.HIDE_VIEW.ordinal()) {
				view.setVisibility(View.INVISIBLE);
			}
		}
	}
	
	private enum LoadingMessage {
		HIDE_VIEW
	};
	
	boolean loaded = false;
	
	/**
	 * Receives progress on the 0–10000 window scale.
	 */
	protected abstract void onProgress(int progress); 
	
	/**
	 * setLoading and setBusy are both cleared with false when a page reaches 100 percent.
	 */
	protected abstract void setLoading(boolean loading);
	
	protected abstract void setBusy(boolean busy);

	/**
	 * Receives every key except back, and its return value becomes onKeyDown's result.
	 */
	protected abstract boolean handleOtherKey(int keyCode, KeyEvent event);

	/**
	 * Launch to browse to the payment URL
	 * 
	 * Requests indeterminate progress (5) and progress (2) window features
	 * 
	 */
	public void initBrowser(Bundle savedInstanceState) {

		// If reading or unboxing the setting throws, debug mode stays off.
		try {
			Integer v = AppConfig.getInteger(activity, "config_tpvv_sermepa_debug");
			if (v == 1) {
				debugMode = true;
			}
		} catch (Exception e) {}
		
		activity.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS); //Must request before install layout
		activity.requestWindowFeature(Window.FEATURE_PROGRESS);
        
		rootLayout = new FrameLayout(activity);
		rootLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		// On any exception while building the views, the error is logged and shown in a toast, and
		// rootLayout is still installed, possibly without a WebView.
		try {
			mainWebView = new BrowserWebView(activity);
	        mainWebView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	        mainWebView.setWebViewClient(new BrowserWebViewClient());
	        mainWebView.setWebChromeClient(new BrowserChromeClient());			
	        mainWebView.getSettings().setJavaScriptEnabled(true);
	        // Exposes JsBridge to page scripts as window.jsInterface, which the onPageFinished
	        // script calls.
	        mainWebView.addJavascriptInterface(new JsBridge(), "jsInterface");
			// Without multiple-window support, the chrome client's onCreateWindow is not called
			// for popups.
			mainWebView.getSettings().setSupportMultipleWindows(true);
	        mainWebView.getSettings().setSavePassword(false);
	        mainWebView.getSettings().setSaveFormData(false);
	        mainWebView.clearFormData();
	        // Failures while building the page, such as a missing order extra, land in the catch
	        // below.
	        mainWebView.loadData(buildPostHtml(), "text/html", "utf-8");
	        rootLayout.addView(mainWebView);
	        
			// getIdentifier returns 0 when the app has no layout of that name; then no loading
			// view or handler is created.
			int loadingInfoIdentifier = activity.getResources().getIdentifier("tpvv_web_loading_info", "layout", activity.getPackageName());
			if (loadingInfoIdentifier > 0) {
				// Inflated into the WebView so it covers the page. loadingHandler is created with
				// it, so the handler is non-null whenever the view is.
				loadingView = activity.getLayoutInflater().inflate(loadingInfoIdentifier, mainWebView, false);
				loadingView.setVisibility(View.VISIBLE);
				mainWebView.addView(loadingView);
				loadingHandler = new LoadingHandler(loadingView);				
			}
	        
		} catch (Exception e) {
			Log.e(this.getClass().getSimpleName(), "Browser: " + e.getMessage());
			Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show();
		}

		activity.setContentView(rootLayout);

	}	

	/**
	 * Returns an empty intent with the given code to the caller and closes the activity.
	 */
	private void finishWithResult(int resultCode) {
	    Intent intent = new Intent();
	    activity.setResult(resultCode, intent);
	    activity.finish();
	    
	}
	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with a known outcome finishes with 1 or -2. Otherwise a popup still attached is
        // asked to close itself, which reaches onCloseWindow. Only with no popup shown does the
        // activity finish with -1.
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK:
        	int resultCode;
        	if (okReceived) {
        		resultCode = 1;
        	} else if (koReceived) {
        		resultCode = -2;
        	} else {
        		if (popupWebView != null && popupWebView.getParent() != null) {
        			//close popup
        			popupWebView.loadUrl("javascript:(function() { window.close(); })()");
    				return true;
        		} else {
            		resultCode = -1;        			
        		}
        	}
        	finishWithResult(resultCode);
        	return true;
    	}
        return handleOtherKey(keyCode, event);
	}

	/**
	 * Reports each loaded page to the JS bridge, answers the configured HTTP
	 * authentication and finishes on the OK/KO redirections.
	 *
	 */
	private class BrowserWebViewClient extends WebViewClient {
		@Override
		public void onPageStarted(WebView view, String url, Bitmap faveIcon) {
		}
		/**
		 * Only mainWebView uses this client, so the HTML sent to checkHTML is always the main
		 * page's.
		 */
		@Override
		public void onPageFinished(WebView view, String url) {
			if (mainWebView != null) {
				mainWebView.loadUrl("javascript:window.jsInterface.checkHTML('<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>');");
			}
			// In debug mode, the card number, expiry and CVV fields, when present, are filled with
			// fixed test values.
			if (debugMode) {
				//Test card number: 4548812049400004
				view.loadUrl("javascript:(function() { if (document.getElementsByName('Sis_Tarjeta_CVV2')) {if (document.getElementsByName('Sis_Numero_Tarjeta') && document.getElementsByName('Sis_Numero_Tarjeta').length){document.getElementsByName('Sis_Numero_Tarjeta')[0].value='4548812049400004';}if (document.getElementsByName('Sis_Caducidad_Tarjeta_Mes') && document.getElementsByName('Sis_Caducidad_Tarjeta_Mes').length) {document.getElementsByName('Sis_Caducidad_Tarjeta_Mes')[0].value='12';}if (document.getElementById('selectPagosNewMesCaducidad')) {document.getElementById('selectPagosNewMesCaducidad').value='12';}if (document.getElementsByName('Sis_Caducidad_Tarjeta_Anno') && document.getElementsByName('Sis_Caducidad_Tarjeta_Anno').length) {document.getElementsByName('Sis_Caducidad_Tarjeta_Anno')[0].value='20'; }if (document.getElementById('selectPagosNewAnioCaducidad')) {document.getElementById('selectPagosNewAnioCaducidad').value='20';}if (document.getElementsByName('Sis_Tarjeta_CVV2') && document.getElementsByName('Sis_Tarjeta_CVV2').length) {document.getElementsByName('Sis_Tarjeta_CVV2')[0].value='123';}}})()");
			}
		}
		/**
		 * Answers only when the host, without its port, and the realm match the configured ones;
		 * for example "host:8443" is compared as "host". A null host or realm, or any other
		 * challenge, is cancelled.
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			if (host != null && realm != null) {
				String sermepaHost = AppConfig.getString(activity, "config_tpvv_sermepa_host");
				String sermepaRealm = AppConfig.getString(activity, "config_tpvv_sermepa_realm");
				if (host.split(":")[0].equals(sermepaHost) && realm.equals(sermepaRealm)) {
					handler.proceed(AppConfig.getString(activity, "config_tpvv_sermepa_user"), AppConfig.getString(activity, "config_tpvv_sermepa_password"));
					return;
				}
			}
			handler.cancel();
		}
		/**
		 * Any certificate error ends the payment with -2 after the default handling.
		 */
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			super.onReceivedSslError(view, handler, error);
			finishWithResult(-2);
		}
		/**
		 * Navigations to the KO or OK redirection are not loaded; they end the activity with -2 or
		 * 1. Every other URL loads normally.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("https://example/URL_KO")) {
				finishWithResult(-2);
				return true;				
			} else if (url.startsWith("https://example/URL_OK")) {
				finishWithResult(1);
				return true;
			} else {
				return false;
			}
		}
	}
	
	/**
	 * WebView calls this off the main thread, so it only sets flags and posts view changes through
	 * loadingHandler.
	 */
	class JsBridge {
		@JavascriptInterface
		public void checkHTML(String html) {
			// Only a page naming exactly one of the two redirection URLs sets a flag. A page
			// naming both or neither sets none.
			if (html.contains("https://example/URL_OK") && !html.contains("https://example/URL_KO")) {
				//Success
				okReceived = true;
			} else if (!html.contains("https://example/URL_OK") && html.contains("https://example/URL_KO")) {
				//Fail
				koReceived = true;
				// loadingHandler needs no null check here, because it exists whenever loadingView
				// does.
				if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
					loadingHandler.sendEmptyMessage(LoadingMessage.HIDE_VIEW.ordinal());
				}
			} else if (html.contains("Ds_MerchantParameters")) {
				//Payment form still being posted: keep the loading view
			} else {
				// Any other page also hides the loading view, so it stays up only while the
				// auto-posting page is shown.
				if (loadingView != null && loadingView.getVisibility() == View.VISIBLE) {
					if (loadingHandler != null) {
						loadingHandler.sendEmptyMessage(LoadingMessage.HIDE_VIEW.ordinal());
					}
				}
			}
		}
	}
	
	/**
	 * The form posts on load to the configured URL with three hidden fields: the signature version
	 * and signature, taken unchanged from the extras, and the merchant parameters as Base64 JSON.
	 */
	private String buildPostHtml() throws UnsupportedEncodingException {
		Intent intent = activity.getIntent();
		Bundle bundle = intent.getExtras();
		String charset = bundle.getString("charset");
		if (charset == null) charset = "UTF-8";
        double amount = bundle.getDouble("amount");
        // Amount in hundredths, rounded to an integer string; for example 12.5 gives "1250".
        String _amount = Integer.toString((int)Math.round(amount * 100));
        String site = bundle.getString("order").trim();
        String _url_callback;
        // A url_callback extra overrides the configured callback URL.
        if (bundle.containsKey("url_callback")) {
        	_url_callback = bundle.getString("url_callback");
        } else {
            _url_callback = AppConfig.getString(activity, "config_tpvv_sermepa_url_callback");        	
        }
		// Values are joined into the JSON without escaping. Merchant code, terminal, currency and
		// transaction type appear only when their extras exist.
		String MD_DS = "";
		String RT_DS = "";
		MD_DS = MD_DS + "{";
		if (bundle.containsKey("merchant_code")) {
			MD_DS = MD_DS + "\"DS_MERCHANT_MERCHANTCODE\":\"" + bundle.getString("merchant_code") + "\"";
		}
		if (bundle.containsKey("merchant_terminal")) {
			MD_DS = MD_DS + ",\"DS_MERCHANT_TERMINAL\":\"" + bundle.getString("merchant_terminal") + "\"";
		}
		if (bundle.containsKey("currency")) {
			MD_DS = MD_DS + ",\"DS_MERCHANT_CURRENCY\":\"" + bundle.getString("currency") + "\"";
		}
		// These redirection URLs must match the ones shouldOverrideUrlLoading and JsBridge look
		// for.
		MD_DS = MD_DS + ",\"DS_MERCHANT_URLKO\":\"https://example/URL_KO\"";
		MD_DS = MD_DS + ",\"DS_MERCHANT_URLOK\":\"https://example/URL_OK\"";		
		MD_DS = MD_DS + ",\"DS_MERCHANT_AMOUNT\":\"" + _amount + "\"";
		// URL-encoded with the charset extra, UTF-8 by default; for example "A B" becomes "A+B".
		MD_DS = MD_DS + ",\"DS_MERCHANT_ORDER\":\"" + URLEncoder.encode(site, charset) + "\"";
		if (bundle.containsKey("merchant_transaction_type")) {
			MD_DS = MD_DS + ",\"DS_MERCHANT_TRANSACTIONTYPE\":\"" + bundle.getString("merchant_transaction_type") + "\"";
		}
		MD_DS = MD_DS + ",\"DS_MERCHANT_MERCHANTURL\":\"" + _url_callback + "\"";
		MD_DS = MD_DS + "}";
		// NO_WRAP keeps the Base64 text on one line inside the attribute value.
		RT_DS = Base64.encodeToString(MD_DS.getBytes(), Base64.NO_WRAP);
		String ret = "";
		ret += "<html>";
		ret += "<head>";
		ret += "</head>";
		ret += "<body onload='form1.submit()'>";
		ret += "<form id='form1' action='" + AppConfig.getString(activity, "config_tpvv_sermepa_url") + "' method='POST'>";
		ret += "<input type='hidden' name='Ds_SignatureVersion' value='" + bundle.getString("signature_version") + "'/>";
		ret += "<input type='hidden' name='Ds_MerchantParameters' value='" + RT_DS + "'>";
		ret += "<input type='hidden' name='Ds_Signature' value='" + bundle.getString("signature") + "'/>";
		ret += "</form>";
		ret += "</body>";
		ret += "</html>";
		return ret;
	}

	public PaymentBrowserBase(Activity activity) {
		this.activity = activity;
		okReceived = false;
	}
}
