/*
 * Checks back navigation across the main activity's tab screens. A web page pushed onto a tab's
 * container shows the app-bar back button, and either that button or device back pops it. openPage
 * and assertAtFirstScreen bracket each step, so every test moves between a tab's first screen and
 * one page above it, including across tab switches and a recreation.
 */
package it.zenbevel.immergas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TabHost;

import org.junit.Test;

import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.fragments.WebViewFragment;

public class BackNavigationTest extends AppTestBase
{
	/**
	 * Pushes a page served by the local backend onto the given tab's container fragment. Once the
	 * looper drains, the web view and a visible app-bar back button show that the push took
	 * effect.
	 */
	private static void openPage(MainActivity activity, int tab)
	{
		activity.getTabContainerFragment(tab).showFragment(WebViewFragment.newInstance("http://127.0.0.1:8089/page"), "webViewFragment");
		idle();
		assertNotNull("the page is shown", activity.findViewById(R.id.fragmentWebView_webView));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.appBarMain_btnLeft).getVisibility());
	}

	/**
	 * firstScreenView is a view that only the tab's root screen holds, such as R.id.tvtoolbox on
	 * tab 0 or R.id.etmatricola on tab 3. The back button there is INVISIBLE, not GONE.
	 */
	private static void assertAtFirstScreen(MainActivity activity, int firstScreenView)
	{
		assertNull(activity.findViewById(R.id.fragmentWebView_webView));
		assertNotNull(activity.findViewById(firstScreenView));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.appBarMain_btnLeft).getVisibility());
	}

	@Test
	public void appBarAndDeviceBackPopTheTabScreenThenDeviceBackClosesTheApp()
	{
		MainActivity activity = launchMain();
		assertAtFirstScreen(activity, R.id.tvtoolbox);

		openPage(activity, 0);
		activity.findViewById(R.id.appBarMain_btnLeft).performClick();
		idle();
		assertAtFirstScreen(activity, R.id.tvtoolbox);
		assertFalse(activity.isFinishing());

		openPage(activity, 0);
		activity.onBackPressed();
		idle();
		assertAtFirstScreen(activity, R.id.tvtoolbox);
		assertFalse(activity.isFinishing());

		activity.findViewById(R.id.appBarMain_btnLeft).performClick();
		idle();
		assertFalse("the app-bar button never closes the app", activity.isFinishing());

		// With nothing left to pop on the tab, device back finishes the activity. The assert runs
		// without draining the looper, so finishing follows directly from the call.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void switchingTabsRewindsTheTabLeftAndTheBackButtonFollowsTheShownTab()
	{
		// A remembered login is stored before launch. The token is a fixed string, not one the
		// backend issued.
		storeLogin(USER, PASSWORD, "token", true);
		MainActivity activity = launchMain();
		openPage(activity, 0);

		activity.changeTab(3);
		idle();
		assertAtFirstScreen(activity, R.id.etmatricola);
		openPage(activity, 3);

		// Returning to tab 0 shows its first screen although a page was opened there earlier, so
		// leaving a tab rewinds it. Coming back to tab 3 shows the same for that tab.
		activity.changeTab(0);
		idle();
		assertAtFirstScreen(activity, R.id.tvtoolbox);
		activity.changeTab(3);
		idle();
		assertAtFirstScreen(activity, R.id.etmatricola);
	}

	@Test
	public void aRotatedScreenKeepsTheTabAndItsScreensOnce()
	{
		storeLogin(USER, PASSWORD, "token", true);
		launchMain().changeTab(3);
		idle();
		// main is the controller that launchMain stored, so main.get() is the activity launchMain
		// returned.
		openPage(main.get(), 3);

		MainActivity activity = recreateMain();
		assertEquals(3, ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertNotNull("the page is shown again", activity.findViewById(R.id.fragmentWebView_webView));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.appBarMain_btnLeft).getVisibility());
		// A single back press reaches the first screen, so restoring after the recreation did not
		// stack the page twice.
		activity.onBackPressed();
		idle();
		assertAtFirstScreen(activity, R.id.etmatricola);
	}
}
