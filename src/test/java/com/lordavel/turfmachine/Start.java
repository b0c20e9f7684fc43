/*
 * Prints, without asserting, what a WebView2 object reports after its first inputs, so the wiring
 * between Main, the run loop and the object can be watched by eye. The only browser callback it
 * fakes is onPageStarted. That callback's condition reaches the conditions list only once the main
 * looper is idled past a loop tick.
 */
package com.lordavel.turfmachine;

import static org.robolectric.Shadows.shadowOf;

import Actions.CActExtension;
import Extensions.CRunViewExtension;
import Extensions.CRunWebView2;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (mvn test -Dtest=Start): launches Main under Robolectric, then does what a game's frame data would:
 * creates a WebView2 object on the frame, gives it a URL and a block of HTML, and reads Current URL. It plays the
 * browser's part only in telling the object that the page started loading.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		List<Integer> conditions = new ArrayList<Integer>();
		main.rh.eventHandler = (object, code) -> conditions.add(code);

		// Creation data: width 320 and height 240 as little-endian shorts, followed by a four-byte
		// zero.
		byte[] data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putShort((short) 320)
				.putShort((short) 240).putInt(0).array();
		CRunViewExtension web = main.rh.createObject("WebView2", 16, 32, data);
		WebView view = (WebView) web.view;
		web.action(CRunWebView2.LOADURL, new CActExtension("https://example.org/"));
		System.out.println("URL given: " + shadowOf(view).getLastLoadedUrl());
		// Queues the Started loading condition; the condition stays queued until the loop ticks.
		view.getWebViewClient().onPageStarted(view, "https://example.org/", null);
		System.out.println("Current URL: " + main.rh.expression(web, CRunWebView2.GETCURRENTURL).getString());
		web.action(CRunWebView2.BLOCKHTML, new CActExtension("<h1>Hello from the frame</h1>"));
		// 20 ms covers one 16 ms tick, which shows the view and delivers the queued condition.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));

		System.out.println("HTML given: " + shadowOf(view).getLastLoadData().data);
		FrameLayout.LayoutParams place = (FrameLayout.LayoutParams) view.getLayoutParams();
		System.out.println("View: " + place.width + " x " + place.height + " at " + place.leftMargin + ","
				+ place.topMargin + (view.getVisibility() == View.VISIBLE ? ", shown" : ", hidden"));
		// The printed list holds only the conditions the object confirmed on that tick.
		System.out.println("Conditions that came true: " + conditions + " (" + CRunWebView2.STARTEDLOADING
				+ " is Started loading)");
	}
}
