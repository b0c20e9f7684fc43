/*
 * Hosts an Android WebView as a runtime extension object, translating numbered conditions, actions
 * and expressions from the host event system into WebView calls. A WebChromeClient and a
 * WebViewClient set up in createWebView turn page callbacks into bits of webStatus, push the
 * matching condition number, and record webEventCount, so the condition methods can report each
 * bit once. Expressions that need a value from the page load a javascript: URL that calls back
 * into the HTMLOUT interface, then block in webHolding until that callback clears webWait or the
 * wait runs out. File picking for page uploads goes through startActivityForResult and returns via
 * onActivityResult, and downloads run on a DownloadFile background task.
 */
package Extensions;

import Actions.CActExtension;

import Conditions.CCndExtension;

import Expressions.CValue;

import RunLoop.CCreateObjectInfo;

import Runtime.MMFRuntime;
import Runtime.PermissionsResultAction;

import Services.CBinaryFile;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * The extension lives for one object: createRunView builds the view, handleRunObject runs every
 * frame, pause and continue follow the app lifecycle, and destroyRunObject tears the WebView down.
 */
public class CRunWebView2 extends CRunViewExtension {

	/**
	 * Condition numbers; condition() switches on them, and each event callback pushes one through
	 * ho.pushEvent. CND_LAST is the count handed back by getNumberOfConditions.
	 */
	public static final int ONLOADCOMPLETE = 0;
	public static final int ONSTATUSCHANGE = 1;
	public static final int STARTEDLOADING = 2;
	public static final int ONNAVIGATE = 3;
	public static final int ONWEBCLICK = 4;
	public static final int ONERROR = 5;
	public static final int ONPROGRESS = 6;
	public static final int CND_LAST = 7;

	/**
	 * Action numbers dispatched by action(); a number with no case in that switch does nothing
	 * there.
	 */
	public static final int LOADURL = 0;
	public static final int BLOCKHTML = 1;
	public static final int GOFORWARDWEB = 2;
	public static final int GOBACKWEB = 3;
	public static final int STOPWEB = 4;
	public static final int REFRESHWEB = 5;
	public static final int EXECUTESNIPPET = 6;
	public static final int PUSHARGUMENT = 7;
	public static final int CALLSCRIPTFUNCTION = 8;
	public static final int HIDEWEBWINDOW = 9;
	public static final int SHOWWEBWINDOW = 10;
	public static final int SETWEBXPOSITION = 11;
	public static final int SETWEBYPOSITION = 12;
	public static final int SETWEBWSIZE = 13;
	public static final int SETWEBHSIZE = 14;
	public static final int RESIZETOFIT = 15;
	public static final int INLINEHTML5 = 16;
	public static final int LOADDOCDOCUMENT = 17;
	public static final int SCROLLWEBTOP = 18;
	public static final int SCROLLWEBEND = 19;
	public static final int SCROLLWEBXY = 20;
	public static final int SETZOOMWEB = 21;
	public static final int GRABWEBIMAGE = 22;
	public static final int INSERTHTML = 23;
	public static final int SETNAVMODE = 24;
	public static final int SETUSERAGENT = 25;
	public static final int DOWNURLFILE = 26;

	/**
	 * Expression numbers dispatched by expression(); a number with no case returns null.
	 */
	public static final int GETERRORVAL = 0;
	public static final int GETSTATUSSTR = 1;
	public static final int GETCURRENTURL = 2;
	public static final int GETNAVIGATETURL = 3;
	public static final int GETLASTCLICKED = 4;
	public static final int GETHTMLSOURCE = 5;
	public static final int GETEXECUTESNIPPET = 6;
	public static final int GETCALLFUNCTIONINT = 7;
	public static final int GETCALLFUNCTIONFLOAT = 8;
	public static final int GETCALLFUNCTIONSTR = 9;
	public static final int GETWEBPAGEWIDTH = 10;
	public static final int GETWEBPAGEHEIGHT = 11;
	public static final int GETWEBOPTICALZOOM = 12;
	public static final int GETFORMITEM = 13;
	public static final int GETTAGID = 14;
	public static final int GETTEXTID = 15;
	public static final int GETTEXTCLS = 16;
	public static final int GETWEBPROG = 17;
	public static final int GETUSERAGENT = 18;

	public int webError = 0;
	public int androidapi = 0;
	public boolean webHTML = false;
	public boolean webHide = false;

	private WebView myWebView = null;
	private String ImgName = null;
    /**
     * MIME type given to loadData by BlockHTML.
     */
    private String mimetype = "text/html; charset=UTF-8;ISO-8859-1;ANSI";
	private String webStatStr = null;
    private String webSource = null;
    private String webSnippet = null;
	private String webStrRes = null;
	private String webAppData = null;
	/**
	 * URL for the first load in createWebView, and after that the last URL passed to LoadUrl.
	 */
	private String loadURL = null;
	public String OverideUserAgent = "Mozilla/5.0 (Linux; Android 2.2.0; Malata SMB-1002A)AppleWebKit/535.19 (KHTML, like Gecko) Chrome/18.0.1025.133 MobileSafari/535.19";
	private String webLastClick = null;
	/**
	 * Raw flags read from the object data in createRunView; nothing else in this class reads them.
	 */
	private int webFlags = 0;
	/**
	 * Navigation mode set by SetNavMode; at 0, http links a user follows load inside the view, and
	 * any other value stops them.
	 */
	private int webNavMode = 0;
	/**
	 * Zoom in percent; onPageFinished multiplies it by the current scale to get the initial scale
	 * of the next load.
	 */
	private int webZoom = 100;
	/**
	 * Bitmask of the WEB* flags, set by the WebView callbacks and the download task and cleared by
	 * the condition that reads each bit.
	 */
	private int webStatus = 0;
	/**
	 * Count of page loads that have started but not really finished; onPageStarted adds one, a
	 * redirected finish takes one away, and a real finish resets it to 0. The DOM queries run only
	 * when it is 0.
	 */
	private int webCount = 0;
	/**
	 * One of the PAGE_* values, or 0 before any page event; the script-based expressions run only
	 * while it equals PAGE_FINISHED.
	 */
	private int webViewPreviousState = 0;
	private int webIntRes = 0;
	private int webWidth = 0;
	private int webHeight = 0;
	private double webProgress = 0;
	private float webFloatRes = 0;
	private float webCurrentScale;
	/**
	 * Value of ho.getEventCount() recorded at the last pushed event; the conditions compare it
	 * with rh.rh4EventCount to tell whether the event belongs to the current cycle.
	 */
	private int webEventCount;

	/**
	 * Set when a navigation is overridden before the previous page finished; the next
	 * onPageFinished then counts as a redirect and not as a completed load.
	 */
	private boolean webRedirect = false;
	private boolean webFirstTime = true;
	/**
	 * Volatile because the JavaScript interface clears it on a thread other than the one spinning
	 * in webHolding, and the spin loop must see that write.
	 */
	public static volatile boolean webWait = false;

    /**
     * Stages of the page state machine kept in webViewPreviousState.
     */
    private final int   PAGE_STARTED = 1;
    private final int   PAGE_REDIRECTED = 2;
    private final int   PAGE_FINISHED = 3;
    private final int   PAGE_STATUS = 4;

	/**
	 * Single-bit flags for webStatus, one for each reported event, so several events can be
	 * pending at once.
	 */
	private final int WEBCLICK = 0x01;
	private final int WEBSTATS = 0x02;
	private final int WEBLOADED = 0x04;
	private final int WEBSTARTS = 0x08;
	private final int WEBISNAV = 0x10;
	private final int WEBERROR = 0x20;
	private final int WEBPROGRESS = 0x40;
	/**
	 * Upper bound, in 1 ms sleeps, of one webHolding wait: 5000 by default, lowered to 300 in
	 * createRunView above JELLY_BEAN.
	 */
	private int WEBDELAY = 5000;
	private boolean mUploadFileOnLoad = false;

	/**
	 * Request codes for the file pickers; onActivityResult uses them to pick which stored callback
	 * receives the chosen file.
	 */
	public static final int FILECHOOSER_RESULTCODE_OLD = 10019999;
	public static final int FILECHOOSER_RESULTCODE_NEW = 10029999;
	/**
	 * Upload callbacks waiting for a picker result, one per chooser callback signature; each is
	 * cleared as soon as it has received its value.
	 */
	private ValueCallback<Uri> uploadMessageOld;
	private ValueCallback<Uri[]> uploadMessageNew;
	private ValueCallback<String[]> uploadMessageOldX;
	private ValueCallback uploadMessageOldPlus;
	
	/**
	 * Single CValue filled and returned by every expression, so each call overwrites the value
	 * returned by the one before.
	 */
	private CValue expRet;
	public MyJavaScriptInterface mJavaScriptInterface;
	/**
	 * True when location can be given to pages without a runtime request: always below API 23,
	 * otherwise only if a location permission is already granted.
	 */
	private boolean enabled_perms;

	/**
	 * Stores the platform API level once, since many branches below compare it with version codes.
	 */
	public CRunWebView2() {
		androidapi = android.os.Build.VERSION.SDK_INT;
		expRet = new CValue( 0 );
	}

	/**
	 * Stores a single-Uri upload callback and opens an image picker; clearing the String[]
	 * callback keeps onActivityResult from answering it too.
	 */
	private void openFileChooserOld(ValueCallback<Uri> uploadMsg) {
		this.uploadMessageOld = uploadMsg;
		this.uploadMessageOldX = null;

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		MMFRuntime.inst.startActivityForResult(
				Intent.createChooser(i, "File Chooser"),
				FILECHOOSER_RESULTCODE_OLD);
	}

	/**
	 * Same picker as openFileChooserOld but for the untyped callback; the other two old-style
	 * callbacks are cleared so only this one gets the result.
	 */
	private void openFileChooserOldPlus(ValueCallback uploadMsg) {
		this.uploadMessageOldPlus = uploadMsg;
		this.uploadMessageOldX = null;
		this.uploadMessageOld = null;

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		MMFRuntime.inst.startActivityForResult(
				Intent.createChooser(i, "File Chooser"),
				FILECHOOSER_RESULTCODE_OLD);
	}

	/**
	 * Picker for the String[] callback; the result comes back as the Uri's string form in
	 * onActivityResult.
	 */
	private void openFileChooserOldX(ValueCallback<String[]> uploadMsg) {
		this.uploadMessageOldX = uploadMsg;
		this.uploadMessageOld = null;

		Intent i = new Intent(Intent.ACTION_GET_CONTENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("image/*");
		MMFRuntime.inst.startActivityForResult(
				Intent.createChooser(i, "File Chooser"),
				FILECHOOSER_RESULTCODE_OLD);
	}

	/**
	 * Picker for the Uri[] callback of onShowFileChooser, sent as an explicit ACTION_CHOOSER
	 * intent with its own request code.
	 */
	private void openFileChooserNew(ValueCallback<Uri[]> uploadMsg) {
		this.uploadMessageNew = uploadMsg;

		Intent contentSelectionIntent = new Intent(Intent.ACTION_GET_CONTENT);
		contentSelectionIntent.addCategory( Intent.CATEGORY_OPENABLE);
		contentSelectionIntent.setType("image/*");
		Intent chooserIntent = new Intent(Intent.ACTION_CHOOSER);
		chooserIntent.putExtra( Intent.EXTRA_INTENT, contentSelectionIntent);
		chooserIntent.putExtra(Intent.EXTRA_TITLE, "Image Chooser");

		MMFRuntime.inst.startActivityForResult(
				chooserIntent,
				FILECHOOSER_RESULTCODE_NEW);

	}

	/**
	 * Setters called from the JavaScript interface; a null from the page leaves the previous value
	 * in place, and that value was reset just before the query.
	 */
	private void StrResult(String res) {
		if (res != null) {
			webStrRes = res;
		}
	}

	/**
	 * Integer.parseInt needs plain integer text, for example "42" gives 42.
	 */
	private void IntResult(String res) {
		if (res != null) {
			webIntRes = Integer.parseInt(res);
		}
	}

	private void FloatResult(String res) {
		if (res != null) {
			webFloatRes = Float.valueOf(res);
		}
	}

	private void SourceResult(String res) {
		if (res != null) {
			webSource = res;
		}
	}

	private void StatusResult(String res) {
		if (res != null) {
			webStatStr = res;
		}
	}

	private void WidthResult(String res) {
		if (res != null) {
			webWidth = Integer.parseInt(res);
		}
	}

	private void SnippetResult(String res) {
		if (res != null) {
			webSnippet = res;
		}
	}

	/**
	 * Builds and configures the WebView, installs both clients and the HTMLOUT bridge, attaches it
	 * with setView, and on the first call loads loadURL. It must run before any action or
	 * expression, since they use myWebView without checking it.
	 */
	private void createWebView() {

		myWebView = new WebView( ho.getControlsContext() );
		if (myWebView == null)
			return;

		// Kept invisible until handleRunObject shows it, so nothing is drawn before the object is
		// running.
		myWebView.setVisibility(View.INVISIBLE);

		// Cookie syncing is started and cookies accepted before any page loads, so sessions
		// persist between loads.
		CookieSyncManager.createInstance( ho.getControlsContext() );
		CookieSyncManager.getInstance().startSync();
		CookieManager.getInstance().setAcceptCookie(true); // The necessary
		CookieManager.getInstance().removeExpiredCookie(); // Housekeeping

		myWebView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
		myWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		myWebView.getSettings().setLayoutAlgorithm(
				WebSettings.LayoutAlgorithm.NORMAL);
		myWebView.getSettings().setSupportZoom(true);
		myWebView.getSettings().setJavaScriptEnabled(true);
		myWebView.getSettings().setDomStorageEnabled(true);

		// The cache directory path is used later for the geolocation database and the app cache.
		webAppData = MMFRuntime.inst.getCacheDir().getAbsolutePath();

		myWebView.getSettings().setAllowFileAccess(true);
		mJavaScriptInterface = new MyJavaScriptInterface();
		// The bridge object is exposed to page scripts as window.HTMLOUT; every javascript:
		// snippet in this class reports back through it.
		myWebView.addJavascriptInterface(mJavaScriptInterface, "HTMLOUT");

		myWebView.setWebChromeClient(new WebChromeClient() {

			// Builds a dialog title from a page URL: a URL with a host gives protocol, "://" and
			// host with the path dropped; a file: URL with no host gives its path; anything else,
			// including an unparsable URL, is returned as given.
			private String getTitleFromUrl(String url) {
				// Create a java.net.URL object
				try {
					URL uri;
					uri = new URL(url);
					String title = uri.getHost();
					if (title != null && !title.isEmpty()) {
						return uri.getProtocol() + "://" + title;
					}
					else if (url.startsWith("file:")) {
						title = uri.getFile();
						if (title != null && !title.isEmpty()) {
							return title;
						}
					}
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				return url;
			}

			// Answers page geolocation requests. With permission already in place it grants at
			// once; otherwise it asks at runtime and passes the user's answer to the callback,
			// with false for retain so the choice isn't remembered.
			@Override
			public void onGeolocationPermissionsShowPrompt(final String origin,
					final GeolocationPermissions.Callback callback) {
				if (enabled_perms == false) {

					String[] PERMISSION = {
						Manifest.permission.ACCESS_FINE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION,
					};

					// If the permission is blocked, it returns without ever invoking the callback.
					if (MMFRuntime.inst.hasPermissionBlocked(PERMISSION[0])
						|| MMFRuntime.inst.hasPermissionBlocked(PERMISSION[1])) {
						return;
					}

					MMFRuntime.inst.askForPermission(PERMISSION,
						new PermissionsResultAction() {
							@Override
							public void onGranted() {
								callback.invoke(origin, true, false);
							}

							@Override
							public void onDenied(String perm) {
								callback.invoke(origin, false, false);
							}
						});
				}
				else {
					callback.invoke(origin, true, false);
				}
			}

			// Every progress change sets WEBPROGRESS, keeps the 0 to 100 value in webProgress and
			// pushes ONPROGRESS.
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// Clearing the bit when a new event cycle has begun, then setting it and recording
				// the count, is the pattern each callback uses so a bit belongs to the cycle in
				// which it was raised.
				if (webEventCount != ho.getEventCount())
					webStatus &= ~WEBPROGRESS;
				webStatus |= WEBPROGRESS;
                webEventCount = ho.getEventCount();
				webProgress = newProgress;
				ho.pushEvent(ONPROGRESS, 0);
			}

			// Shows JavaScript alerts as a native dialog titled with the app title; returning true
			// tells WebView the dialog is handled, and only the OK button confirms the JsResult.
			@Override
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				new AlertDialog.Builder(ho.getControlsContext() )
						.setTitle( MMFRuntime.inst.getTitle() )
						.setMessage(message)
						.setIcon( android.R.drawable.ic_dialog_info)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								}).setCancelable(false)
						.create()
						.show();

				return true;
			};

			// JavaScript confirm() becomes a dialog titled from the page URL; OK confirms and
			// Cancel cancels, and because it can't be dismissed otherwise, the page always gets an
			// answer.
			@Override
			public boolean onJsConfirm(WebView view, String url, String message,
					final JsResult result) {

				String titleID = getTitleFromUrl(url);
				new AlertDialog.Builder(ho.getControlsContext() )
						.setTitle(titleID)
						.setMessage(message)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.confirm();
									}
								})
						.setNegativeButton(android.R.string.cancel,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										result.cancel();
									}
								}).setCancelable(false).create()
						.show();

				return true;
			};

			// Sends page console output to the Android log and returns true so WebView doesn't log
			// it a second time.
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
				Log.d("WebView2", cm.message() + " -- From line "
						+ cm.lineNumber() + " of " + cm.sourceId());
				return true;
			}

			// The openFileChooser and showFileChooser overloads carry no @Override; each signature
			// is routed to the opener that stores a callback of its type.
			public void openFileChooser(ValueCallback uploadMsg,
					String acceptType) {

				CRunWebView2.this.openFileChooserOldPlus(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				CRunWebView2.this.openFileChooserOld(uploadMsg);
			}

			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				CRunWebView2.this.openFileChooserOld(uploadMsg);
			}

            // Returning true tells WebView the callback is kept and will get a value later in
            // onActivityResult.
            public boolean onShowFileChooser(WebView webView,
					ValueCallback<Uri[]> uploadMsg,
					WebChromeClient.FileChooserParams fileChooserParams) {
				CRunWebView2.this.openFileChooserNew(uploadMsg);
				return true;
			};

			public void showFileChooser(ValueCallback<String[]> valueCallback,
					String acceptType, boolean capture) {
				CRunWebView2.this.openFileChooserOldX(valueCallback);
			}

			public void showFileChooser(ValueCallback<String[]> valueCallback,
					WebChromeClient.FileChooserParams fileChooserParams) {
				CRunWebView2.this.openFileChooserOldX(valueCallback);
			}

		});

		myWebView.setWebViewClient(new WebViewClient() {

			// Runs for each link the page follows. It records the URL, raises WEBCLICK and
			// ONWEBCLICK, and then chooses: in mode 0 an http or https URL, or any about:blank,
			// raises ONNAVIGATE and returns false so WebView loads it; tel: opens the dialer;
			// mailto: opens a send chooser; anything else is dropped.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				webLastClick = url;

				if (webEventCount != ho.getEventCount() )
					webStatus &= ~WEBCLICK;
				webStatus |= WEBPROGRESS;
				webEventCount = ho.getEventCount();
				webStatus |= WEBCLICK;
                ho.pushEvent(ONWEBCLICK, 0);

				// A click before the previous page finished marks the coming finish as a redirect,
				// which onPageFinished then skips.
				if (webViewPreviousState == PAGE_FINISHED) {
					//nothing
				} else {
					webRedirect = true;
				}

				webViewPreviousState = PAGE_REDIRECTED;

                if ((webNavMode == 0 && url.startsWith("http")) || url.equalsIgnoreCase( "about:blank" )) {

					if (webEventCount != ho.getEventCount() )
						webStatus &= ~WEBISNAV;
					webStatus |= WEBISNAV;
					webEventCount = ho.getEventCount();
					ho.pushEvent(ONNAVIGATE, 0);
					return false;
				}
				else if (url.startsWith("tel:")) {
					Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
					MMFRuntime.inst.startActivity(intent);
				}
				else if (url.startsWith("mailto:")) {
					String email = url.replaceFirst("mailto:", "");
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
					MMFRuntime.inst.startActivity(Intent.createChooser(emailIntent, "Send Email"));
				}

				// The host handled or dropped this URL, so no load follows; the state goes back to
				// finished and true stops WebView from loading it.
				webViewPreviousState = PAGE_FINISHED;
				return true;
			}

            // Keeps the latest scale, which onPageFinished uses on newer APIs when it computes the
            // initial scale.
            public void onScaleChanged( WebView myview, float oldscale, float newscale ) {
                // This is called when the scale of the WebView changes
                super.onScaleChanged( myview, oldscale, newscale);
                // Save the new scale
                webCurrentScale = newscale;
            }

            // Decides whether a finished load is real. On a real finish it reads the page width
            // through the bridge, takes the content height, raises WEBLOADED and ONLOADCOMPLETE
            // once progress reaches 100, and resets webCount; a redirected finish only clears
            // webRedirect and takes one off webCount.
            @Override
			public void onPageFinished(WebView view, final String url) {
				super.onPageFinished(view, url);
				Log.v( "WebView2", "page finished ..." );              
				// Nothing in this class sets mUploadFileOnLoad, so it stays false.
				if (mUploadFileOnLoad == true) {
					view.loadUrl("javascript:HTMLOUT.Execute(document.getElementById('my_file').click())");
				}

				if (url != null && view != null) {

					if (url.contentEquals("about:blank") ) {
						webProgress = 0;
					}

					// Initial scale is a percentage, for example webZoom 150 at scale 1.0 gives
					// 150 and at scale 2.0 gives 300.
					if ( androidapi > Build.VERSION_CODES.JELLY_BEAN_MR1 ) {
						view.setInitialScale( (int) ( webZoom * webCurrentScale) );
					}
					else {
						view.setInitialScale( (int) ( webZoom * view.getScale() ) );
					}

					if ( !webRedirect ) {
						webViewPreviousState = PAGE_FINISHED;
					}

					// This holds only when the finish was not a redirect, because the line above
					// sets the state whenever webRedirect is false.
					if ( webViewPreviousState == PAGE_FINISHED && !webRedirect ) {
						// Blocks until GetPageWidth reports document.body.clientWidth into
						// webWidth, skipped for blank pages.
						if ( androidapi > Build.VERSION_CODES.ECLAIR_MR1 && !url.contentEquals("about:blank")) {
						webWait = true;
						view.loadUrl("javascript:HTMLOUT.GetPageWidth(document.body.clientWidth);");
						webHolding();
						}

						// Content height is read straight from WebView, in CSS pixels, and is what
						// GetWebPageHeight returns.
						webHeight = view.getContentHeight();			

						webViewPreviousState = PAGE_FINISHED;

						// If a new event cycle began since the last event, the load bit is cleared
						// and WEBISNAV set until the page is fully loaded.
						if (webEventCount != ho.getEventCount() ) {
							webStatus &= ~WEBLOADED;
							webStatus |= WEBISNAV;
						}

						// ONLOADCOMPLETE fires only at 100% progress, so a finish with lower
						// progress leaves WEBISNAV set and pushes nothing.
						if ( view.getProgress() >= 100 ) {
							webStatus |= WEBLOADED;
							webStatus &= ~WEBISNAV;
							webEventCount = ho.getEventCount();
							ho.pushEvent( ONLOADCOMPLETE, 0);
						}														

						// A real finish means no load is still pending, which allows the DOM
						// queries again.
						webCount = 0;

						// Plugins stay on demand during the load and are switched fully on after
						// it, but only above HONEYCOMB.
						if ( androidapi > Build.VERSION_CODES.HONEYCOMB) {
							view.getSettings().setPluginState(WebSettings.PluginState.ON);
						}

					} else {
						// A redirect finish is consumed: the flag is cleared and this hop's start
						// is taken off webCount.
						webRedirect = false;
						webCount--;
						view.invalidate();
					}
				}
			}

			// Each start adds one to webCount, sets the state to started so the script queries
			// wait, and raises STARTEDLOADING.
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {

				webCount++;
				webViewPreviousState = PAGE_STARTED;
				if (webEventCount != ho.getEventCount() )
					webStatus &= ~WEBSTARTS;
				webEventCount = ho.getEventCount();
				webStatus |= WEBSTARTS;				
				ho.pushEvent( STARTEDLOADING, 0);
			}

			// Stores the WebView error code, which GetErrorVal returns, and raises ONERROR.
			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				webError = errorCode;

				if (webEventCount != ho.getEventCount() )
					webStatus &= ~WEBERROR;
				webEventCount = ho.getEventCount();
				webStatus |= WEBERROR;				
				ho.pushEvent( ONERROR, 0);
			}

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler,
					SslError error) {
				// The default handling cancels loads with certificate errors
				super.onReceivedSslError(view, handler, error);
			}

		});

		// Below ICE_CREAM_SANDWICH a touch down or up gives the view focus if it lacks it;
		// returning false leaves the event to WebView.
		if (androidapi < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			myWebView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {

					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:

						if (!v.hasFocus()) {
							v.requestFocus();
						}
						break;
					default:
						v.performClick();
						break;
					}
					return false;
				}
			});
		}

		// setRenderPriority is only called below JELLY_BEAN_MR2.
		if ( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ) {
			myWebView.getSettings().setRenderPriority( WebSettings.RenderPriority.HIGH );
		}

		// Starts at 100% and a scale of 1.0, the values the zoom arithmetic in onPageFinished
		// builds on.
		myWebView.setInitialScale(100);
		myWebView.getSettings().setNeedInitialFocus(true);
		webCurrentScale = 1.0f;
		setView( myWebView );
		if ( view != null )
			view.setVisibility( View.INVISIBLE );

		// The first load happens only once per object; later calls to createWebView skip it.
		if (webFirstTime) {
			Map<String, String> extraHeaders = new HashMap<String, String>();
			extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
			extraHeaders.put("Cache-Control", "no-cache");

			// Both loads send the same extra headers, asking for no cached copy and listing
			// accepted charsets.
			myWebView.loadUrl( loadURL, extraHeaders );
			webHolding();
			webHolding();
			myWebView.reload();
			webFirstTime = false;
			webProgress = 0;

		}
	}

	/**
	 * Stops loading and detaches the view from controlView before destroying it, then nulls the
	 * field so later calls see no WebView.
	 */
	private void destroyWebView() {
		if (myWebView != null) {
			myWebView.stopLoading();

			// Removing the view first keeps the layout from holding a destroyed WebView.
			ho.hoAdRunHeader.rhApp.controlView.removeView( myWebView );
			myWebView.clearHistory();
			myWebView.clearFormData();
			if ( androidapi > Build.VERSION_CODES.GINGERBREAD_MR1) {
			myWebView.removeJavascriptInterface("HTMLOUT");
			}

			myWebView.clearCache(true);
			myWebView.destroyDrawingCache();
			myWebView.destroy();
		}
		myWebView = null;
	}

	/**
	 * Reads the stored object data in a fixed order, width and height as shorts and then the flags
	 * int, which must match how the data was written. It then chooses the wait length and
	 * permission state, creates the view on about:blank, and enables geolocation only when the
	 * manifest declares a location permission.
	 */
	@Override
	public void createRunView(final CBinaryFile	file,
            final CCreateObjectInfo	cob,
            final int				version) {
		ho.hoImgWidth = file.readShort();
		ho.hoImgHeight = file.readShort();

		webFlags = file.readInt();
		// Above JELLY_BEAN the bridge waits at most 300 ms instead of 5000.
		if ( android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ){
			WEBDELAY = 300;
		}
		
		enabled_perms = false;

		// From API 23 on, location needs a runtime grant, so enabled_perms is true only if either
		// location permission is already held.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
			enabled_perms = MMFRuntime.inst.hasPermissionGranted( Manifest.permission.ACCESS_COARSE_LOCATION )
				|| MMFRuntime.inst.hasPermissionGranted(Manifest.permission.ACCESS_FINE_LOCATION);
		}
		else {
			enabled_perms = true;
		}

		loadURL = "about:blank";

		createWebView();

		// The geolocation database goes in the cache directory stored in webAppData by
		// createWebView.
		if (MMFRuntime.inst.hasManifestPermission( Manifest.permission.ACCESS_COARSE_LOCATION)
				|| MMFRuntime.inst.hasManifestPermission(Manifest.permission.ACCESS_FINE_LOCATION)) {
			myWebView.getSettings().setGeolocationEnabled(true);
			myWebView.getSettings().setGeolocationDatabasePath(webAppData);
		}
	}

	/**
	 * Makes the view visible on every frame and returns 2 to the runtime.
	 */
	@Override
	public int handleRunObject() {
		if ( view != null )
			view.setVisibility(View.VISIBLE);
		return 2;
	}

	@Override
	public void destroyRunObject(boolean bFast) {
		destroyWebView();
	}

	@Override
	public void pauseRunObject() {		
		if (myWebView != null) {
			myWebView.stopLoading();
			if ( androidapi > Build.VERSION_CODES.GINGERBREAD_MR1) {
				myWebView.onPause();
			}
		}
	}

	/**
	 * Counterpart of pauseRunObject: redraws, resumes the WebView on APIs where onResume exists,
	 * and restarts JavaScript timers.
	 */
	@Override
	public void continueRunObject() {
		myWebView.invalidate();
		if ( androidapi > Build.VERSION_CODES.GINGERBREAD_MR1) {
			myWebView.onResume();
		}
		myWebView.resumeTimers();
	}

	/**
	 * Delivers a picker result to whichever upload callbacks are waiting and then clears them, so
	 * each callback gets exactly one value. A cancelled pick or missing data gives null for Uri
	 * callbacks and an empty array for array callbacks.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent)  {
		Log.v( "WebView2", " # onActivityResult # requestCode=" + requestCode + " # resultCode=" + resultCode );
        
		if (requestCode == FILECHOOSER_RESULTCODE_OLD) {
			if (uploadMessageOldX == null && uploadMessageOld == null && uploadMessageOldPlus == null )
				return;

			if (uploadMessageOld != null) {
				// A cancelled or failed pick sends null, which the page treats as no file chosen.
				Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
				Log.v("WebView2", "result: " + result );
				uploadMessageOld.onReceiveValue(result);
				uploadMessageOld = null;
			}

			if (uploadMessageOldX != null) {
				// The String[] callback gets the Uri as a string in a one-element array, or an
				// empty array when nothing was chosen.
				String result = (intent == null || resultCode != Activity.RESULT_OK || intent.getData() == null) ? null : intent.getData().toString();
				Log.v("WebView2", "resultX: " + result );

				if (result != null) {
					uploadMessageOldX.onReceiveValue(new String[] {result});
				} else {
					uploadMessageOldX.onReceiveValue(new String[0]);
				}
				uploadMessageOldX = null;
			}

			if (uploadMessageOldPlus != null) {
				Uri result = (intent == null || resultCode != Activity.RESULT_OK) ? null : intent.getData();
				Log.v("WebView2", "resultX: " + result );
				uploadMessageOldPlus.onReceiveValue(result);
				uploadMessageOldPlus = null;
			}

		} else if (requestCode == FILECHOOSER_RESULTCODE_NEW) {
			// Nothing is pending for the new-style picker, so there is nothing to answer.
			if (uploadMessageNew == null)
				return;

			// For example a successful pick with data gives a one-element Uri array; a cancel
			// gives an empty array.
			Uri result = intent == null || resultCode != Activity.RESULT_OK ? null : intent.getData();

			if (result != null) {
				Log.v( "WebView2", " # result.getPath()=" + result.getPath() );
				uploadMessageNew.onReceiveValue(new Uri[] { result } );
			} else {
				uploadMessageNew.onReceiveValue(new Uri[] {});
			}

			uploadMessageNew = null;
		}
	}

	/**
	 * Routes a condition number to its checker; unknown numbers are false.
	 */
	@Override
	public boolean condition(int num, CCndExtension cnd) {
		switch (num) {
		case ONLOADCOMPLETE:
			return OnLoadComplete(cnd);
		case ONSTATUSCHANGE:
			return OnStatusChange(cnd);
		case STARTEDLOADING:
			return StartedLoading(cnd);
		case ONNAVIGATE:
			return OnNavigate(cnd);
		case ONWEBCLICK:
			return OnWebClick(cnd);
		case ONERROR:
			return OnError(cnd);
		case ONPROGRESS:
			return OnProgress(cnd);
		default:
			return false;
		}
	}

	/**
	 * Routes an action number to its handler; every handler other than RefreshWeb uses myWebView
	 * without a null check.
	 */
	@Override
	public void action(int num, CActExtension act) {
		switch (num) {
		case LOADURL:		
			LoadUrl(act);
			break;
        case BLOCKHTML:
            BlockHTML(act);
            break;
		case GOFORWARDWEB:
			GoForwardWeb(act);
			break;
		case GOBACKWEB:
			GoBackWeb(act);
			break;
		case STOPWEB:
			StopWeb(act);
			break;
		case REFRESHWEB:
			RefreshWeb(act);
			break;
		case EXECUTESNIPPET:
			ExecuteSnippet(act);
			break;
		case HIDEWEBWINDOW:
			HideWebWindow(act);
			break;
		case SHOWWEBWINDOW:
			ShowWebWindow(act);
			break;
		case SETWEBXPOSITION:
			SetWebXPosition(act);
			break;
		case SETWEBYPOSITION:
			SetWebYPosition(act);
			break;
		case SETWEBWSIZE:
			SetWebWSize(act);
			break;
		case SETWEBHSIZE:
			SetWebHSize(act);
			break;
		case RESIZETOFIT:
			ResizeToFit(act);
			break;
		case INLINEHTML5:
			InlineHTML5(act);
			break;
		case LOADDOCDOCUMENT:
			LoadDocDocument(act);
			break;
		case SCROLLWEBTOP:
			ScrollWebTop(act);
			break;
		case SCROLLWEBEND:
			ScrollWebEnd(act);
			break;
		case SCROLLWEBXY:
			ScrollWebXY(act);
			break;
		case SETZOOMWEB:
			SetZoomWeb(act);
			break;
		case GRABWEBIMAGE:
			GrabWebImage(act);
			break;
		case INSERTHTML:
			InsertHTML(act);
			break;
		case SETNAVMODE:
			SetNavMode(act);
			break;
		case SETUSERAGENT:
			SetUserAgent(act);
			break;
		case DOWNURLFILE:
			DownloadURL(act);
			break;
		}
	}

	/**
	 * Routes an expression number to its getter; GETWEBPROG alone builds a new CValue from
	 * webProgress instead of reusing expRet.
	 */
	@Override
	public CValue expression(int num) {
		switch (num) {
		case GETERRORVAL:
			return GetErrorVal();
		case GETSTATUSSTR:
			return GetStatusStr();
		case GETCURRENTURL:
			return GetCurrentURL();
		case GETNAVIGATETURL:
			return GetNavigatetURL();
		case GETLASTCLICKED:		
			return GetLastClicked();
		case GETHTMLSOURCE:
			return GetHTMLSource();
		case GETEXECUTESNIPPET:
			return GetExecuteSnippet();
		case GETCALLFUNCTIONINT:
			return GetCallFunctionInt();
		case GETCALLFUNCTIONFLOAT:
			return GetCallFunctionFloat();
		case GETCALLFUNCTIONSTR:
			return GetCallFunctionStr();
		case GETWEBPAGEWIDTH:
			return GetWebPageWidth();
		case GETWEBPAGEHEIGHT:
			return GetWebPageHeight();
		case GETWEBOPTICALZOOM:
			return GetWebOpticalZoom();
		case GETFORMITEM:
			return GetFormItem();
		case GETTAGID:
			return GetTagId();
		case GETTEXTID:
			return GetTextId();
		case GETTEXTCLS:
			return GetTextClass();
		case GETWEBPROG:
			return new CValue(webProgress);
		case GETUSERAGENT:
			return GetUserAgent();
		}
		return null;
	}
	
	/**
	 * Reads and clears WEBLOADED, so a load reports once. The result stands when bit 2 of
	 * ho.hoFlags is set, or when the event was pushed in the current cycle (rh4EventCount equals
	 * webEventCount); in every other case it is false. The other flag conditions below work the
	 * same way on their own bits.
	 */
	private boolean OnLoadComplete(CCndExtension cnd) {

		boolean res = (webStatus & WEBLOADED) != 0;
		webStatus &= ~WEBLOADED;

		if ((ho.hoFlags & 2) != 0)
			return res;

		if (rh.rh4EventCount == webEventCount)
			return res;

		return false;
	}
	
	private boolean OnStatusChange(CCndExtension cnd) {

		boolean res = (webStatus & WEBSTATS) != 0;
		webStatus &= ~WEBSTATS;

		if ((ho.hoFlags & 2) != 0)
			return res;

		if (rh.rh4EventCount == webEventCount)
			return res;

		return false;
	}

	private boolean StartedLoading(CCndExtension cnd) {

		boolean res = (webStatus & WEBSTARTS) != 0;
		webStatus &= ~WEBSTARTS;

		if ((ho.hoFlags & 2) != 0)
			return res;

		if (rh.rh4EventCount == webEventCount)
			return res;

		return false;
	}

	/**
	 * Always true, with no flag read or cleared.
	 */
	private boolean OnNavigate(CCndExtension cnd) {
		return true;
	}

	private boolean OnWebClick(CCndExtension cnd) {

		boolean res = (webStatus & WEBCLICK) != 0;
		webStatus &= ~WEBCLICK;

		if ((ho.hoFlags & 2) != 0)
			return res;

		if (rh.rh4EventCount == webEventCount)
			return res;

		return false;
	}

	private boolean OnError(CCndExtension cnd) {

		boolean res = (webStatus & WEBERROR) != 0;
		webStatus &= ~WEBERROR;

		if ((ho.hoFlags & 2) != 0)
			return res;

		if (rh.rh4EventCount == webEventCount)
			return res;

		return false;
	}

	private boolean OnProgress(CCndExtension cnd) {

		boolean res = (webStatus & WEBPROGRESS) != 0;
		webStatus &= ~WEBPROGRESS;

		if ((ho.hoFlags & 2) != 0)
			return res;

		if (rh.rh4EventCount == webEventCount)
			return res;

		return false;
	}

	/**
	 * Loads the URL from parameter 0 with the same no-cache and charset headers as the first load,
	 * at 100% initial scale with wide viewport on.
	 */
	private void LoadUrl(final CActExtension act) {

		loadURL = act.getParamExpString(rh, 0);

		// setDefaultZoom is only called below KITKAT, and overview mode is only turned on above
		// JELLY_BEAN.
		if ( android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			myWebView.getSettings().setDefaultZoom( WebSettings.ZoomDensity.FAR );
		}

		myWebView.setInitialScale(100);

		if ( android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN ) {
			myWebView.getSettings().setLoadWithOverviewMode(true);
		}

		myWebView.getSettings().setUseWideViewPort(true);
		
		Map<String, String> extraHeaders = new HashMap<String, String>();
		extraHeaders.put("Accept-Charset", "ISO-8859-1,utf-8,Windows-1250;q=0.7,*;q=0.3");
		extraHeaders.put("Cache-Control", "no-cache");
		
		myWebView.loadUrl( loadURL, extraHeaders );
	}

	/**
	 * Shows literal HTML: it blanks the page first, then posts loadData to the UI thread, so the
	 * blank load is issued before the content.
	 */
	private void BlockHTML(final CActExtension act) {
		final String param0 = act.getParamExpString(rh, 0)	;
		myWebView.loadUrl("about:blank");
		
		MMFRuntime.inst.runOnUiThread
		(new Runnable() {

			@Override
			public void run() {
				myWebView.loadData(param0, mimetype, null);
			}
		});

		Log.v("MMFRuntime", "Show .." );	
	}

	/**
	 * Stops the current load only when there is forward history; goForward is called either way.
	 */
	private void GoForwardWeb(final CActExtension act) {
		if (myWebView.canGoForward()) {
			myWebView.stopLoading();
		}
		myWebView.goForward();
	}

	private void GoBackWeb(final CActExtension act) {
		if (myWebView.canGoBack()) {
			myWebView.stopLoading();
		}
		myWebView.goBack();
	}

	private void StopWeb(final CActExtension act) {
		myWebView.stopLoading();
	}

	/**
	 * Reloads through location.replace in the page, which swaps the current history entry instead
	 * of adding one.
	 */
	private void RefreshWeb(final CActExtension act) {
		if ( myWebView != null ) {
			myWebView.stopLoading();
		}
		myWebView.loadUrl("javascript:window.location.replace( location.href );");
	}
	
	/**
	 * Runs a page function only after a finished load: function name "f" with arguments "1,2"
	 * becomes "javascript:f(1,2)", and empty arguments give "javascript:f". The arguments are
	 * pasted in as they are, so string arguments need their own quotes.
	 */
	private void ExecuteSnippet(final CActExtension act) {
		final String param0 = act.getParamExpString(rh, 0);
		final String param1 = act.getParamExpString(rh, 1);

		String snippet;
		if (webViewPreviousState == PAGE_FINISHED && param0.length() > 0) {

			if (param1.length() > 0) {
				snippet = "javascript:" + param0 + "(" + param1 + ")";
			}
			else {
				snippet = "javascript:" + param0;
			}
			myWebView.loadUrl( snippet );
		}
	}
	
	private void HideWebWindow(final CActExtension act) {
		myWebView.setVisibility( View.INVISIBLE );
		webHide = true;
	}
	
	private void ShowWebWindow(final CActExtension act) {
		myWebView.setVisibility( View.VISIBLE );
		webHide = false;
	}
	
	/**
	 * Moves the object and, once a view exists, the view with it.
	 */
	private void SetWebXPosition(final CActExtension act) {
		ho.hoX = act.getParamExpression(rh, 0);
		if (view != null)
			setViewX(ho.hoX);
	}
	
	private void SetWebYPosition(final CActExtension act) {
		ho.hoY = act.getParamExpression(rh, 0);
		if (view != null)
			setViewY(ho.hoY);
	}
	
	/**
	 * Width and height are applied through the view helpers; invalidating makes WebView redraw at
	 * the new size.
	 */
	private void SetWebWSize(final CActExtension act) {
		if (view != null)
			setViewWidth(act.getParamExpression(rh, 0));
		if (myWebView != null) {
			myWebView.invalidate();
		}
	}

	private void SetWebHSize(final CActExtension act) {
		if (view != null)
			setViewHeight(act.getParamExpression(rh, 0));
		if (myWebView != null) {
			myWebView.invalidate();
		}
	}

	/**
	 * A positive parameter enables the wide viewport and 0 or less disables it; overview mode ends
	 * off in both branches.
	 */
	private void ResizeToFit(final CActExtension act) {
		int param0 = act.getParamExpression(rh, 0);
		if (param0 > 0) {
			myWebView.getSettings().setLoadWithOverviewMode(true);
			myWebView.getSettings().setUseWideViewPort(true);
			myWebView.getSettings().setLoadWithOverviewMode(false);
		}
		else {
			myWebView.getSettings().setLoadWithOverviewMode(true);
			myWebView.getSettings().setUseWideViewPort(false);
			myWebView.getSettings().setLoadWithOverviewMode(false);
		}
	}
	
	/**
	 * A positive parameter turns on the app cache in the cache directory (up to 8 MB), the
	 * database and DOM storage; 0 or less changes nothing.
	 */
	private void InlineHTML5(final CActExtension act) {
		int param0 = act.getParamExpression(rh, 0);
		if (param0 > 0) {
			myWebView.getSettings().setAppCacheEnabled(true);
			myWebView.getSettings().setAppCachePath(webAppData);
			myWebView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
			myWebView.getSettings().setDatabaseEnabled(true);
			myWebView.getSettings().setDomStorageEnabled(true);
		}
	}
	
	/**
	 * Loads inline content: parameter 0 is the data, 1 its MIME type and 2 an optional base URL
	 * for relative links; empty data does nothing and an empty base URL is passed as null.
	 */
	private void LoadDocDocument(final CActExtension act) {
		final String param0 = act.getParamExpString(rh, 0);
		final String param1 = act.getParamExpString(rh, 1);
		final String param2 = act.getParamExpString(rh, 2);

		if (param0.length() > 0) {
			if (param2.length() > 0) {
				myWebView.loadDataWithBaseURL(param2, param0, param1,
						"utf-8", null);
			} else {
				myWebView.loadDataWithBaseURL(null, param0, param1,
						"utf-8", null);
			}
		 }
	}
	
	/**
	 * Above HONEYCOMB_MR2 the scroll offsets are set directly; older APIs use scrollTo.
	 */
	private void ScrollWebTop(final CActExtension act) {
		myWebView.setScrollContainer(true);
		if (androidapi > Build.VERSION_CODES.HONEYCOMB_MR2) {
			myWebView.setScrollX(0);
			myWebView.setScrollY(0);
		} else {
			myWebView.scrollTo(0, 0);
		}
	}
	
	/**
	 * The bottom is content height times scale, for example height 2000 at scale 1.5 scrolls to y
	 * 3000; older APIs fling by that distance from the top.
	 */
	private void ScrollWebEnd(final CActExtension act) {
		myWebView.setScrollContainer(true);
		if (androidapi > Build.VERSION_CODES.HONEYCOMB_MR2) {
			myWebView.setScrollX(0);			
			myWebView.setScrollY((int) (myWebView.getContentHeight() * myWebView
					.getScale()));
			myWebView.flingScroll(1, 1);
		} else {
			myWebView.scrollTo(0, 0);
			myWebView.flingScroll(0, (int) (myWebView.getContentHeight() * myWebView
					.getScale()));
		}
	}
	
	/**
	 * Negative coordinates are ignored. On older APIs the view jumps to the top and flings by the
	 * target scaled to pixels.
	 */
	private void ScrollWebXY(final CActExtension act) {
		int param0 = act.getParamExpression(rh, 0);
		int param1 = act.getParamExpression(rh, 1);
		
		if ( param0 >= 0 && param1 >= 0) {
			myWebView.setScrollContainer(true);
			if (androidapi > Build.VERSION_CODES.HONEYCOMB_MR2) {
				myWebView.setScrollX(param0);			
				myWebView.setScrollY( param1 );
				myWebView.flingScroll(1, 1 );
			} else {
				myWebView.scrollTo(0, 0);				
				myWebView.flingScroll( (int) (param0 * myWebView.getScale() ), 
						(int) (param1 * myWebView.getScale() ) );
			}
		}
	}
	
	/**
	 * Accepts factors from 0 to just over 4, stores them as a percentage (1.5 becomes 150) and
	 * reloads, so onPageFinished applies the new zoom.
	 */
	private void SetZoomWeb(final CActExtension act) {		
		float param0;
		param0 = act.getParamExpFloat(rh, 0);	
		
		if (param0 >= 0 && param0 < 4.01 ) {
		webZoom = (int) ( param0 * 100 );
		myWebView.reload();		
		}	
	}	

	/**
	 * Saves a snapshot of the view to the path in parameter 0. The view is laid out at its
	 * unconstrained measured size, drawn into an ARGB bitmap, encoded by file extension and
	 * written only if the file is writable. An empty path does nothing.
	 */
	private void GrabWebImage(final CActExtension act) {
		String param0 = act.getParamExpString(rh, 0);
		if (param0.length() > 0) {
			ImgName = param0;

			// Measuring with UNSPECIFIED specs and laying out at the measured size sets the bitmap
			// size to the view's natural content size.
			myWebView.measure( View.MeasureSpec.makeMeasureSpec(0 /* any */,
							View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0 /* any */,
							View.MeasureSpec.UNSPECIFIED) );
			myWebView.layout(0, 0, myWebView.getMeasuredWidth(),
					myWebView.getMeasuredHeight());

			myWebView.setDrawingCacheEnabled(true);
			myWebView.buildDrawingCache();
			
			final Bitmap bm = Bitmap.createBitmap(
					myWebView.getMeasuredWidth(),
					myWebView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

			final Canvas bigcanvas = new Canvas(bm);
			final Paint paint = new Paint();
			bigcanvas.drawBitmap(bm, 0, bm.getHeight(), paint);
			myWebView.draw(bigcanvas);

			if (bm  != null) {
				String[] parts;
				String fileExt;

				// The extension is the text after the last dot, lowercased, so "shot.JPG" gives
				// "jpg".
				parts = ImgName.toLowerCase().split("\\.");
				fileExt = parts[parts.length - 1];
				ByteArrayOutputStream ostream = new ByteArrayOutputStream();

					// jpg gives JPEG at quality 90 and png gives PNG; any other extension gives
					// WEBP above HONEYCOMB_MR2, and below that the stream stays empty.
					if (fileExt.equals("jpg"))
						bm.compress(Bitmap.CompressFormat.JPEG, 90, ostream);
					else if (fileExt.equals("png"))
						bm.compress(Bitmap.CompressFormat.PNG, 0 /* ignored for PNG */, ostream);
					else {
						if (androidapi > Build.VERSION_CODES.HONEYCOMB_MR2) {
						bm.compress(Bitmap.CompressFormat.WEBP, 0, ostream);
						}
					}

				FileOutputStream fos;
				File f;

				// The file is created if missing before the write; an I/O failure is logged and
				// the action ends.
				try {
					f = new File(ImgName);
					f.createNewFile();
					f.mkdir();
					if (f.canWrite()) {
						fos = new FileOutputStream(f);
						fos.write(ostream.toByteArray());
						fos.getFD().sync();
						fos.close();
					}
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Inserts HTML next to the element at document-order index param0 among all elements; param1
	 * values 0 to 3 pick beforebegin, afterbegin, beforeend and afterend.
	 */
	private void InsertHTML(final CActExtension act) {
		int param0 = act.getParamExpression(rh, 0);
		int param1 = act.getParamExpression(rh, 1);
		final String param2 = act.getParamExpString(rh, 2);

		String snippet;
		if (param2.length() > 0 && param0 > -1 && param1 > -1 && param1 < 5 ) {
			// JSONObject.quote escapes the HTML into a JavaScript string literal, so quotes and
			// newlines in it survive.
			snippet = "javascript:document.getElementsByTagName('*')[" + param0 + "].insertAdjacentHTML (['beforebegin','afterbegin','beforeend','afterend'][" + param1 + "]," + JSONObject.quote(param2) + ");";
			myWebView.loadUrl( snippet );
		}

	}

	/**
	 * Any value other than 0 keeps http links a user follows from loading in the view.
	 */
	private void SetNavMode(final CActExtension act) {
		webNavMode = act.getParamExpression(rh, 0);
	}

	private void SetUserAgent(CActExtension act) {
		final String param0 = act.getParamExpString(rh, 0);
		myWebView.getSettings().setUserAgentString( param0 );
	}

	/**
	 * Downloads parameter 0 into folder parameter 1 under name parameter 2; folder "a" and name
	 * "b" give "a/b", length 3, which passes the length check, while both empty give just the
	 * separator and are skipped.
	 */
	private void DownloadURL(final CActExtension act) {
		String param0 = act.getParamExpString(rh, 0);
		String param1 = act.getParamExpString(rh, 1);
		String param2 = act.getParamExpString(rh, 2);
		
		String filePath = param1 + File.separator + param2;
		if (filePath.length() > 2 && param0.length() > 0) {
			new DownloadFile().execute ( param0, filePath );
		}
	}

	private CValue GetErrorVal() {
		expRet.forceInt(webError);
		return expRet;
	}

	/**
	 * Reads window.status through the bridge, only after a finished load; otherwise, or if the
	 * wait runs out, the empty string is returned.
	 */
	private CValue GetStatusStr() {
		webStatStr = "";
		if (webViewPreviousState == PAGE_FINISHED) {
			webWait = true;
			myWebView.loadUrl ("javascript:window.HTMLOUT.GetStatus(window.status);");
			webHolding();
		}
		expRet.forceString(webStatStr);
		return expRet;
	}

	/**
	 * getOriginalUrl is used here and getUrl in GetNavigatetURL; both give "" when there is no URL
	 * or view.
	 */
	private CValue GetCurrentURL() {
		expRet.forceString( "" );
		if (myWebView != null && myWebView.getOriginalUrl() != null)
			expRet.forceString( myWebView.getOriginalUrl() );
		return expRet;
	}

	private CValue GetNavigatetURL() {
		expRet.forceString( "" );
		if (myWebView != null && myWebView.getUrl() != null)
			expRet.forceString( myWebView.getUrl() );
		return expRet;
	}

	private CValue GetLastClicked() {
		expRet.forceString( "" );
		if (webLastClick != null)
			expRet.forceString( webLastClick );
		return expRet;
	}

	private CValue GetHTMLSource() {
		webSource = "";
		if (webViewPreviousState == PAGE_FINISHED) {
			webWait = true;
			myWebView.loadUrl( "javascript:window.HTMLOUT.GetHTMLSource('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>'"
					+ ");" );
			webHolding();
		}
		expRet.forceString(webSource);
		return expRet;
	}

	private CValue GetExecuteSnippet() {
		expRet.forceInt(0);
		return expRet;
	}

	/**
	 * Expression parameters are read in order: function name, then arguments. The page value comes
	 * back as text and is parsed to an int; without a finished page or a reply within the wait,
	 * the result is 0.
	 */
	private CValue GetCallFunctionInt() {
		String param0 = ho.getExpParam().getString();
		String param1 = ho.getExpParam().getString();

		webIntRes = 0;
		String snippet;
		// With name "f" and arguments "2,3" the snippet is
		// "javascript:window.HTMLOUT.ExecuteIntValue(f(2,3));"; with no arguments the name is
		// passed alone, so it can be any expression.
		if (webViewPreviousState == PAGE_FINISHED && param0.length() > 0) {

			if (param1.length() > 0) {
				snippet = "javascript:window.HTMLOUT.ExecuteIntValue(" + param0 + "(" + param1 + "));";
			}
			else {
				snippet = "javascript:window.HTMLOUT.ExecuteIntValue(" + param0 + ");";
			}
			webWait = true;
			myWebView.loadUrl( snippet );
			webHolding();
		}
		expRet.forceInt(webIntRes);
		return expRet;
	}

	private CValue GetCallFunctionFloat() {
		String param0 = ho.getExpParam().getString();
		String param1 = ho.getExpParam().getString();

		webFloatRes = 0;
		String snippet;
		if (webViewPreviousState == PAGE_FINISHED && param0.length() > 0) {

			if (param1.length() > 0) {
				snippet = "javascript:window.HTMLOUT.ExecuteFloatValue(" + param0 + "(" + param1 + "));";
			}
			else {
				snippet = "javascript:window.HTMLOUT.ExecuteFloatValue(" + param0 + ");";
			}

			webWait = true;
			myWebView.loadUrl( snippet );
			webHolding();
		}
		expRet.forceDouble( webFloatRes);
		return expRet;
	}

	private CValue GetCallFunctionStr() {

		webStrRes = "";
		String param0 = ho.getExpParam().getString();
		String param1 = ho.getExpParam().getString();

		String snippet;
		if (webViewPreviousState == PAGE_FINISHED && param0.length() > 0) {
			
			if (param1.length() > 0) {
				snippet = "javascript:window.HTMLOUT.ExecuteStrValue(" + param0 + "(" + param1 + "));";
			}
			else {
				snippet = "javascript:window.HTMLOUT.ExecuteStrValue(" + param0 + ");";
			}
			webWait = true;
			myWebView.loadUrl( snippet );
			webHolding();
		}
		expRet.forceString(webStrRes);
		return expRet;
	}

	private CValue GetWebPageWidth() {
		expRet.forceInt( webWidth );
		return expRet;
	}

	private CValue GetWebPageHeight() {
		expRet.forceInt( webHeight );
		return expRet;
	}

	private CValue GetWebOpticalZoom() {
		float tempfloat = 0;

		if (myWebView != null) {
			tempfloat = myWebView.getScale();
		}

		expRet.forceDouble( tempfloat );
		return expRet;
	}

	/**
	 * Returns the value of the first element whose name attribute is parameter 0, only when no
	 * load is pending and the page has finished; otherwise "".
	 */
	private CValue GetFormItem() {

		webStrRes = "";
		String param0 = ho.getExpParam().getString();

		String snippet;
		if (myWebView != null && webCount == 0 && webViewPreviousState == PAGE_FINISHED && param0.length() > 0) {
			snippet = "javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByName('" + param0 + "')[0].value);";
			webWait = true;
			myWebView.loadUrl( snippet );
			webHolding();
		}
		expRet.forceString(webStrRes);
		return expRet;
	}

	private CValue GetTagId() {

		webStrRes = "";
		String param0 = ho.getExpParam().getString();

		String snippet;
		if (myWebView != null && webCount == 0 && webViewPreviousState == PAGE_FINISHED && param0.length() > 0) {
			snippet = "javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByTagName('" + param0
					+ "')[0].sourceIndex);";
			webWait = true;
			myWebView.loadUrl( snippet );
			webHolding();
		}
		expRet.forceString(webStrRes);
		return expRet;
	}

	/**
	 * Returns the text of the param2-th element (zero-based, negatives raised to 0) among elements
	 * with tag param1 whose id equals param0. For example id "x", tag "p", index 1 gives the
	 * second matching paragraph.
	 */
	private CValue GetTextId() {

		webStrRes = "";
		webWait = true;

		String param0 = ho.getExpParam().getString();
		String param1 = ho.getExpParam().getString();
		int param2 = Math.max(0, (ho.getExpParam().getInt()) );		

		String snippet;
		if (myWebView != null && webCount == 0 && webViewPreviousState == PAGE_FINISHED && (param0.length() > 0) && (param1.length() > 0) ) {
			// The script defines getInfoID in the page and passes its result to GetDOMInfo; if
			// nothing matches, the function returns undefined.
			snippet = "javascript:function getInfoID() {var inputs = document.getElementsByTagName(\"" + param1 + "\");var count = 0;";
			snippet += "for (var i=0; i < inputs.length; i++){if (inputs[i].getAttribute(\"id\") == \"" + param0 + "\"){if(count == " + param2 + ")return inputs[i].textContent;";
			snippet += "count ++;}}} window.HTMLOUT.GetDOMInfo(getInfoID())";
			myWebView.loadUrl( snippet );			
			webHolding();
		}
		expRet.forceString(webStrRes);
		return expRet;
	}

	/**
	 * Same as GetTextId but matches the class attribute exactly, for example "a b" matches only
	 * that whole string, and it doesn't require webCount to be 0.
	 */
	private CValue GetTextClass() {

		webStrRes = "";
		webWait = true;

		String param0 = ho.getExpParam().getString();
		String param1 = ho.getExpParam().getString();
		int param2 = Math.max(0, (ho.getExpParam().getInt()) );

		String snippet;
		if (myWebView != null && webViewPreviousState == PAGE_FINISHED && (param0.length() > 0)
				&& (param1.length() > 0) ) {
			snippet = "javascript:function getInfoClass() {var inputs = document.getElementsByTagName(\"" + param1 + "\");var count = 0;";
			snippet += "for (var i=0; i < inputs.length; i++){if (inputs[i].getAttribute(\"class\") == \"" + param0 + "\"){if(count == " + param2 + ")return inputs[i].textContent;";
			snippet += "count ++;}}} window.HTMLOUT.GetDOMInfo(getInfoClass())";
			myWebView.loadUrl( snippet );
			webHolding();
		}
		expRet.forceString(webStrRes);
		return expRet;
	}

	/**
	 * Returns the user agent WebView currently uses, including any set by SetUserAgent.
	 */
	private CValue GetUserAgent() {
		webStrRes = "";
		if (myWebView != null && myWebView.getSettings().getUserAgentString() != null)
			webStrRes = myWebView.getSettings().getUserAgentString();
		expRet.forceString( webStrRes );
		return expRet;
	}

	// Provide JavaScript Interface to pull info from the page.
	final class MyJavaScriptInterface {

		/**
		 * Bridge methods called by page scripts; each stores its value through the matching setter
		 * and then clears webWait to release webHolding.
		 */
		@JavascriptInterface
		public void GetStatus(String StatStr) {
			StatusResult( StatStr );
			webWait = false;
		}
		
		@JavascriptInterface
		public void GetHTMLSource(final String sourceStr) {
			SourceResult( sourceStr );
			webWait = false;
		}
		
		/**
		 * Stores a snippet result but doesn't clear webWait.
		 */
		@JavascriptInterface
		public void Execute(String strvalue) {	
			SnippetResult( strvalue );
		}
		
		@JavascriptInterface
		public void ExecuteStrValue(String strvalue) {
			StrResult( strvalue );
			webWait = false;
		}
		
		@JavascriptInterface
		public void ExecuteIntValue(String intvalue) {
			IntResult( intvalue );
			webWait = false;
		}
		
		@JavascriptInterface
		public void ExecuteFloatValue (String floatvalue) {
			FloatResult( floatvalue );
			webWait = false;
		}
		
		@JavascriptInterface
		public void GetDOMInfo(String infosvalue) {
			StrResult( infosvalue );
			webWait = false;			
		}
		
		@JavascriptInterface
		public void GetPageWidth(String pw) {
			WidthResult( pw );
			webWait = false;
		}

	}

	/**
	 * Waits for a bridge callback by sleeping 1 ms at a time while webWait is true, for at most
	 * WEBDELAY iterations, for example 300 above JELLY_BEAN. It returns at once if webWait is
	 * already false, so callers set it before loading the snippet.
	 */
	public void webHolding() {
		try {
			Log.d("WebView2", "About to pause ...");
			for (int waited = 0; webWait && waited < WEBDELAY; waited++)
				Thread.currentThread().sleep( 1 );
		}
		catch ( InterruptedException e ) {
			// If the sleep is interrupted, it falls back to one uninterruptible sleep of the full
			// WEBDELAY.
			SystemClock.sleep( WEBDELAY );
			Log.d( "WebView2","using system delay ..." );
		}
	}

	@Override
	public int getNumberOfConditions() {
		return CND_LAST;
	}

	/**
	 * Background download of one URL to a file path; progress and completion come back through
	 * webStatus, webProgress and pushed events.
	 */
	private class DownloadFile extends AsyncTask<String, Integer, String> {
		MediaScannerConnection conn;

		/**
		 * Opens a separate connection only to read Content-Length; any failure gives -1, and a
		 * server that sends no length also gives -1.
		 */
		public int getFileSizeAtURL(URL filepath) {
			int res = -1;
			try {
				HttpURLConnection connection = (HttpURLConnection)filepath.openConnection();
				res = connection.getContentLength();
				connection.disconnect();
			}
			catch (Exception exp){
				Log.d("WebView2", exp.toString());
			}
			return res;
		}

		/**
		 * Takes the URL and the output path, copies the body in 4 KB chunks while reporting
		 * progress, and returns the path only when the bytes received come within 5 of the
		 * reported length. Any exception sets webError to 404 and raises ONERROR.
		 */
		@Override
		protected String doInBackground(String... sUrl) {
			try {

				URL url;
				int file_length;
				int progress;
				
				url = new URL( sUrl[0] );
				// The length comes from its own request before the data stream is opened, so the
				// file is fetched with a second connection.
				file_length = getFileSizeAtURL(url);
				url.openConnection().connect();
				
				InputStream input;
				OutputStream output;
				
				input = new BufferedInputStream(url.openStream());
				output = new FileOutputStream(sUrl[1]);
				
				byte data[] = new byte[4096];
				long total = 0;
				int count;
				
				while ((count = input.read(data)) != -1) {
					total += count;
					// publishing the progress....
					publishProgress( (int) ( total * 100/ file_length) );
					output.write(data, 0, count);

					if (count > 0 && file_length > 0) {
						// Percent is bytes so far over total length, for example 2048 of 8192
						// gives 25, pushed as ONPROGRESS.
						progress = (int) ( ( total * 100.0f/ file_length) );
						webProgress = progress;
						ho.pushEvent(ONPROGRESS, 0);
						webStatus |= WEBPROGRESS;
					}
				}
				
				output.flush();
				output.close();
				input.close();

				// For example 8190 of 8192 bytes counts as complete and sets progress to 100.
				if ((file_length - total) < 5) {
					webProgress = 100;
					ho.pushEvent(ONPROGRESS, 0);
					webStatus |= WEBPROGRESS;
					return sUrl[1];
				}
				else
					return null;

			} catch (Exception e) {
				// Every failure is reported as error 404, whatever its cause.
				e.printStackTrace();
				webError = 404;
				webStatus |= WEBERROR;
				ho.pushEvent(ONERROR, 0);
			}
			return null;
		}
		
		/**
		 * Runs after doInBackground with its result; a completed download is handed to the media
		 * scanner, and only when scanning ends does it raise WEBLOADED, clear webError and push
		 * ONLOADCOMPLETE.
		 */
		@Override
		protected  void onPostExecute(String path) {
			if (path != null) {		
				MediaScannerConnection.scanFile
				(ho.getControlsContext().getApplicationContext(),
						new String[] { path }, null, new MediaScannerConnection.OnScanCompletedListener() {

					@Override
					public void onScanCompleted(String path, Uri uri) {
						Log.i("TAG", "Finished scanning " + path);
						webStatus |= WEBLOADED;
						webError = 0;
						ho.pushEvent( ONLOADCOMPLETE, 0);							
					}
				} );
			}
		}

	}
}
