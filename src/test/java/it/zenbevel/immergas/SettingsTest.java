/*
 * Exercises the settings dialog opened from the app bar's right button: the state it shows, saving
 * a custom name, switching language, logging out and deleting downloaded files. loggedInWithFiles
 * builds the shared starting state: logged in through the tab 1 dialog, the lists downloaded, the
 * CALDAIA01 package downloaded, a cart name saved and one cart row. Results are read from the
 * database tables, the documents directory, shared preferences and the stored LoginBean. The
 * default Locale is captured per instance and put back after each test, because switching language
 * can change it.
 */
package it.zenbevel.immergas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.core.Service;
import it.zenbevel.immergas.model.ImgCart;
import it.zenbevel.immergas.model.ImgCatalog;
import it.zenbevel.immergas.model.ImgDoc;
import it.zenbevel.immergas.model.ImgExpPoint;
import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.fragments.SettingsFragment;
import it.zenbevel.immergas.ui.fragments.WebViewFragment;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

public class SettingsTest extends AppTestBase
{
	/**
	 * Captured when the test instance is built, before any test switches language.
	 */
	private final Locale locale = Locale.getDefault();

	@After
	public void restoreLocale()
	{
		Locale.setDefault(locale);
	}

	/** Logs in through the dialog (which downloads the lists), downloads a package and fills the cart. */
	private MainActivity loggedInWithFiles()
	{
		MainActivity activity = launchMain();
		activity.changeTab(1);
		idle();
		submitLogin(activity, USER, PASSWORD);
		// Login counts as done once lastUpdateCatalog holds a time and both documents are listed;
		// the tests below rely on exactly two ImgDoc rows.
		waitUntil("the price list", () -> App.getSharedPreferences().getLong("lastUpdateCatalog", 0) > 0 && ImgDoc.count(ImgDoc.class) == 2);

		// A one-element array lets the callback lambda set the flag, since a lambda can't assign a
		// local variable; a failed download leaves it false, so the wait never sees true.
		boolean[] done = {false};
		// Only the document with ID CALDAIA01 is downloaded; if none matches, nothing is started
		// and the wait fails.
		for (ImgDoc doc : ImgDoc.listAll(ImgDoc.class))
			if (doc.documentID.equals("CALDAIA01"))
				Service.getInstance().downloadDocumentFiles(doc, null, (success, error, data) -> done[0] = success);
		waitUntil("the package", () -> done[0]);
		assertTrue(documentFiles().list().length > 0 && ImgExpPoint.count(ImgExpPoint.class) > 0);

		// The cart name is also persisted, so logout can be checked to clear it.
		activity.getLoginBean().cartName = "Cantiere";
		activity.getLoginBean().saveToSharedPrefs(App.getSharedPreferences(), "userInfo");
		ImgCart line = new ImgCart();
		line.code = "X1";
		line.qty = 1;
		line.save();
		return activity;
	}

	private static File documentFiles()
	{
		return new File(Service.getInstance().getStorage().getDirDocuments());
	}

	private static View openSettings(MainActivity activity)
	{
		activity.findViewById(R.id.appBarMain_btnRight).performClick();
		idle();
		return shownSettings(activity);
	}

	/**
	 * Searches the activity's fragments for the SettingsFragment and returns its view; an
	 * AssertionError is thrown when none is attached, so the test fails here rather than on a null
	 * view.
	 */
	private static View shownSettings(MainActivity activity)
	{
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof SettingsFragment)
				return f.getView();
		throw new AssertionError("no settings dialog");
	}

	private static String text(View root, int id)
	{
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	private static LoginBean stored()
	{
		return (LoginBean) LoginBean.restoreFromSharedPrefs(App.getSharedPreferences(), "userInfo", LoginBean.class);
	}

	@Test
	public void showsStateSavesTheNameAndSwitchesLanguage()
	{
		MainActivity activity = loggedInWithFiles();
		View settings = openSettings(activity);

		assertEquals(string(R.string.settings_network_option_online), text(settings, R.id.textView_networkMode));
		assertEquals("1.2.2", text(settings, R.id.textView_appVersion));
		// Both dates are expected as month/day/year hour:minute under Locale.ROOT, formatted from
		// the same stored millisecond values the dialog reads.
		SimpleDateFormat format = new SimpleDateFormat("MM/dd/yyyy HH:mm", Locale.ROOT);
		assertEquals(format.format(new Date(App.getSharedPreferences().getLong("lastUpdateDocuments", 0))), text(settings, R.id.textView_lastUpdateDocuments));
		assertEquals(format.format(new Date(App.getSharedPreferences().getLong("lastUpdateCatalog", 0))), text(settings, R.id.textView_lastUpdateCatalog));

		((EditText) settings.findViewById(R.id.editText_newName)).setText("Studio Bianchi");
		settings.findViewById(R.id.button_save).performClick();
		idle();
		assertEquals("Studio Bianchi", stored().customUserName);
		assertEquals("the cart order reads the same bean", "Studio Bianchi", activity.getLoginBean().customUserName);
		assertTrue(shows(settings.getRootView(), string(R.string.settings_snackbar_username_updated)));

		// Choosing Italian stores "it" and finishes the activity; the test then starts the restart
		// intent itself and expects tab 1's label in Italian.
		settings.findViewById(R.id.radio_it).performClick();
		idle();
		assertEquals("it", stored().language);
		assertTrue(activity.isFinishing());
		Intent restart = shadowOf(activity).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
		// Robolectric only records a started intent, so the restarted activity is built and set up
		// from it here.
		MainActivity restarted = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
		TabHost tabs = restarted.findViewById(android.R.id.tabhost);
		assertEquals("Documenti", ((TextView) tabs.getTabWidget().getChildAt(1).findViewById(R.id.templateTabFooter_title)).getText().toString());
	}

	@Test
	public void lastUpdateTimesShowOnlyWhenBothAreKnown()
	{
		storeLogin(USER, PASSWORD, "token", true);
		// Only lastUpdateDocuments is stored and lastUpdateCatalog is missing, yet both fields
		// show "-": a time shows only when both are known.
		App.getSharedPreferences().edit().putLong("lastUpdateDocuments", 1700000000000L).commit();
		View settings = openSettings(launchMain());
		assertEquals("-", text(settings, R.id.textView_lastUpdateDocuments));
		assertEquals("-", text(settings, R.id.textView_lastUpdateCatalog));
	}

	@Test
	public void logoutAsksThenDeletesFilesAndRowsAndClearsTheUser()
	{
		openSettings(loggedInWithFiles()).findViewById(R.id.button_logout).performClick();
		// Cancelling the prompt leaves everything in place, so both documents remain.
		cancel(waitForSweetDialog(string(R.string.alert_logout_content)));
		assertEquals(2, ImgDoc.count(ImgDoc.class));

		// A rotation recreates the dialog, which logs out the activity's user.
		MainActivity activity = recreateMain();
		// The dialog is looked up again on the recreated activity; its logout button is still
		// visible because nothing was logged out yet.
		View settings = shownSettings(activity);
		View logout = settings.findViewById(R.id.button_logout);
		assertEquals(View.VISIBLE, logout.getVisibility());

		logout.performClick();
		confirm(waitForSweetDialog(string(R.string.alert_logout_content)));
		// The wait also needs the sweet dialog gone, so the checks below run only after logout has
		// finished.
		waitUntil("logout", () -> ImgDoc.count(ImgDoc.class) == 0 && shownSweetDialog() == null);
		assertEquals(0, documentFiles().list().length);
		assertEquals(0, ImgCart.count(ImgCart.class) + ImgCatalog.count(ImgCatalog.class) + ImgExpPoint.count(ImgExpPoint.class));
		LoginBean user = stored();
		// Token, password, cart name and country are each expected empty, checked in one
		// concatenation, while the username is kept.
		assertEquals("", user.token + user.password + user.cartName + user.country);
		assertEquals(USER, user.username);
		assertEquals("", activity.getLoginBean().token);
		assertEquals(View.GONE, logout.getVisibility());
		assertEquals("-", text(settings, R.id.textView_lastUpdateDocuments));
		// The default -1 tells a stored 0 apart from a missing key: logout is expected to write
		// lastUpdateCatalog as 0, not remove it.
		assertEquals(0, App.getSharedPreferences().getLong("lastUpdateCatalog", -1));
	}

	@Test
	public void deleteFilesAsksThenResetsTheDocumentsToDownload()
	{
		MainActivity activity = loggedInWithFiles();
		// The documents tab shows a page opened inside it, not its list.
		activity.getTabContainerFragment(1).showFragment(WebViewFragment.newInstance("http://127.0.0.1:8089/page"), "webViewFragment");
		idle();
		View settings = openSettings(activity);
		View delete = settings.findViewById(R.id.button_delete_files);

		delete.performClick();
		// Cancelling the first prompt keeps the downloaded files.
		cancel(waitForSweetDialog(string(R.string.alert_deletefile_content)));
		assertTrue(documentFiles().list().length > 0);

		delete.performClick();
		confirm(waitForSweetDialog(string(R.string.alert_deletefile_content)));
		waitUntil("the snackbar", () -> shows(settings.getRootView(), string(R.string.settings_snackbar_files_deleted)));
		assertEquals(0, documentFiles().list().length);
		// Deleting files keeps both ImgDoc rows but marks each for download again, with no
		// document file, and leaves the login in place.
		assertEquals(2, ImgDoc.count(ImgDoc.class));
		for (ImgDoc doc : ImgDoc.listAll(ImgDoc.class))
		{
			assertFalse(doc.code, doc.hasDocumentFile());
			assertEquals(ImgDoc.STATE_DATA_TO_DOWNLOAD, doc.getDataState());
		}
		assertNotNull("the user stays logged in", stored().token);
		assertFalse(stored().token.isEmpty());
	}
}
