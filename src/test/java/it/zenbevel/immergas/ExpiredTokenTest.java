/*
 * Covers what the documents tab does when its list request fails because of the token, the network
 * or an unreadable reply. Each test stores a login, makes the backend refuse, drop or garble the
 * request, opens tab 1 and checks the outcome. The outcome is read from the error dialog, the
 * current tab, and the login held both on the activity and in shared preferences under userInfo.
 * confirmError is the shared wait: it polls until a SweetAlert titled with the generic error
 * string appears, then returns its content text.
 */
package it.zenbevel.immergas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TabHost;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.Semaphore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import cn.pedant.SweetAlert.SweetAlertDialog;
import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

public class ExpiredTokenTest extends AppTestBase
{
	private static LoginBean stored()
	{
		// Reads the login the next app start would load, so assertions can compare it with the
		// activity's in-memory bean.
		return (LoginBean) LoginBean.restoreFromSharedPrefs(App.getSharedPreferences(), "userInfo", LoginBean.class);
	}

	private static int currentTab(MainActivity activity)
	{
		return ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTab();
	}

	/** Waits for the documents tab's error dialog, confirms it and returns its text. */
	private static String confirmError()
	{
		waitUntil("the error dialog", () -> shownSweetDialog() != null
				&& string(R.string.errore).equals(sweetText(shownSweetDialog(), cn.pedant.SweetAlert.R.id.title_text)));
		SweetAlertDialog dialog = shownSweetDialog();
		String text = sweetText(dialog, cn.pedant.SweetAlert.R.id.content_text);
		confirm(dialog);
		dialog.dismiss(); // its closing animation does not run here
		return text;
	}

	@Test
	public void aRememberedUserIsLoggedInAgainAndTheDownloadRetried() throws Exception
	{
		String token = token(USER, PASSWORD);
		storeLogin(USER, PASSWORD, token, true);
		// Restarting the backend before launch makes the stored token fail. The test expects the
		// first list request to fail and the app to log in again with the remembered password.
		restartBackend();
		MainActivity activity = launchMain();
		activity.changeTab(1);
		waitUntil("the list after the relogin", () -> DocumentListTest.shownCodes(activity).size() == 2);
		// The first failed try may show the empty-list message; once the retry succeeds, the
		// message must be hidden.
		assertNotEquals("the empty message of the first try goes", View.VISIBLE, activity.findViewById(R.id.textView_emptyDocList).getVisibility());
		assertNotEquals(token, activity.getLoginBean().token);
		// The renewed token is written back to preferences as well as to the bean.
		assertEquals(activity.getLoginBean().token, stored().token);

		// The refresh button does the same.
		restartBackend();
		// A larger lastUpdateDocuments timestamp is the only sign that the refresh finished a full
		// list download.
		long listed = App.getSharedPreferences().getLong("lastUpdateDocuments", 0);
		String renewed = stored().token;
		activity.findViewById(R.id.btnaskupdate).performClick();
		waitUntil("the list downloaded again", () -> App.getSharedPreferences().getLong("lastUpdateDocuments", 0) > listed);
		assertNotEquals(renewed, stored().token);
		assertEquals(List.of("CB24", "MU02"), DocumentListTest.shownCodes(activity));
		assertEquals(1, currentTab(activity));
	}

	@Test
	public void aUserNotRememberedOrWhoseReloginFailsLosesTheCredentialsAndGoesHome() throws Exception
	{
		// Not remembered; remembered but the password changed, so the relogin fails; not
		// remembered, on the refresh button.
		for (int c = 0; c < 3; c++)
		{
			boolean remember = c == 1, refresh = c == 2;
			// The token is always issued for the real password. Only in case 1 does the stored
			// password differ, so there the relogin fails rather than the token.
			storeLogin(USER, remember ? "changed" : PASSWORD, token(USER, PASSWORD), remember);
			// In case 2 the backend is restarted only after the first list has loaded, so the
			// failure comes from the refresh button instead of the tab switch.
			if (!refresh)
				restartBackend();
			MainActivity activity = launchMain();
			activity.changeTab(1);
			idle();
			if (refresh)
			{
				waitUntil("the list", () -> DocumentListTest.shownCodes(activity).size() == 2);
				restartBackend();
				activity.findViewById(R.id.btnaskupdate).performClick();
			}
			confirmError();

			// Every case ends on tab 0 with the token and password blanked both on the activity
			// and in preferences.
			assertEquals(0, currentTab(activity));
			assertEquals("", activity.getLoginBean().token);
			assertEquals("", activity.getLoginBean().password);
			assertEquals("cleared where the next start reads them", "", stored().token);
			assertEquals("", stored().password);
		}
	}

	@Test
	public void aServerThatDropsTheConnectionGivesReadableErrors() throws Exception
	{
		// Holds the port, so no other test run's stand-in answers meanwhile.
		backend.stop();
		// Binds loopback port 8089 with a backlog of 50 after stopping the backend; the thread
		// accepts each connection and closes it at once.
		try (ServerSocket server = new ServerSocket(8089, 50, InetAddress.getLoopbackAddress()))
		{
			new Thread(() -> {
				try
				{
					// accept throws once the try block closes the server socket, which ends this
					// loop and the thread.
					while (true)
						server.accept().close();
				}
				catch (IOException closed)
				{
				}
			}).start();

			storeLogin(USER, PASSWORD, "a-token", false);
			MainActivity activity = launchMain();
			activity.changeTab(1);
			idle();
			String error = confirmError();
			// Only checks that the message is not blank, since its wording comes from the network
			// layer.
			assertTrue("a readable network error: " + error, error != null && !error.trim().isEmpty());
			assertEquals(0, currentTab(activity));

			// The login through the dialog fails too.
			activity.changeTab(1);
			idle();
			// A login from the dialog against the same socket also fails, showing the generic
			// network error and leaving the token empty.
			submitLogin(activity, USER, PASSWORD);
			confirm(waitForSweetDialog(string(R.string.error_genericNetworkError)));
			assertEquals("", activity.getLoginBean().token);
			assertEquals(0, currentTab(activity));
		}
	}

	@Test
	public void aListThatCannotBeReadIsAFailure() throws Exception
	{
		storeLogin(USER, PASSWORD, "a-token", false);
		// The reply's only product carries just a code and a name. The app treats such a list as a
		// failure: error dialog, back to tab 0, no codes shown.
		replaceBackend(answer("{\"country\": \"ita\", \"products\": [{\"code\": \"X1\", \"name\": \"No address\"}]}"));
		MainActivity activity = launchMain();
		activity.changeTab(1);
		idle();
		confirmError();
		assertEquals(0, currentTab(activity));
		assertEquals(List.of(), DocumentListTest.shownCodes(activity));
	}

	@Test
	public void aReloginThatFailsAfterTheUserLeftShowsNothing() throws Exception
	{
		// The list is refused; the relogin is refused too, once the user has left.
		Semaphore left = new Semaphore(0);
		// Every request gets the invalid login answer, but a /login request first blocks on the
		// semaphore, so the relogin stays pending until the activity is gone.
		replaceBackend(exchange -> {
			if (exchange.getRequestURI().getPath().equals("/login"))
				left.acquireUninterruptibly();
			answer("ERR: invalid login").handle(exchange);
		});
		storeLogin(USER, PASSWORD, "a-token", true);
		launchMain().changeTab(1);
		// hasQueuedThreads turns true once the relogin request is parked on acquire.
		waitUntil("the relogin", left::hasQueuedThreads);
		Dialog shown = ShadowDialog.getLatestDialog();
		// The activity is destroyed before the relogin is released, so its refusal arrives after
		// the user has left.
		main.pause().stop().destroy();
		left.release();

		// Waits a fixed second for the refused relogin to come back, since nothing else signals
		// that it was handled.
		long end = System.currentTimeMillis() + 1000;
		waitUntil("the relogin's answer", () -> System.currentTimeMillis() > end);
		// The latest dialog is still the one recorded before destroy, so the late failure opened
		// no new one.
		assertEquals("no dialog opens", shown, ShadowDialog.getLatestDialog());
	}
}
