/*
 * Drives the exploded-view screen of the CALDAIA01 package and the part detail its hotspots open.
 * openDownloadedPackage logs in, fetches the price list and then the package from the documents
 * tab, and waits until the stored package has exploded views. openExplodedView then taps ESP and
 * waits for hotspot buttons, which are found by tags of the form index_code. Thumbnails switch
 * pages, and a hotspot tap opens an ExpDetailFragment whose part rows are flattened into code,
 * description, price and quantity strings. Orders placed from the detail are checked against the
 * stored ImgCart rows.
 */
package it.zenbevel.immergas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.robolectric.shadows.ShadowBitmapFactory;

import it.zenbevel.immergas.core.Service;
import it.zenbevel.immergas.model.ImgCart;
import it.zenbevel.immergas.model.ImgCatalog;
import it.zenbevel.immergas.model.ImgDoc;
import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.fragments.ExpDetailFragment;

/** Exploded views and the part detail they open. */
public class ExplodedViewTest extends AppTestBase
{
	/** Logs the user in, downloads the price list and CALDAIA01 from the documents tab. */
	private MainActivity openDownloadedPackage(String user, String password) throws IOException
	{
		CartTest.logIn(this, user, password, "");
		MainActivity activity = launchMain();
		activity.changeTab(1);
		waitUntil("the document list", () -> row(activity.findViewById(R.id.rvdoclist), 1) != null);
		activity.findViewById(R.id.btnupdatecatalog).performClick();
		// The part detail prices its rows from the catalog, so the wait for five stored catalog
		// rows comes before the package is opened.
		waitUntil("the price list", () -> ImgCatalog.count(ImgCatalog.class) == 5);
		row(activity.findViewById(R.id.rvdoclist), 1).findViewById(R.id.buttdownload).performClick();
		// isExp on the stored record is the completion signal for the download and is read fresh
		// on each poll.
		waitUntil("the package", () -> ImgDoc.find(ImgDoc.class, "document_id = ?", "CALDAIA01").get(0).isExp);
		idle();
		return activity;
	}

	/** The row at an adapter position of a list, laid out first, or null. */
	static View row(View list, int position)
	{
		RecyclerView rv = (RecyclerView) list;
		// Checking the item count first lets callers walk positions until null without asking for
		// a row past the end.
		if (rv == null || rv.getAdapter() == null || rv.getAdapter().getItemCount() <= position)
			return null;
		rv.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		rv.layout(0, 0, 2000, 4000);
		RecyclerView.ViewHolder holder = rv.findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	static String text(View row, int id)
	{
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Taps ESP on the CALDAIA01 row and waits for the hotspots of the first page. */
	private ViewGroup openExplodedView(MainActivity activity)
	{
		row(activity.findViewById(R.id.rvdoclist), 1).findViewById(R.id.tvesp).performClick();
		// The container can exist before its buttons are added, so the wait needs both a container
		// and at least one child.
		waitUntil("the hotspots", () -> hotspots(activity) != null && hotspots(activity).getChildCount() > 0);
		return hotspots(activity);
	}

	private static ViewGroup hotspots(MainActivity activity)
	{
		return activity.findViewById(R.id.fragmentExp_buttonContainer);
	}

	private static List<String> tags(ViewGroup buttons)
	{
		List<String> tags = new ArrayList<>();
		for (int i = 0; i < buttons.getChildCount(); i++)
			tags.add((String) buttons.getChildAt(i).getTag());
		return tags;
	}

	/**
	 * Thumbnail children are taken in page order: index 1 shows the second page.
	 */
	private static void showPage(MainActivity activity, int index)
	{
		((ViewGroup) activity.findViewById(R.id.fragmentExp_thumbsListContainer)).getChildAt(index).performClick();
		idle();
	}

	/** Taps a hotspot and returns the part detail it opens. */
	private static ExpDetailFragment tapHotspot(MainActivity activity, String tag)
	{
		hotspots(activity).findViewWithTag(tag).performClick();
		idle();
		ExpDetailFragment detail = detail(activity);
		// Lays out the part list once, so partRow finds its rows right after the tap.
		row(detail.getView().findViewById(R.id.recyclerView_expDetail), 0);
		return detail;
	}

	private static ExpDetailFragment detail(MainActivity activity)
	{
		// The detail is a child of the documents tab; isAdded skips a dismissed one that is still
		// listed.
		for (Fragment f : activity.getTabContainerFragment(1).getChildFragmentManager().getFragments())
			if (f instanceof ExpDetailFragment && f.isAdded())
				return (ExpDetailFragment) f;
		return null;
	}

	private static View partRow(ExpDetailFragment detail, int position)
	{
		return row(detail.getView().findViewById(R.id.recyclerView_expDetail), position);
	}

	private static List<String> partRows(ExpDetailFragment detail)
	{
		List<String> rows = new ArrayList<>();
		// Stops at the first position for which row returns null, which is the item count.
		for (int i = 0; partRow(detail, i) != null; i++)
		{
			View row = partRow(detail, i);
			// A part without a catalog row reads as code, dash, dash, x0, for example 9.9999 - -
			// x0.
			rows.add(text(row, R.id.textView_code) + " " + text(row, R.id.textView_description) + " " + text(row, R.id.textView_price) + " x" + text(row, R.id.textView_quantity));
		}
		return rows;
	}

	private static void order(ExpDetailFragment detail, int position)
	{
		partRow(detail, position).findViewById(R.id.textView_order).performClick();
		idle();
	}

	@Test
	public void espShowsThePageWithItsHotspotsThumbnailsSwitchPagesAndAMissingImageIsReported() throws IOException
	{
		MainActivity activity = openDownloadedPackage(USER, PASSWORD);
		ViewGroup buttons = openExplodedView(activity);

		// Tags join the point's index on the page with its part code, in the order of the button
		// children.
		assertEquals(List.of("0_3.0101", "1_3.0104", "2_3.0102"), tags(buttons));
		// Points are placed on an 842 x 595 reference; the image fills the width.
		float scale = activity.findViewById(R.id.fragmentExp_image).getLayoutParams().width / 842f;
		// With x 400, y 200 and width 120 on the reference, the button sits at 400*scale,
		// 200*scale and is 120*scale wide.
		View exchanger = buttons.findViewWithTag("2_3.0102");
		assertEquals(400 * scale, exchanger.getX(), 1);
		assertEquals(200 * scale, exchanger.getY(), 1);
		assertEquals(120 * scale, exchanger.getLayoutParams().width, 1);
		assertEquals(2, ((ViewGroup) activity.findViewById(R.id.fragmentExp_thumbsListContainer)).getChildCount());

		showPage(activity, 1);
		assertEquals(List.of("0_3.0103", "1_3.0105"), tags(hotspots(activity)));
		// Page 2's points use an 841.89-wide reference, so x 560 is first rescaled to the 842
		// reference (about 560.07) and then multiplied by scale.
		assertEquals(560 * 842 / 841.89f * scale, hotspots(activity).findViewWithTag("1_3.0105").getX(), 1);

		// As on a device, a missing file decodes to no bitmap.
		ShadowBitmapFactory.setAllowInvalidImageData(false);
		// Deleting page 1's image and switching back to it makes decoding fail. This shows the
		// file content error and returns to the document list.
		assertTrue(new File(Service.getInstance().getStorage().getDirDocuments() + "CALDAIA01/img/CALDAIA01_page1_100.png").delete());
		showPage(activity, 0);
		confirm(waitForSweetDialog(string(R.string.alert_error_file_content)));
		assertNull("back to the document list", hotspots(activity));
		assertNotNull(activity.findViewById(R.id.rvdoclist));
	}

	@Test
	public void hotspotShowsItsPartsAndProductsQuantityEditsAndOrderAddsToTheCart() throws IOException
	{
		MainActivity activity = openDownloadedPackage(USER, PASSWORD);
		openExplodedView(activity);

		ExpDetailFragment detail = tapHotspot(activity, "0_3.0101");
		// The fan's hotspot lists the fan and the gasket together, with the prices in Italian
		// number format.
		assertEquals(List.of("3.0101 Fan € 85,00 x1", "3.0104 Fan gasket € 4,50 x2"), partRows(detail));
		View products = detail.getView().findViewById(R.id.recyclerView_productDetail);
		assertEquals("CB24-M", text(row(products, 0), R.id.textView_code));
		assertEquals("Condensing boiler 24 kW LPG", text(row(products, 1), R.id.textView_description));
		// The product list has two rows, so position 2 gives null.
		assertNull(row(products, 2));

		partRow(detail, 0).findViewById(R.id.textView_quantity).performClick();
		idle();
		DialogFragment qty = (DialogFragment) activity.getFragmentManager().findFragmentByTag("newcartFragment");
		((EditText) qty.getView().findViewById(R.id.etcartqty)).setText("1.5");
		// A fractional quantity is refused with the quantity error, and the dialog stays open for
		// a second value.
		qty.getView().findViewById(R.id.btncartok).performClick();
		confirm(waitForSweetDialog(string(R.string.cart_qty_error)));
		((EditText) qty.getView().findViewById(R.id.etcartqty)).setText("3");
		qty.getView().findViewById(R.id.btncartok).performClick();
		idle();
		// A tap before the list is laid out again has no row position: it opens nothing.
		View quantity = partRow(detail, 0).findViewById(R.id.textView_quantity);
		((RecyclerView) detail.getView().findViewById(R.id.recyclerView_expDetail)).getAdapter().notifyDataSetChanged();
		quantity.performClick();
		idle();
		// No quantity dialog opened, and the accepted quantity 3 is kept.
		assertNull(activity.getFragmentManager().findFragmentByTag("newcartFragment"));
		assertEquals("3.0101 Fan € 85,00 x3", partRows(detail).get(0));

		order(detail, 0);
		// Ordering closes the detail and shows the positive snackbar over the hotspots.
		assertNull("the detail closes", detail(activity));
		assertTrue(shows(hotspots(activity), string(R.string.exp_product_snackbar_positive)));
		ImgCart cart = cartRow("3.0101");
		assertEquals(3, cart.qty);
		assertEquals(85f, cart.price, 0);
		assertEquals("€", cart.currency);
		assertEquals("Fan", cart.descrEng);

		// Ordering the same part again raises the quantity of the stored row instead of creating a
		// second row.
		order(tapHotspot(activity, "0_3.0101"), 0);
		assertEquals("an ordered part gains one", 4, cartRow("3.0101").qty);

		showPage(activity, 1);
		detail = tapHotspot(activity, "1_3.0105");
		// A part without an Italian price shows 0,00 and cannot be ordered: the negative snackbar
		// appears and no cart row is written.
		assertEquals("no Italian price", List.of("3.0105 Control board € 0,00 x1"), partRows(detail));
		order(detail, 0);
		assertTrue(shows(detail.getView(), string(R.string.exp_product_snackbar_negative)));
		assertNull(cartRow("3.0105"));
		assertEquals(1, ImgCart.count(ImgCart.class));
	}

	@Test
	public void partsAreGroupedByPositionOncePerCodeAndMissingCatalogRowsKeepTheirPlace() throws IOException
	{
		// A second 3.0101 at position 1 and a part at position 2 that has no catalog row.
		File points = new File(backendData, "packages/CALDAIA01/CALDAIA01.json");
		String json = new String(Files.readAllBytes(points.toPath()), StandardCharsets.UTF_8);
		String extra = "{\"page\": \"0\", \"mapcoords\": \"600;300;700;400;842;595;72\", \"code\": \"3.0101\", \"qty\": 5, \"table\": \"T01\", \"itemposition\": \"1\"},"
				+ "{\"page\": \"0\", \"mapcoords\": \"600;300;700;400;842;595;72\", \"code\": \"9.9999\", \"qty\": 1, \"table\": \"T01\", \"itemposition\": \"2\"},";
		// The extra points are inserted at the start of the codes array, so they take indices 0
		// and 1 and the original points shift by two, for example 1_3.0104 becomes 3_3.0104.
		Files.write(points.toPath(), json.replace("\"codes\": [", "\"codes\": [" + extra).getBytes(StandardCharsets.UTF_8));

		MainActivity activity = openDownloadedPackage(USER, PASSWORD);
		openExplodedView(activity);

		// The added fan shares the gasket's position, yet the fan is listed once, with the added
		// quantity 5.
		assertEquals(List.of("3.0101 Fan € 85,00 x5", "3.0104 Fan gasket € 4,50 x2"), partRows(tapHotspot(activity, "3_3.0104")));
		detail(activity).dismiss();
		idle();

		ExpDetailFragment detail = tapHotspot(activity, "4_3.0102");
		// The part with no catalog row keeps its first place with dashes and quantity 0, and the
		// data error message is shown.
		assertEquals(List.of("9.9999 - - x0", "3.0102 Primary heat exchanger € 240,00 x1"), partRows(detail));
		assertTrue(shows(detail.getView(), string(R.string.exp_product_data_error)));
		// Ordering the row without catalog data adds nothing, while the priced row next to it can
		// still be ordered.
		order(detail, 0);
		assertEquals(0, ImgCart.count(ImgCart.class));
		order(detail, 1);
		assertEquals(240f, cartRow("3.0102").price, 0);
	}

	@Test
	public void otherCountriesSeeAndOrderAtTheExportPrice() throws IOException
	{
		MainActivity activity = openDownloadedPackage(USER_ESP, PASSWORD_ESP);
		openExplodedView(activity);
		// The device locale is saved and restored in finally, so the Italian setting does not
		// carry over to other tests.
		Locale device = Locale.getDefault();
		try
		{
			Locale.setDefault(Locale.ITALY);
			ExpDetailFragment fan = tapHotspot(activity, "0_3.0101");
			// Descriptions follow the default locale, while the prices are the export ones this
			// user sees.
			assertEquals("Italian texts, export prices", List.of("3.0101 Ventilatore € 92,50 x1", "3.0104 Guarnizione ventilatore € 5,20 x2"), partRows(fan));
			order(fan, 1);
		}
		finally
		{
			Locale.setDefault(device);
		}
		assertEquals(5.2f, cartRow("3.0104").price, 0.001);

		showPage(activity, 1);
		ExpDetailFragment detail = tapHotspot(activity, "0_3.0103");
		// The gas valve has no export price, so this user sees 0,00 and cannot order it.
		assertEquals("no export price", List.of("3.0103 Gas valve € 0,00 x1"), partRows(detail));
		order(detail, 0);
		assertTrue(shows(detail.getView(), string(R.string.exp_product_snackbar_negative)));
		detail.dismiss();
		idle();
		ExpDetailFragment board = tapHotspot(activity, "1_3.0105");
		// The control board has an export price though it lacked an Italian one, so this user can
		// order it at 180.
		assertEquals(List.of("3.0105 Control board € 180,00 x1"), partRows(board));
		order(board, 0);
		assertEquals(180f, cartRow("3.0105").price, 0);
		assertEquals(2, ImgCart.count(ImgCart.class));
	}
}
