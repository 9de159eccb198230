/*
 * Searches the downloaded price list from the cart tab's search view and adds picked results to
 * the cart. openCartWithPriceList logs in the Spanish user, fills ImgCatalog through
 * CatalogService, and only then launches the activity. Results appear as a SearchResultsFragment
 * in the child fragment manager of tab 2's container. Taps are sent as raw touch events to the
 * results list, and the cart table is checked afterwards.
 */
package it.zenbevel.immergas;

import static it.zenbevel.immergas.ExplodedViewTest.row;
import static it.zenbevel.immergas.ExplodedViewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SearchView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import it.zenbevel.immergas.core.services.CatalogService;
import it.zenbevel.immergas.model.ImgCart;
import it.zenbevel.immergas.model.ImgCatalog;
import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.fragments.SearchResultsFragment;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

public class CatalogSearchTest extends AppTestBase
{
	private SearchResultsFragment search(MainActivity activity, String query)
	{
		((SearchView) activity.findViewById(R.id.cartsearchview)).setQuery(query, true);
		idle();
		return shownResults(activity);
	}

	private static SearchResultsFragment shownResults(MainActivity activity)
	{
		// Returns the first added SearchResultsFragment in tab 2's container, or null when no
		// search is showing results.
		for (Fragment f : activity.getTabContainerFragment(2).getChildFragmentManager().getFragments())
			if (f instanceof SearchResultsFragment && f.isAdded())
				return (SearchResultsFragment) f;
		return null;
	}

	private static View results(SearchResultsFragment fragment)
	{
		return fragment.getView().findViewById(R.id.recyclerView_searchResults);
	}

	private static List<String> rows(SearchResultsFragment fragment)
	{
		List<String> rows = new ArrayList<>();
		// Each row is fetched twice, once for the loop test and once for reading. The loop stops
		// at the first position with no bound view.
		for (int i = 0; row(results(fragment), i) != null; i++)
		{
			View row = row(results(fragment), i);
			rows.add(text(row, R.id.textView_searchResultCode) + " " + text(row, R.id.textView_searchResultDescription) + " " + text(row, R.id.textView_searchResultPrice));
		}
		return rows;
	}

	/** Taps a result row as a finger does: down and up over it. */
	private static void tap(SearchResultsFragment fragment, int position)
	{
		View row = row(results(fragment), position);
		// x lies 10 pixels inside the row's left edge and y at its vertical middle, so both touch
		// events land on the same row.
		float x = row.getLeft() + 10, y = row.getTop() + row.getHeight() / 2f;
		long now = SystemClock.uptimeMillis();
		results(fragment).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		results(fragment).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		idle();
	}

	/**
	 * Logs in a user from Spain with a cart name, downloads the price list, then opens the cart tab,
	 * whose background work goes to the given executor (null: the usual one).
	 */
	private MainActivity openCartWithPriceList(Executor backgroundWork) throws IOException
	{
		LoginBean bean = CartTest.logIn(this, USER_ESP, PASSWORD_ESP, "Obra");
		CatalogService catalog = new CatalogService(RuntimeEnvironment.getApplication());
		catalog.loginBean = bean;
		// The callback is ignored; the wait below polls the table until it holds the five catalog
		// entries the backend sends.
		catalog.downloadData(false, false, (success, message, result) -> {});
		waitUntil("the price list", () -> ImgCatalog.count(ImgCatalog.class) == 5);
		// The override is set after the download has finished, so it only affects tasks started by
		// the launched activity, such as the cart load.
		ShadowPausedAsyncTask.overrideExecutor(backgroundWork);
		MainActivity activity = launchMain();
		activity.changeTab(2);
		idle();
		return activity;
	}

	@Test
	public void searchListsMatchesByDescriptionOrCodeAndATapAddsPricedItemsToTheCart() throws IOException
	{
		MainActivity activity = openCartWithPriceList(null);

		SearchResultsFragment results = search(activity, "fan");
		// "fan" finds both "Fan" and "Fan gasket", so description matching ignores case.
		assertEquals(List.of("3.0101 Fan € 92,50", "3.0104 Fan gasket € 5,20"), rows(results));
		tap(results, 0);
		assertTrue(shows(results.getView(), string(R.string.cart_snackbar_positive)));
		ImgCart fan = cartRow("3.0101");
		assertEquals(1, fan.qty);
		assertEquals(92.5f, fan.price, 0.001);
		assertEquals("Fan", fan.descrEng);
		// A second pick of the same code raises the quantity to 2 instead of adding a row. The new
		// quantity is polled because it is not yet stored when idle returns.
		tap(results, 0);
		waitUntil("the raised quantity", () -> cartRow("3.0101").qty == 2);
		assertEquals(1, ImgCart.count(ImgCart.class));

		results.dismiss();
		idle();
		results = search(activity, "3.0103");
		// An item without a price is listed at € 0,00, but a tap on it is refused with the
		// negative snackbar and nothing is stored.
		assertEquals("no export price", List.of("3.0103 Gas valve € 0,00"), rows(results));
		tap(results, 0);
		assertTrue(shows(results.getView(), string(R.string.exp_product_snackbar_negative)));
		assertEquals(1, ImgCart.count(ImgCart.class));
		results.dismiss();
		idle();

		// A query with no match opens no results fragment and shows the no-item dialog instead.
		assertEquals(null, search(activity, "boiler"));
		confirm(waitForSweetDialog(string(R.string.cart_search_noitem_msg)));

		search(activity, "gasket");
		// The open results list does not survive the recreation. A new search on the recreated
		// activity still adds to the cart once the cart list has loaded.
		MainActivity rotated = recreateMain();
		assertEquals("a rotation closes the list", null, shownResults(rotated));
		waitUntil("the cart", () -> row(rotated.findViewById(R.id.rvcartlist), 1) != null);
		tap(search(rotated, "gasket"), 0);
		assertEquals(1, cartRow("3.0104").qty);
	}

	@Test
	public void aPickBeforeTheCartHasLoadedIsDropped() throws IOException
	{
		List<Runnable> cartLoad = new ArrayList<>();
		// The collecting executor keeps the single queued task unrun, so the cart never loads and
		// a pick made then stores nothing.
		MainActivity activity = openCartWithPriceList(cartLoad::add);
		assertEquals(1, cartLoad.size());
		tap(search(activity, "fan"), 0);
		assertEquals(0, ImgCart.count(ImgCart.class));
	}
}
