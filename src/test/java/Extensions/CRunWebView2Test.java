/*
 * Drives a WebView2 object end to end the way the frame does. launch() builds a resumed Main, and
 * create() makes the object from packed creation data, so the object places its WebView in the
 * frame. Actions go in through action() with parameters that are already evaluated. Expressions go
 * through the run loop's expression(), which queues their parameters on the object's handle.
 * Conditions the object pushes reach the events list only when the main looper is idled and the 16
 * ms loop ticks. Questions the object puts to the page are answered by page() from a second thread
 * while the asking expression waits, and browser callbacks are called directly on the clients the
 * object installed.
 */
package Extensions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Expressions.CValue;
import Runtime.MMFRuntime;
import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import com.lordavel.turfmachine.Main;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.LockSupport;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboWebSettings;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/** Each job of the WebView2 object, run through Main and the runtime stand-in as the app joins them. */
@RunWith(RobolectricTestRunner.class)
public class CRunWebView2Test {

	/**
	 * The permission names a location request is expected to carry: ACCESS_FINE_LOCATION in both
	 * entries. answerPermission checks the request against this array and echoes it back, so it
	 * answers two results.
	 */
	private static final String[] FINE = { Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION };

	/**
	 * Kept so that pauseResumeAndDestroyFollowTheActivity can drive the activity's lifecycle after
	 * setup.
	 */
	private ActivityController<Main> app;
	private Main main;
	/**
	 * Replaced, together with view, whenever create() runs again.
	 */
	private CRunWebView2 web;
	private WebView view;
	/**
	 * Condition codes in the order the loop reported them as true; entries are added only while a
	 * tick runs.
	 */
	private final List<Integer> events = new ArrayList<Integer>();

	@Before
	public void launch() throws Exception {
		// setup() takes the activity through creation to resumed, so onCreate has already built
		// the frame and started the loop before the object exists.
		app = Robolectric.buildActivity(Main.class).setup();
		main = app.get();
		// Installed before the object is made; it keeps only the condition code and drops the
		// object that raised it.
		main.rh.eventHandler = (object, code) -> events.add(code);
		create();
	}

	private void create() throws Exception {
		// Creation data is 8 little-endian bytes: width 200 as a short, height 100 as a short,
		// then a four-byte zero. objectShowsItsWebViewInTheFrameOnTheFirstLoop expects 200 x 100
		// to become the layout size.
		byte[] data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 200)
				.putShort((short) 100).putInt(0).array();
		// createObject loads Extensions.CRunWebView2 by name, gives it a handle at (10, 20), and
		// calls createRunView with the data. The geolocation test calls create() again to get an
		// object made after a permission was granted.
		web = (CRunWebView2) main.rh.createObject("WebView2", 10, 20, data);
		view = (WebView) web.view;
	}

	private void act(int num, Object... parameters) {
		// CActExtension only casts parameters by index. Give ints or doubles where the action
		// reads a number and Strings where it reads text, or the cast fails.
		web.action(num, new CActExtension(parameters));
	}

	private CValue exp(int num, Object... parameters) {
		// Each parameter is queued as a CValue: an Integer as an int, any other Number as a
		// double, and a String as a string. The object then polls them in the order given while
		// computing expression num.
		return main.rh.expression(web, num, parameters);
	}

	private void tick() {
		// Advancing the clock by one 16 ms period runs the reposting tick exactly once. That tick
		// delivers queued conditions and, until it returns 2, the object's handleRunObject.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
	}

	private String loaded() {
		// The object runs page script by loading javascript: URLs, so many assertions read the
		// script it sent from here.
		return shadowOf(view).getLastLoadedUrl();
	}

	/**
	 * The client the object set on its view; tests call its callbacks as the browser would.
	 */
	private WebViewClient client() {
		return shadowOf(view).getWebViewClient();
	}

	private WebChromeClient chrome() {
		return shadowOf(view).getWebChromeClient();
	}

	private FrameLayout.LayoutParams place() {
		return (FrameLayout.LayoutParams) view.getLayoutParams();
	}

	/** Plays the page script: once the web view is given a new script, answers through the HTMLOUT bridge. */
	private <T> T page(Consumer<CRunWebView2.MyJavaScriptInterface> answer, Supplier<T> ask) throws Exception {
		// The script thread takes the object's question to be sent once the last loaded URL
		// differs from this snapshot.
		String before = loaded();
		Thread script = new Thread(() -> {
			// Polls every 5 ms, up to 400 times (about 2 s). After that it answers even if no
			// question was seen.
			for (int i = 0; i < 400 && Objects.equals(before, loaded()); i++)
				LockSupport.parkNanos(5_000_000);
			// The answer comes from this background thread, as calls from page script into a
			// JavaScript interface do in an Android WebView, not from the main thread.
			answer.accept(web.mJavaScriptInterface);
		});
		script.start();
		// Runs on the test thread. The expression is expected to wait here until the bridge has
		// been given the answer.
		T result = ask.get();
		// Joining ensures the answer has been delivered before the caller's next step.
		script.join();
		return result;
	}

	private void finished() throws Exception {
		// onPageFinished is expected to ask the page for its width. The answer "640" is what
		// readsThePage later reads from GETWEBPAGEWIDTH. Snippets and script functions work only
		// after this.
		page(bridge -> bridge.GetPageWidth("640"), () -> {
			client().onPageFinished(view, "https://example.org/page");
			return null;
		});
	}

	private void await(Supplier<Boolean> done) {
		// Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper each time so that
		// work posted from the download and loop ticks can run.
		for (int i = 0; i < 500 && !done.get(); i++) {
			LockSupport.parkNanos(10_000_000);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Fails the test if the condition never came true within the polling limit.
		assertTrue(done.get());
	}

	@Test
	public void mainShowsTheFrameAndRunsItsLoop() {
		// onCreate stores the activity in MMFRuntime.inst and makes controlView the only child of
		// the content view.
		assertSame(main, MMFRuntime.inst);
		assertSame(main.controlView, ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0));
		int count = main.rh.rh4EventCount;
		// One 16 ms idle should run exactly one tick, and each tick adds one to rh4EventCount.
		tick();
		assertEquals(count + 1, main.rh.rh4EventCount);
	}

	@Test
	public void objectShowsItsWebViewInTheFrameOnTheFirstLoop() {
		// The object puts its view in the frame during creation, at the size from the data and the
		// handle's position (10, 20).
		assertSame(main.controlView, view.getParent());
		assertEquals(Arrays.asList(200, 100, 10, 20), Arrays.asList(place().width, place().height, place().leftMargin, place().topMargin));
		// The view stays hidden until the loop first runs the object.
		assertEquals(View.INVISIBLE, view.getVisibility());
		assertTrue(view.getSettings().getJavaScriptEnabled());
		assertTrue(((RoboWebSettings) view.getSettings()).getGeolocationEnabled());
		tick();
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void loadUrlWithHeadersAndReadItBack() {
		act(CRunWebView2.LOADURL, "https://example.org/start");
		assertEquals("https://example.org/start", loaded());
		// Each loaded URL is expected to carry a no-cache Cache-Control header.
		assertEquals("no-cache", shadowOf(view).getLastAdditionalHttpHeaders().get("Cache-Control"));
		assertEquals("https://example.org/start", exp(CRunWebView2.GETCURRENTURL).getString());
		// Both the current URL and the navigated URL read back what was given.
		assertEquals("https://example.org/start", exp(CRunWebView2.GETNAVIGATETURL).getString());
		act(CRunWebView2.SETUSERAGENT, "Turf/2.0");
		assertEquals("Turf/2.0", exp(CRunWebView2.GETUSERAGENT).getString());
	}

	@Test
	public void backForwardStopRefresh() {
		// The shadow's history holds two pages with "two" current, so back moves to "one" and
		// forward returns to "two".
		shadowOf(view).pushEntryToHistory("https://example.org/one");
		shadowOf(view).pushEntryToHistory("https://example.org/two");
		act(CRunWebView2.GOBACKWEB);
		assertEquals("https://example.org/one", exp(CRunWebView2.GETCURRENTURL).getString());
		act(CRunWebView2.GOFORWARDWEB);
		assertEquals("https://example.org/two", exp(CRunWebView2.GETCURRENTURL).getString());
		act(CRunWebView2.STOPWEB);
		// STOPWEB leaves nothing the shadow records. The refresh is expected as a script that
		// replaces the location, not as a reload.
		act(CRunWebView2.REFRESHWEB);
		assertEquals("javascript:window.location.replace( location.href );", loaded());
	}

	@Test
	public void showsGivenHtml() {
		act(CRunWebView2.BLOCKHTML, "<p>block</p>");
		assertEquals("<p>block</p>", shadowOf(view).getLastLoadData().data);
		// Parameters are the HTML, the mime type and the base URL, passed on to
		// loadDataWithBaseURL.
		act(CRunWebView2.LOADDOCDOCUMENT, "<p>doc</p>", "text/html", "https://example.org/base/");
		assertEquals("https://example.org/base/", shadowOf(view).getLastLoadDataWithBaseURL().baseUrl);
		assertEquals("text/html", shadowOf(view).getLastLoadDataWithBaseURL().mimeType);
		assertEquals("<p>doc</p>", shadowOf(view).getLastLoadDataWithBaseURL().data);
		// Element 0 of getElementsByTagName('*') is the target. Index 2 picks 'beforeend' from the
		// four positions. The HTML becomes a JavaScript string with its quotes escaped and "</"
		// written as "<\/".
		act(CRunWebView2.INSERTHTML, 0, 2, "<b class=\"x\">in</b>");
		assertEquals("javascript:document.getElementsByTagName('*')[0].insertAdjacentHTML (['beforebegin','afterbegin','beforeend','afterend'][2],\"<b class=\\\"x\\\">in<\\/b>\");", loaded());
	}

	@Test
	public void snippetAndScriptFunctionsOnceThePageHasFinished() throws Exception {
		// Before the page has finished, the snippet is not run: nothing new is loaded and the last
		// URL stays about:blank.
		act(CRunWebView2.EXECUTESNIPPET, "go", "1");
		assertEquals("about:blank", loaded());
		finished();
		act(CRunWebView2.EXECUTESNIPPET, "go", "1");
		// The name and parameter string are joined as a call: go with "1" gives go(1).
		assertEquals("javascript:go(1)", loaded());
		// Function-call expressions wrap the call in the matching HTMLOUT method so the page sends
		// the result back. Here sum with "40,2" sends sum(40,2), and the answer "42" is returned
		// as the int 42.
		assertEquals(42, (int) page(bridge -> bridge.ExecuteIntValue("42"), () -> exp(CRunWebView2.GETCALLFUNCTIONINT, "sum", "40,2").getInt()));
		assertEquals("javascript:window.HTMLOUT.ExecuteIntValue(sum(40,2));", loaded());
		assertEquals(1.5, page(bridge -> bridge.ExecuteFloatValue("1.5"), () -> exp(CRunWebView2.GETCALLFUNCTIONFLOAT, "half", "3").getDouble()), 0);
		assertEquals("javascript:window.HTMLOUT.ExecuteFloatValue(half(3));", loaded());
		// With an empty parameter string the name is sent bare, as name rather than name().
		assertEquals("turf", page(bridge -> bridge.ExecuteStrValue("turf"), () -> exp(CRunWebView2.GETCALLFUNCTIONSTR, "name", "").getString()));
		assertEquals("javascript:window.HTMLOUT.ExecuteStrValue(name);", loaded());
	}

	@Test
	public void readsThePage() throws Exception {
		// Timed from here: finished() plus the five page questions below must all return within
		// one second in total.
		long start = System.nanoTime();
		finished();
		assertEquals(640, exp(CRunWebView2.GETWEBPAGEWIDTH).getInt());
		// Height and zoom are not asked of the page; they are expected to match the WebView's own
		// content height and scale.
		assertEquals(view.getContentHeight(), exp(CRunWebView2.GETWEBPAGEHEIGHT).getInt());
		assertEquals(view.getScale(), exp(CRunWebView2.GETWEBOPTICALZOOM).getDouble(), 0);
		assertEquals("<html>x</html>", page(bridge -> bridge.GetHTMLSource("<html>x</html>"), () -> exp(CRunWebView2.GETHTMLSOURCE).getString()));
		// Reads the value of the first element whose name is "user".
		assertEquals("ann", page(bridge -> bridge.GetDOMInfo("ann"), () -> exp(CRunWebView2.GETFORMITEM, "user").getString()));
		assertEquals("javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByName('user')[0].value);", loaded());
		// Parameters are the id, the tag and an index. The script is expected to compare each
		// element's id attribute and to answer when its count equals the index, 0 here and 1 for
		// the class lookup below.
		assertEquals("by id", page(bridge -> bridge.GetDOMInfo("by id"), () -> exp(CRunWebView2.GETTEXTID, "main", "div", 0).getString()));
		assertTrue(loaded().contains("getAttribute(\"id\") == \"main\"){if(count == 0)"));
		assertEquals("by class", page(bridge -> bridge.GetDOMInfo("by class"), () -> exp(CRunWebView2.GETTEXTCLS, "note", "p", 1).getString()));
		assertTrue(loaded().contains("getAttribute(\"class\") == \"note\"){if(count == 1)"));
		assertTrue("each wait ends once the page answers", System.nanoTime() - start < 1_000_000_000L);
		// Progress comes from the chrome client's callback and is read back as a double.
		chrome().onProgressChanged(view, 60);
		assertEquals(60, exp(CRunWebView2.GETWEBPROG).getDouble(), 0);
		// The error code from onReceivedError is kept, with -2 read back as is.
		client().onReceivedError(view, -2, "host lookup", "https://example.org/gone");
		assertEquals(-2, exp(CRunWebView2.GETERRORVAL).getInt());
	}

	@Test
	public void tagIdAsksThePageAndReturnsItsAnswer() throws Exception {
		finished();
		assertEquals("3", page(bridge -> bridge.GetDOMInfo("3"), () -> exp(CRunWebView2.GETTAGID, "h1").getString()));
		// The tag expression answers with the sourceIndex of the first element with that tag.
		assertEquals("javascript:window.HTMLOUT.GetDOMInfo(document.getElementsByTagName('h1')[0].sourceIndex);", loaded());
	}

	@Test
	public void statusStringAsksThePageAndReturnsItsAnswer() throws Exception {
		finished();
		assertEquals("Ready", page(bridge -> bridge.GetStatus("Ready"), () -> exp(CRunWebView2.GETSTATUSSTR).getString()));
		// The status expression answers with window.status.
		assertEquals("javascript:window.HTMLOUT.GetStatus(window.status);", loaded());
	}

	@Test
	public void placeHideAndShowTheView() {
		// Position and size actions change the view's layout params at once, with no tick needed.
		act(CRunWebView2.SETWEBXPOSITION, 30);
		act(CRunWebView2.SETWEBYPOSITION, 40);
		act(CRunWebView2.SETWEBWSIZE, 150);
		act(CRunWebView2.SETWEBHSIZE, 90);
		assertEquals(Arrays.asList(150, 90, 30, 40), Arrays.asList(place().width, place().height, place().leftMargin, place().topMargin));
		// The first tick shows the view. Hiding after it, then ticking again, checks that the loop
		// does not show it once more.
		tick();
		act(CRunWebView2.HIDEWEBWINDOW);
		tick();
		assertEquals(View.INVISIBLE, view.getVisibility());
		// Showing takes effect immediately, without a tick.
		act(CRunWebView2.SHOWWEBWINDOW);
		assertEquals(View.VISIBLE, view.getVisibility());
	}

	@Test
	public void pageSettingsAndZoom() {
		act(CRunWebView2.RESIZETOFIT, 1);
		assertTrue(view.getSettings().getUseWideViewPort());
		act(CRunWebView2.RESIZETOFIT, 0);
		assertFalse(view.getSettings().getUseWideViewPort());
		act(CRunWebView2.INLINEHTML5, 1);
		assertTrue(view.getSettings().getDatabaseEnabled());
		// A zoom of 2.5 causes one reload. The values 4.5 and -1 are expected to be ignored, so
		// the count stays one above where it started.
		int reloads = shadowOf(view).getReloadInvocations();
		act(CRunWebView2.SETZOOMWEB, 2.5);
		assertEquals(reloads + 1, shadowOf(view).getReloadInvocations());
		act(CRunWebView2.SETZOOMWEB, 4.5);
		act(CRunWebView2.SETZOOMWEB, -1);
		assertEquals(reloads + 1, shadowOf(view).getReloadInvocations());
	}

	@Test
	public void scrolls() {
		// SCROLLWEBXY scrolls to absolute coordinates, and SCROLLWEBTOP goes back to (0, 0).
		act(CRunWebView2.SCROLLWEBXY, 30, 40);
		assertEquals(Arrays.asList(30, 40), Arrays.asList(view.getScrollX(), view.getScrollY()));
		act(CRunWebView2.SCROLLWEBTOP);
		assertEquals(Arrays.asList(0, 0), Arrays.asList(view.getScrollX(), view.getScrollY()));
		act(CRunWebView2.SCROLLWEBXY, 30, 40);
		// The end position is x 0 and y equal to content height times scale, truncated to an int.
		act(CRunWebView2.SCROLLWEBEND);
		assertEquals(Arrays.asList(0, (int) (view.getContentHeight() * view.getScale())), Arrays.asList(view.getScrollX(), view.getScrollY()));
	}

	@Test
	public void grabImage() throws Exception {
		// Gives the view a nonzero minimum size before the grab. The test checks only that a
		// nonempty file was written at the given path.
		view.setMinimumWidth(20);
		view.setMinimumHeight(10);
		File png = new File(main.getCacheDir(), "grab.png");
		act(CRunWebView2.GRABWEBIMAGE, png.getPath());
		assertTrue(png.length() > 0);
	}

	@Test
	public void downloadsWithProgressAndFailsWith404() throws Exception {
		// Port 0 lets the system pick a free port. /file.txt returns 200 with "turf data", and
		// every other path returns 404 with no body (length -1).
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = "turf data".getBytes();
			boolean found = exchange.getRequestURI().getPath().equals("/file.txt");
			exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
			if (found)
				exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		String base = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			File saved = new File(main.getCacheDir(), "saved.txt");
			// An empty URL comes first. The download that follows is still expected to succeed.
			act(CRunWebView2.DOWNURLFILE, "", main.getCacheDir().getPath(), "none.txt");
			act(CRunWebView2.DOWNURLFILE, base + "/file.txt", main.getCacheDir().getPath(), "saved.txt");
			// The saved path reaching the media scanner marks the download as finished; it happens
			// off the test thread, hence await.
			await(() -> ShadowMediaScannerConnection.getSavedPaths().contains(saved.getPath()));
			assertEquals("turf data", new String(Files.readAllBytes(saved.toPath())));
			// A finished download leaves progress at 100 and the error value at 0.
			assertEquals(100, exp(CRunWebView2.GETWEBPROG).getDouble(), 0);
			assertEquals(0, exp(CRunWebView2.GETERRORVAL).getInt());
			// The progress condition is only queued and is delivered on the next tick.
			tick();
			assertTrue(events.contains(CRunWebView2.ONPROGRESS));
			act(CRunWebView2.DOWNURLFILE, base + "/missing.txt", main.getCacheDir().getPath(), "missing.txt");
			// The HTTP status 404 becomes the error value.
			await(() -> exp(CRunWebView2.GETERRORVAL).getInt() == 404);
			tick();
			assertTrue(events.contains(CRunWebView2.ONERROR));
		} finally {
			// Stopped in finally so the server closes even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void pageEventsReachTheFrameOnTheNextLoop() {
		client().onPageStarted(view, "https://example.org/", null);
		client().onReceivedError(view, -2, "host lookup", "https://example.org/");
		chrome().onProgressChanged(view, 30);
		// The callbacks only queue conditions; nothing reaches events until a tick.
		assertTrue(events.isEmpty());
		tick();
		// Delivered in the order pushed, since the handle's queue is first in, first out.
		assertEquals(Arrays.asList(CRunWebView2.STARTEDLOADING, CRunWebView2.ONERROR, CRunWebView2.ONPROGRESS), events);
	}

	@Test
	public void linksNavigateOrAreHeldOrOpenDialerAndMail() {
		// In the default mode the link is not overridden, so the WebView navigates itself. That
		// raises ONWEBCLICK then ONNAVIGATE, and the clicked URL is kept.
		assertFalse(client().shouldOverrideUrlLoading(view, "https://example.org/next"));
		tick();
		assertEquals(Arrays.asList(CRunWebView2.ONWEBCLICK, CRunWebView2.ONNAVIGATE), events);
		assertEquals("https://example.org/next", exp(CRunWebView2.GETLASTCLICKED).getString());
		// Mode 1 holds links: the override returns true and only ONWEBCLICK is raised.
		act(CRunWebView2.SETNAVMODE, 1);
		events.clear();
		assertTrue(client().shouldOverrideUrlLoading(view, "https://example.org/held"));
		tick();
		assertEquals(Arrays.asList(CRunWebView2.ONWEBCLICK), events);
		// A tel: link is overridden and opens the dialer with the number as the intent's data.
		assertTrue(client().shouldOverrideUrlLoading(view, "tel:0123"));
		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0123", dial.getDataString());
		// A mailto: link opens a chooser wrapping a mail intent, with the address in EXTRA_EMAIL.
		client().shouldOverrideUrlLoading(view, "mailto:turf@example.org");
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "turf@example.org" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
	}

	@Test
	public void alertAndConfirmAreAnsweredByTheirButtons() {
		// The receiver does nothing; getResult records whether the dialog confirmed or cancelled.
		JsResult alert = new JsResult(result -> { });
		// Returning true means the object shows its own dialog with the page's message.
		assertTrue(chrome().onJsAlert(view, "https://example.org/", "Hello", alert));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Hello", shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		tick();
		assertTrue(alert.getResult());
		JsResult confirm = new JsResult(result -> { });
		chrome().onJsConfirm(view, "https://example.org/a", "Sure?", confirm);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("https://example.org", shadowOf(dialog).getTitle());
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		tick();
		assertFalse(confirm.getResult());
	}

	@Test
	public void fileChooserHandsThePickedFileOrNoneToThePage() throws Exception {
		List<Uri[]> picked = new ArrayList<Uri[]>();
		// Run once with OK and once with CANCELED, each with a result intent that holds a picture
		// URI.
		for (int resultCode : new int[] { Activity.RESULT_OK, Activity.RESULT_CANCELED }) {
			// The page's callback just collects what it is handed.
			assertTrue(chrome().onShowFileChooser(view, picked::add, null));
			ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
			assertEquals(CRunWebView2.FILECHOOSER_RESULTCODE_NEW, chooser.requestCode);
			shadowOf(main).receiveResult(chooser.intent, resultCode, new Intent().setData(Uri.parse("content://pictures/1")));
		}
		assertArrayEquals(new Uri[] { Uri.parse("content://pictures/1") }, picked.get(0));
		// A cancelled pick hands the page an empty array, even though the result intent carried
		// data.
		assertEquals(0, picked.get(1).length);
		List<String[]> old = new ArrayList<String[]>();
		// The older chooser callback is called by reflection, by name and parameter types, on the
		// client's own class.
		chrome().getClass().getMethod("showFileChooser", ValueCallback.class, String.class, boolean.class)
				.invoke(chrome(), (ValueCallback<String[]>) old::add, "image/*", false);
		ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(CRunWebView2.FILECHOOSER_RESULTCODE_OLD, chooser.requestCode);
		shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent());
		// An OK result with no data hands the page an empty array.
		assertEquals(0, old.get(0).length);
	}

	/** Plays the system's permission dialog: the user answers each permission asked with result. */
	private void answerPermission(int result) {
		// The permission request is recorded as an activity started for result.
		ShadowActivity.IntentForResult ask = shadowOf(main).getNextStartedActivityForResult();
		assertArrayEquals(FINE, ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
		// Feeds back the same names, with the given result for both entries.
		shadowOf(main).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, FINE)
				.putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] { result, result }));
	}

	@Test
	public void locationRequestIsAnsweredOnceThePermissionIs() throws Exception {
		List<Boolean> answers = new ArrayList<Boolean>();
		GeolocationPermissions.Callback page = (origin, allow, retain) -> answers.add(allow);
		// With no permission yet, the page gets no answer until the request returns.
		chrome().onGeolocationPermissionsShowPrompt("https://example.org", page);
		assertTrue(answers.isEmpty());
		answerPermission(PackageManager.PERMISSION_GRANTED);
		// A second prompt asks again; denying it answers false.
		chrome().onGeolocationPermissionsShowPrompt("https://example.org", page);
		answerPermission(PackageManager.PERMISSION_DENIED);
		assertEquals(Arrays.asList(true, false), answers);
		// After that denial no new request is started, and this prompt gets no answer at all.
		chrome().onGeolocationPermissionsShowPrompt("https://example.org", page);
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		shadowOf(main.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// A new object is made after the permission is granted, and its client's prompt is
		// answered true at once.
		create();
		chrome().onGeolocationPermissionsShowPrompt("https://example.org", page);
		assertEquals(Arrays.asList(true, false, true), answers);
	}

	@Test
	public void pauseResumeAndDestroyFollowTheActivity() {
		// Lifecycle calls reach the object through the activity, which is expected to pass pause
		// and resume on to the WebView.
		app.pause();
		assertTrue(shadowOf(view).wasOnPauseCalled());
		app.resume();
		assertTrue(shadowOf(view).wasOnResumeCalled());
		// Destroying the activity is expected to destroy the WebView and remove it from the frame.
		app.pause().stop().destroy();
		assertTrue(shadowOf(view).wasDestroyCalled());
		assertNull(view.getParent());
	}
}
