/*
 * Tests the web view fragment: its loading, page, error and retry states, its per-page timeout,
 * its behaviour without network or URL, and how mailto and tel links are handed to other apps.
 * openPage calls the private showWebView of tab 0's current fragment by reflection. The tests then
 * fire the WebViewClient callbacks by hand, since no page events arrive by themselves under
 * Robolectric. state encodes the visibility of web view, progress bar, message and retry button as
 * four digits, followed by the message when it is shown.
 */
package it.zenbevel.immergas;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.lang.reflect.Method;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;

import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.base.BaseChildFragment;

public class WebViewTest extends AppTestBase
{
	/**
	 * The loaded address is expected to be this one plus a rand query the fragment appends.
	 */
	private static final String URL = "http://127.0.0.1:8089/page";

	/** Opens the page from the home tab's screen, as its showWebView does. */
	private static WebView openPage(MainActivity activity, String url) throws Exception
	{
		// getDeclaredMethod on BaseChildFragment finds the private method even though the current
		// fragment is a subclass; setAccessible is needed before invoking it.
		Method show = BaseChildFragment.class.getDeclaredMethod("showWebView", String.class);
		show.setAccessible(true);
		show.invoke(activity.getTabContainerFragment(0).getCurrentFragment(), url);
		idle();
		return activity.findViewById(R.id.fragmentWebView_webView);
	}

	/** Which of web view, progress bar, message and retry button are visible, and the message. */
	private static String state(MainActivity activity)
	{
		StringBuilder shown = new StringBuilder();
		for (int id : new int[] {R.id.fragmentWebView_webView, R.id.fragmentWebView_progressBar, R.id.fragmentWebView_txtMessage, R.id.fragmentWebView_btnRetry})
			shown.append(activity.findViewById(id).getVisibility() == View.VISIBLE ? "1" : "0");
		TextView message = activity.findViewById(R.id.fragmentWebView_txtMessage);
		// E.g. "0011 " plus the error text means message and retry shown with web view and
		// progress hidden, while "1000" means only the page is visible.
		return shown + (message.getVisibility() == View.VISIBLE ? " " + message.getText() : "");
	}

	private static ShadowConnectivityManager network()
	{
		return shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	@Test
	public void showsLoadingThenThePageAndAnErrorWithRetry() throws Exception
	{
		MainActivity activity = launchMain();
		WebView web = openPage(activity, URL);
		String loaded = shadowOf(web).getLastLoadedUrl();
		// The fragment appends rand with one to three digits; \Q and \E quote the dots and colon
		// of the address so they match literally.
		assertTrue(loaded, loaded.matches("\\Q" + URL + "\\E\\?rand=\\d{1,3}"));
		assertEquals("0110 " + string(R.string.loading_webView), state(activity));

		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, loaded, null);
		// A start followed by a finish with no error leaves only the web view visible.
		client.onPageFinished(web, loaded);
		assertEquals("1000", state(activity));

		client.onPageStarted(web, loaded, null);
		// An error between start and finish turns the finish into the error state with retry.
		client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no host", loaded);
		client.onPageFinished(web, loaded);
		assertEquals("0011 " + string(R.string.loading_webViewError), state(activity));

		activity.findViewById(R.id.fragmentWebView_btnRetry).performClick();
		// Retry reloads the same address, rand value included, instead of drawing a new one.
		assertEquals("the retry reuses the address", loaded, shadowOf(web).getLastLoadedUrl());
		assertEquals("0110 " + string(R.string.loading_webView), state(activity));
		client.onPageStarted(web, loaded, null);
		client.onPageFinished(web, loaded);
		assertEquals("1000", state(activity));
	}

	@Test
	public void aPageOpenedAfterAnotherHasItsOwnTwentySeconds() throws Exception
	{
		MainActivity activity = launchMain();
		WebView web = openPage(activity, URL);
		WebViewClient client = shadowOf(web).getWebViewClient();
		client.onPageStarted(web, URL, null);
		client.onPageFinished(web, URL);
		Thread.sleep(3000);

		// The first page's watchdog ends while this one loads: it leaves this one alone.
		client.onPageStarted(web, URL + "/next", null);
		// The loop idles every 50 ms for 18.5 s of real time: the first page's 20 s, counted from
		// its start, end about 17 s in, while the second page's end only after 20 s, so a finish
		// at 18.5 s must still give "1000".
		for (long end = System.currentTimeMillis() + 18500; System.currentTimeMillis() < end; Thread.sleep(50))
			idle();
		client.onPageFinished(web, URL + "/next");
		assertEquals("1000", state(activity));
	}

	@Test
	public void withoutNetworkOrUrlShowsTheErrorAndRetryLoadsOnceBack() throws Exception
	{
		MainActivity activity = launchMain();
		// A null URL goes straight to the error state without loading anything.
		openPage(activity, null);
		assertEquals("0011 " + string(R.string.loading_webViewError), state(activity));
		// Back pops the failed page before the next one is opened.
		activity.onBackPressed();
		idle();

		NetworkInfo connected = ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// setActiveNetworkInfo(null) reports no network; the connected info is kept to restore it
		// afterwards.
		network().setActiveNetworkInfo(null);
		WebView web = openPage(activity, URL);
		// Without network nothing is loaded at all, yet the error and retry are shown.
		assertNull(shadowOf(web).getLastLoadedUrl());
		assertEquals("0011 " + string(R.string.loading_webViewError), state(activity));

		network().setActiveNetworkInfo(connected);
		activity.findViewById(R.id.fragmentWebView_btnRetry).performClick();
		// Once the network is back, retry loads the address with a rand query, although the first
		// attempt never loaded it.
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(URL + "?rand="));
	}

	@Test
	public void mailAndPhoneLinksOpenTheirAppsOtherLinksLoadInline() throws Exception
	{
		MainActivity activity = launchMain();
		WebView web = openPage(activity, URL);
		WebViewClient client = shadowOf(web).getWebViewClient();

		// A link handed to another app returns true; a mailto link opens a chooser around an
		// ACTION_SEND intent that carries the address as EXTRA_EMAIL.
		assertTrue(client.shouldOverrideUrlLoading(web, "mailto:assistenza@example.com"));
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertArrayEquals(new String[] {"assistenza@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));

		// A tel link starts ACTION_DIAL with the same URI.
		assertTrue(client.shouldOverrideUrlLoading(web, "tel:0301234567"));
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0301234567", dial.getDataString());

		// An http link returns false, so the web view loads it itself and no activity is started.
		assertFalse(client.shouldOverrideUrlLoading(web, "http://127.0.0.1:8089/other"));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}
