/*
 * Covers the warranty lookup when the stored token is rejected. openWarrantyTab launches the main
 * screen and waits for the serial field on tab 3, lookUp types a serial and clicks search, and
 * answerShows checks the answer frame and its first line. One test expects a fresh login and the
 * retried answer, then a following lookup that shows its own answer. The other expects the
 * invalid-login error, wiped token and password and a return to tab 0, both for a wrong remembered
 * password and for a user not remembered.
 */
package it.zenbevel.immergas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;

import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

public class WarrantyRetryTest extends AppTestBase
{
	private MainActivity openWarrantyTab()
	{
		MainActivity activity = launchMain();
		activity.changeTab(3);
		waitUntil("the warranty tab", () -> activity.findViewById(R.id.etmatricola) != null);
		return activity;
	}

	private void lookUp(MainActivity activity, String serial)
	{
		((EditText) activity.findViewById(R.id.etmatricola)).setText(serial);
		activity.findViewById(R.id.btncercamatricola).performClick();
		idle();
	}

	private static boolean answerShows(MainActivity activity, String text)
	{
		// Visibility is required as well as the text, so a hidden frame still holding old text
		// does not count.
		return activity.findViewById(R.id.warning_resp_frame).getVisibility() == View.VISIBLE
				&& ((TextView) activity.findViewById(R.id.tvcollaudo_text)).getText().toString().equals(text);
	}

	@Test
	public void expiredTokenLogsInAgainAndTheRetryShowsTheAnswerThenPlainLookupsPostTheirOwnParams() throws Exception
	{
		storeLogin(USER, PASSWORD, "old-token", true);
		MainActivity activity = openWarrantyTab();
		restartBackend(); // the stand-in knows no token now

		lookUp(activity, "2301000123");
		waitUntil("the retried answer", () -> answerShows(activity, "Collaudata il 2023-03-12"));
		LoginBean stored = (LoginBean) LoginBean.restoreFromSharedPrefs(App.getSharedPreferences(), "userInfo", LoginBean.class);
		assertNotEquals("old-token", stored.token);

		// The next lookup posts its own parameters, not the retry's.
		lookUp(activity, "2310000789");
		waitUntil("the second answer", () -> answerShows(activity, "Non collaudata"));
	}

	@Test
	public void failedReLoginOrUserNotRememberedWipesCredentialsShowsTheFirstErrorAndGoesHome()
	{
		for (boolean remember : new boolean[] {true, false})
		{
			// Each pass stores a new login before relaunching: a remembered user gets a password
			// that fails the re-login, while a user not remembered keeps the right password and
			// still gets the error.
			storeLogin(USER, remember ? "changed-password" : PASSWORD, "old-token", remember);
			MainActivity activity = openWarrantyTab();

			lookUp(activity, "2301000123");
			confirm(waitForSweetDialog("ERR: invalid login"));

			LoginBean stored = (LoginBean) LoginBean.restoreFromSharedPrefs(App.getSharedPreferences(), "userInfo", LoginBean.class);
			assertEquals("", stored.token);
			assertEquals("", stored.password);
			assertEquals(0, ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTab());
		}
	}
}
