/*
 * Checks the launch path and the home screen's toolbox link. The first test reuses StartApp.launch
 * and expects the home title, four tabs with the warranty label last, tab 0 selected and the
 * toolbox text shown. The second stores a login, clicks the link with an empty and an Italian
 * language, then once more with activity checking on, so the link can't be resolved and a snackbar
 * is expected.
 */
package it.zenbevel.immergas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import it.zenbevel.immergas.ui.MainActivity;

public class StartTest extends AppTestBase
{
	@Test
	public void launcherShowsSplashThenMainScreenWithFourTabs() throws Exception
	{
		MainActivity main = StartApp.launch();

		assertEquals(string(R.string.menu_home), ((TextView) main.findViewById(R.id.appBarMain_txtTitle)).getText().toString());
		TabWidget tabs = main.findViewById(android.R.id.tabs);
		assertEquals(4, tabs.getChildCount());
		assertEquals(string(R.string.menu_garanzia), ((TextView) tabs.getChildAt(3).findViewById(R.id.templateTabFooter_title)).getText().toString());
		assertEquals(0, ((TabHost) main.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertTrue(main.findViewById(R.id.tvtoolbox).isShown());
	}

	@Test
	public void toolboxLinkOpensTheToolboxInTheUserLanguageOrShowsAnError()
	{
		storeLogin(USER, PASSWORD, "", true);
		MainActivity main = launchMain();
		// An empty language falls back to EN in the link, while "it" is sent upper-cased as IT.
		main.getLoginBean().language = "";
		main.findViewById(R.id.tvtoolbox).performClick();
		assertEquals("immgastb://open?language=EN", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

		main.getLoginBean().language = "it";
		main.findViewById(R.id.tvtoolbox).performClick();
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("immgastb://open?language=IT", intent.getDataString());

		// With checkActivities on, Robolectric refuses an intent that no activity resolves, so the
		// third click takes the app's error path.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		main.findViewById(R.id.tvtoolbox).performClick();
		idle();
		TextView snackbar = main.findViewById(android.support.design.R.id.snackbar_text);
		assertNotNull("no app takes the link: a snackbar tells", snackbar);
		assertEquals(string(R.string.toolbox_error), snackbar.getText().toString());
	}
}
