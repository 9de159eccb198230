/*
 * Drives the cart tab (index 2) for a logged-in user whose token comes from a real login to the
 * local backend. Items are written straight to the ImgCart table with addToCart before launch. The
 * tab's recycler view shows a header at position 0 and then one row per item. Quantity and
 * cart-name changes go through dialog fragments found by tag in the activity's fragment manager,
 * while deletions go through SweetAlertDialog confirmations. The tests check both the views and
 * the stored rows and preferences.
 */
package it.zenbevel.immergas;

import static it.zenbevel.immergas.ExplodedViewTest.row;
import static it.zenbevel.immergas.ExplodedViewTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TabHost;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.model.ImgCart;
import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

/** The cart tab: its name and its rows. */
public class CartTest extends AppTestBase
{
	/** Stores a remembered login with a real token from the stand-in, its country and a cart name. */
	static LoginBean logIn(AppTestBase test, String user, String password, String cartName) throws IOException
	{
		// storeLogin has already saved the bean, so the country and cart name set next reach the
		// preferences only through the second save below.
		LoginBean bean = test.storeLogin(user, password, token(user, password), true);
		// Any user other than USER gets "esp", so USER_ESP is stored as Spain.
		bean.country = user.equals(USER) ? "ita" : "esp";
		bean.cartName = cartName;
		bean.saveToSharedPrefs(App.getSharedPreferences(), "userInfo");
		return bean;
	}

	static void addToCart(String code, int qty, float price, String descrEng)
	{
		ImgCart cart = new ImgCart();
		cart.code = code;
		cart.qty = qty;
		cart.price = price;
		cart.currency = "€";
		// Both descriptions get the same text, so the row reads the same whichever one the list
		// shows.
		cart.descrIta = descrEng;
		cart.descrEng = descrEng;
		cart.save();
	}

	/** Opens the cart tab of a logged-in user who has a cart name. */
	static MainActivity openCart(AppTestBase test) throws IOException
	{
		logIn(test, USER, PASSWORD, "Cantiere");
		MainActivity activity = test.launchMain();
		activity.changeTab(2);
		// Position 0 is the header row, so this waits for the list to be bound, not for any
		// particular item.
		waitUntil("the cart list", () -> activity.findViewById(R.id.rvcartlist) != null && row(activity.findViewById(R.id.rvcartlist), 0) != null);
		return activity;
	}

	/** A dialog of the activity's own fragment manager: the cart name and quantity dialogs. */
	static void enter(MainActivity activity, int field, String value)
	{
		// Only the quantity field selects "qtycartFragment". Any other field id is looked up in
		// "newcartFragment", the name dialog used both for the first name and for a rename.
		DialogFragment dialog = (DialogFragment) activity.getFragmentManager().findFragmentByTag(field == R.id.etcartqty ? "qtycartFragment" : "newcartFragment");
		((EditText) dialog.getView().findViewById(field)).setText(value);
		dialog.getView().findViewById(R.id.btncartok).performClick();
		idle();
	}

	private static String cartRow(MainActivity activity, int position)
	{
		View row = row(activity.findViewById(R.id.rvcartlist), position);
		// Joins the row's cells into one string, for example "3.0101 Fan € 85,00 x2 = € 170,00".
		// Returns null when the position has no bound view.
		return row == null ? null : text(row, R.id.tvcode) + " " + text(row, R.id.tvdescr) + " " + text(row, R.id.tvprice)
				+ " x" + text(row, R.id.tvqty) + " = " + text(row, R.id.tvtotale);
	}

	private static int currentTab(MainActivity activity)
	{
		return ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTab();
	}

	@Test
	public void cartTabAsksForANameFirstAndRenameChangesIt() throws IOException
	{
		logIn(this, USER, PASSWORD, "");
		MainActivity activity = launchMain();
		activity.changeTab(2);
		idle();
		// With an empty cart name the change to tab 2 is refused: the tab stays at 0 while the
		// name dialog is shown.
		assertEquals(0, currentTab(activity));

		// A name of spaces only is rejected with the login_usererror message and the dialog stays
		// open, so the name is checked after trimming.
		enter(activity, R.id.etcartname, "   ");
		confirm(waitForSweetDialog(string(R.string.login_usererror)));
		assertTrue("the name dialog stays", activity.getFragmentManager().findFragmentByTag("newcartFragment").isAdded());
		assertEquals(0, currentTab(activity));

		// The surrounding spaces are trimmed before the name is shown.
		enter(activity, R.id.etcartname, " Cantiere Roma ");
		assertEquals(2, currentTab(activity));
		assertEquals("Cantiere Roma", text(activity.getWindow().getDecorView(), R.id.tvcartname));

		activity.findViewById(R.id.btncartrename).performClick();
		idle();
		DialogFragment rename = (DialogFragment) activity.getFragmentManager().findFragmentByTag("newcartFragment");
		// The rename dialog reuses the name dialog's tag, prefilled with the current name and
		// titled with cart_new_titleupdate.
		assertEquals("Cantiere Roma", text(rename.getView(), R.id.etcartname));
		assertEquals(string(R.string.cart_new_titleupdate), text(rename.getView(), R.id.textView_detailTitle));
		enter(activity, R.id.etcartname, "Cantiere Milano");
		assertEquals("Cantiere Milano", text(activity.getWindow().getDecorView(), R.id.tvcartname));
		// The new name also reaches the bean stored under "userInfo", not only the label.
		LoginBean stored = (LoginBean) LoginBean.restoreFromSharedPrefs(App.getSharedPreferences(), "userInfo", LoginBean.class);
		assertEquals("Cantiere Milano", stored.cartName);
	}

	@Test
	public void rowsShowPriceAndTotalQuantityEditsDeleteAsksAndEmptyClearsAll() throws IOException
	{
		addToCart("3.0101", 2, 85f, "Fan");
		addToCart("3.0104", 1, 4.5f, "Fan gasket");
		MainActivity activity = openCart(this);

		assertEquals(string(R.string.cart_list_head_code), text(row(activity.findViewById(R.id.rvcartlist), 0), R.id.tvcode));
		// Items start at position 1 after the header. The total is price times quantity, 85 x 2 =
		// 170, shown with a comma as decimal separator.
		assertEquals("3.0101 Fan € 85,00 x2 = € 170,00", cartRow(activity, 1));
		assertEquals("3.0104 Fan gasket € 4,50 x1 = € 4,50", cartRow(activity, 2));
		assertEquals(View.GONE, activity.findViewById(R.id.textView_emptyCart).getVisibility());

		row(activity.findViewById(R.id.rvcartlist), 1).findViewById(R.id.tvqty).performClick();
		idle();
		// Tapping the quantity cell opens the quantity dialog. The new quantity 5 gives 5 x 85 =
		// 425 on screen, and the table stores 5.
		enter(activity, R.id.etcartqty, "5");
		assertEquals("3.0101 Fan € 85,00 x5 = € 425,00", cartRow(activity, 1));
		assertEquals(5, ImgCart.find(ImgCart.class, "code = ?", "3.0101").get(0).qty);

		row(activity.findViewById(R.id.rvcartlist), 2).findViewById(R.id.buttdelete).performClick();
		// Cancelling the confirmation leaves both items stored. Only the confirmed second attempt
		// deletes "Fan gasket".
		cancel(waitForSweetDialog(string(R.string.cart_ask_delete_item_descr, "Fan gasket")));
		assertEquals(2, ImgCart.count(ImgCart.class));
		row(activity.findViewById(R.id.rvcartlist), 2).findViewById(R.id.buttdelete).performClick();
		confirm(waitForSweetDialog(string(R.string.cart_ask_delete_item_descr, "Fan gasket")));
		assertNull(cartRow(activity, 2));
		assertEquals("3.0101", ImgCart.listAll(ImgCart.class).get(0).code);
		assertEquals(1, ImgCart.count(ImgCart.class));

		// Records each removal range the adapter announces as a start and count pair, to check how
		// emptying the cart updates the list.
		List<Integer> removed = new ArrayList<>();
		((RecyclerView) activity.findViewById(R.id.rvcartlist)).getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver()
		{
			@Override
			public void onItemRangeRemoved(int start, int count)
			{
				removed.addAll(List.of(start, count));
			}
		});
		activity.findViewById(R.id.btnemptycart).performClick();
		confirm(waitForSweetDialog(string(R.string.cart_svuota_msg)));
		// With one item left, emptying announces one removal at position 1 with count 1, so the
		// header at 0 stays in place.
		assertEquals("the row after the header goes, the header stays", List.of(1, 1), removed);
		assertEquals(0, ImgCart.count(ImgCart.class));
		assertNull(cartRow(activity, 1));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.textView_emptyCart).getVisibility());
	}
}
