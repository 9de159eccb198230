/*
 * Drives the cart screen's send button against the test backend and checks what reaches it and
 * what stays in the local ImgCart table. Each test fills the cart with CartTest's addToCart, opens
 * it with openCart, then calls send. Results are read from backend.orders(), the ImgCart row count
 * and the LoginBean persisted under the "userInfo" preferences key. The cases are an accepted
 * order, refused lines, an expired token with and without a remembered user, and a reply that is
 * not JSON.
 */
package it.zenbevel.immergas;

import static it.zenbevel.immergas.CartTest.addToCart;
import static it.zenbevel.immergas.CartTest.openCart;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TabHost;

import java.util.List;

import org.junit.Test;

import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.model.ImgCart;
import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.fragments.beans.LoginBean;

public class SendCartTest extends AppTestBase
{
	private static String string(int id)
	{
		return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
	}

	/**
	 * Clicks the send button, then waits for the prompt carrying cart_invio_msg and confirms it;
	 * every test reads the outcome only after this.
	 */
	private static void send(MainActivity activity)
	{
		activity.findViewById(R.id.btnsendcart).performClick();
		confirm(waitForSweetDialog(string(R.string.cart_invio_msg)));
	}

	/**
	 * Reads the login back from shared preferences rather than from the activity, so the
	 * assertions see what was persisted, not what is only held in memory.
	 */
	private static LoginBean stored()
	{
		return (LoginBean) LoginBean.restoreFromSharedPrefs(App.getSharedPreferences(), "userInfo", LoginBean.class);
	}

	@Test
	public void sendPostsOneLinePerRowUnderTheCustomNameAndAnAcceptedOrderEmptiesTheCart() throws Exception
	{
		addToCart("3.0101", 2, 85f, "Fan");
		addToCart("3.0104", 1, 4.5f, "Fan gasket");
		MainActivity activity = openCart(this);
		// The custom name has outer spaces and an apostrophe: the order is expected to carry it
		// trimmed and without the apostrophe, so " Impianti O'Neil " becomes 'Impianti ONeil'
		// after the <APPSERVICE> prefix.
		activity.getLoginBean().customUserName = " Impianti O'Neil ";

		send(activity);
		waitUntil("the sent message", () -> shows(activity.findViewById(R.id.rvcartlist), string(R.string.cart_sent_correctly)));
		List<String> orders = backend.orders();
		assertEquals(1, orders.size());
		assertTrue(orders.get(0), orders.get(0).contains("\"user\":\"mario.rossi\""));
		assertTrue(orders.get(0), orders.get(0).contains("\"refcustomerorder\":\"'<APPSERVICE>Impianti ONeil'\""));
		// Lines are expected in cart order, one object per row carrying only code and quantity;
		// price and description are not part of the posted items.
		assertTrue(orders.get(0), orders.get(0).contains("\"items\":[{\"itemcode\":\"3.0101\",\"quantity\":2},{\"itemcode\":\"3.0104\",\"quantity\":1}]"));
		// ordercode is checked only for its shape (date, time and three millisecond digits), since
		// its value depends on the clock.
		assertTrue(orders.get(0), orders.get(0).matches(".*\"ordercode\":\"\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\".*"));
		// An accepted order empties both the table and the list, so no row at index 1 is left.
		assertEquals(0, ImgCart.count(ImgCart.class));
		assertEquals(null, ExplodedViewTest.row(activity.findViewById(R.id.rvcartlist), 1));
	}

	@Test
	public void refusedLinesAreListedAndTheRowsStay() throws Exception
	{
		addToCart("3.0101", 1, 85f, "Fan");
		addToCart("9.9999", 1, 10f, "Not listed");
		addToCart("3.0104", 0, 4.5f, "Fan gasket");
		MainActivity activity = openCart(this);

		send(activity);
		// The expected message is the prompt text, a blank line, then one line per refused row
		// giving code, quantity and reason, in cart order, each ending in a newline.
		waitForSweetDialog(string(R.string.cart_error_send_prompt_msg) + "\n\n"
				+ string(R.string.cart_error_send_item, "9.9999", 1, "Unknown item code") + "\n"
				+ string(R.string.cart_error_send_item, "3.0104", 0, "Quantity must be at least 1") + "\n");
		// One refused line keeps the whole order back: nothing is recorded and all three rows
		// stay, the valid 3.0101 row included.
		assertEquals(List.of(), backend.orders());
		assertEquals(3, ImgCart.count(ImgCart.class));
	}

	@Test
	public void anExpiredTokenLogsInAgainAndSendsOnceMoreAndAUserNotRememberedGoesHome() throws Exception
	{
		addToCart("3.0101", 1, 85f, "Fan");
		MainActivity activity = openCart(this);
		String oldToken = activity.getLoginBean().token;
		// Restarting the backend makes the activity's token stale, so the send only succeeds after
		// a fresh login, which the differing stored token confirms.
		restartBackend();

		send(activity);
		waitUntil("the order", () -> backend.orders().size() == 1);
		waitUntil("the emptied cart", () -> ImgCart.count(ImgCart.class) == 0);
		assertNotEquals(oldToken, stored().token);

		addToCart("3.0104", 1, 4.5f, "Fan gasket");
		// Switching to tab 0 and back to tab 2 reloads the cart list so the newly added row shows.
		activity.changeTab(0);
		idle();
		activity.changeTab(2);
		waitUntil("the new row", () -> ExplodedViewTest.row(activity.findViewById(R.id.rvcartlist), 1) != null);
		restartBackend();
		// With the user not remembered, a stale token now ends in the invalid-login error: token
		// and password are wiped, the home tab is shown and the unsent row stays.
		activity.getLoginBean().isRememberUser = false;
		send(activity);
		confirm(waitForSweetDialog("ERR: invalid login"));
		assertEquals("", stored().token);
		assertEquals("", stored().password);
		assertEquals(0, ((TabHost) activity.findViewById(android.R.id.tabhost)).getCurrentTab());
		assertEquals("nothing sent", List.of(), backend.orders());
		assertEquals(1, ImgCart.count(ImgCart.class));
	}

	@Test
	public void aReplyThatIsNoJsonIsAFailureAndTheCartStays() throws Exception
	{
		addToCart("3.0101", 1, 85f, "Fan");
		MainActivity activity = openCart(this);
		activity.getLoginBean().isRememberUser = false;
		// The reply is an HTML page, not JSON; with the user not remembered, that failure clears
		// the stored token, which is the signal the wait watches for.
		replaceBackend(answer("<html><body>Service unavailable</body></html>"));

		send(activity);
		waitUntil("the failure, which clears the login", () -> stored().token.isEmpty());
		assertEquals(1, ImgCart.count(ImgCart.class));
	}
}
