/*
 * Checks the login dialog that the main activity shows for tabs needing a login. On success the
 * credentials are stored, the document list and catalog are downloaded, and the tab opens. A blank
 * user and a wrong password each show their own error. loginDialog finds the dialog by its
 * loginFragment tag in the framework fragment manager.
 */
package it.zenbevel.immergas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.widget.TabHost;

import org.junit.Test;

import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.model.ImgCatalog;
import it.zenbevel.immergas.model.ImgDoc;
import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

public class LoginTest extends AppTestBase
{
	private DialogFragment loginDialog(MainActivity activity)
	{
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag("loginFragment");
	}

	@Test
	public void protectedTabAsksLoginThenDownloadsDataAndOpensTheTab()
	{
		launchMain().changeTab(3);
		idle();
		assertNotNull(loginDialog(main.get()));
		// Recreating the activity leaves no login dialog, so the tab is selected again on the new
		// instance.
		assertNull("a rotation closes the dialog", loginDialog(recreateMain()));

		MainActivity activity = main.get();
		activity.changeTab(3);
		idle();
		DialogFragment login = loginDialog(activity);
		assertNotNull("the warranty tab asks for login", login);

		submitLogin(activity, USER, PASSWORD);

		// etmatricola is part of the warranty tab's layout, so finding it means the tab opened
		// after the login.
		waitUntil("the warranty tab", () -> activity.getTabContainerFragment(3) != null && activity.findViewById(R.id.etmatricola) != null);
		LoginBean stored = (LoginBean) LoginBean.restoreFromSharedPrefs(App.getSharedPreferences(), "userInfo", LoginBean.class);
		assertFalse(stored.token.isEmpty());
		assertEquals("ita", stored.country);
		waitUntil("the price list", () -> ImgCatalog.count(ImgCatalog.class) > 0);
		// Two document records and both last-update timestamps show that the documents list and
		// the catalog were fetched after login.
		assertEquals(2, ImgDoc.count(ImgDoc.class));
		assertTrue(App.getSharedPreferences().getLong("lastUpdateDocuments", 0) > 0);
		assertTrue(App.getSharedPreferences().getLong("lastUpdateCatalog", 0) > 0);
	}

	@Test
	public void blankUserAndWrongPasswordShowErrors()
	{
		MainActivity activity = launchMain();
		activity.changeTab(1);
		idle();

		// A user made only of spaces counts as blank, and the login dialog stays open for another
		// try.
		submitLogin(activity, "   ", "x");
		waitForSweetDialog(string(R.string.login_usererror));
		assertNotNull("the login dialog stays", loginDialog(activity));

		submitLogin(activity, USER, "wrong");
		waitForSweetDialog(string(R.string.srv_login_error));
		// A refused password leaves the token empty and the activity on the home tab.
		assertEquals("", activity.getLoginBean().token);
		assertEquals("still on the home tab", 0, ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTab());
	}
}
