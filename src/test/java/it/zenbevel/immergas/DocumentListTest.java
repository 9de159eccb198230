/*
 * Covers the documents tab (index 1). Its list is filled from the ImgDoc table, or downloaded from
 * the backend when the table is empty, and a refresh button downloads it again. shownCodes lays
 * the recycler view out by hand and reads each row's code after the header. A refresh keeps the
 * download fields of documents that are still listed and drops the rest. The price-list update
 * button on this tab is exercised too.
 */
package it.zenbevel.immergas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.model.ImgCatalog;
import it.zenbevel.immergas.model.ImgDoc;
import it.zenbevel.immergas.ui.MainActivity;

public class DocumentListTest extends AppTestBase
{
	/** Opens the documents tab of a logged-in user. */
	static MainActivity openDocuments(AppTestBase test, boolean remember) throws IOException
	{
		test.storeLogin(USER, PASSWORD, token(USER, PASSWORD), remember);
		MainActivity activity = test.launchMain();
		activity.changeTab(1);
		idle();
		return activity;
	}

	/** The codes of the rows the list shows, the header row left out. */
	static List<String> shownCodes(MainActivity activity)
	{
		RecyclerView list = activity.findViewById(R.id.rvdoclist);
		List<String> codes = new ArrayList<>();
		// Returns an empty list while the tab has no list or adapter yet, so waits can poll it
		// from launch.
		if (list == null || list.getAdapter() == null)
			return codes;
		// A fixed 2000 by 4000 layout binds view holders for the rows. Without it,
		// findViewHolderForAdapterPosition finds no holder for rows that are not laid out.
		list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 2000, 4000);
		// Starts at 1 to skip the header at adapter position 0.
		for (int i = 1; i < list.getAdapter().getItemCount(); i++)
		{
			RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
			codes.add(((TextView) row.itemView.findViewById(R.id.tvcode)).getText().toString());
		}
		return codes;
	}

	private void search(MainActivity activity, String query)
	{
		((SearchView) activity.findViewById(R.id.searchview)).setQuery(query, true);
		idle();
	}

	@Test
	public void downloadsTheListWhenTheTableIsEmptyAndSearchFiltersByNameOrCode() throws IOException
	{
		MainActivity activity = openDocuments(this, true);
		waitUntil("the document list", () -> shownCodes(activity).size() == 2);

		assertEquals(List.of("CB24", "MU02"), shownCodes(activity));
		assertEquals(2, ImgDoc.count(ImgDoc.class));
		// storeLogin sets no country, so the "ita" here was taken from the downloaded list.
		assertEquals("the country comes from the list", "ita", activity.getLoginBean().country);
		assertEquals(View.GONE, activity.findViewById(R.id.progressBarDocs).getVisibility());
		assertTrue(App.getSharedPreferences().getLong("lastUpdateDocuments", 0) > 0);

		// The upper-case "MANUALE" and the lower-case "cb2" each match one document, so the search
		// ignores case. An empty query brings back the full list.
		search(activity, "MANUALE");
		assertEquals(List.of("MU02"), shownCodes(activity));
		search(activity, "cb2");
		assertEquals(List.of("CB24"), shownCodes(activity));
		search(activity, "nothing");
		assertEquals(List.of(), shownCodes(activity));
		search(activity, "");
		assertEquals(List.of("CB24", "MU02"), shownCodes(activity));
	}

	@Test
	public void anEmptyListShowsTheMessageUntilTheRefreshFindsDocuments() throws IOException
	{
		// Moving the backend's packages folder aside leaves the first download with no documents.
		// Moving it back lets the refresh button find them.
		File packages = new File(backendData, "packages"), aside = new File(backendData, "aside");
		assertTrue(packages.renameTo(aside));
		MainActivity activity = openDocuments(this, true);
		waitUntil("the empty message", () -> activity.findViewById(R.id.textView_emptyDocList).getVisibility() == View.VISIBLE);
		assertEquals(List.of(), shownCodes(activity));

		assertTrue(aside.renameTo(packages));
		activity.findViewById(R.id.btnaskupdate).performClick();
		waitUntil("the list", () -> shownCodes(activity).size() == 2);
		assertNotEquals(View.VISIBLE, activity.findViewById(R.id.textView_emptyDocList).getVisibility());
	}

	@Test
	public void showsTheLocalTableThenRefreshKeepsDownloadFlagsAndDropsRowsNoLongerListed() throws IOException
	{
		// Saving local rows before launch means the table is not empty, so the tab shows them
		// without downloading first.
		ImgDoc downloaded = doc("CALDAIA01", "CB24");
		downloaded.dataDownload = "2024-01-01 10:00:00";
		downloaded.isSe = true;
		downloaded.sePath = "/docs/CALDAIA01/SE_CALDAIA01.pdf";
		downloaded.expNumberOfPages = 2;
		downloaded.save();
		// OLD03 is not in the backend's list, so the refresh drops it.
		doc("OLD03", "OL03").save();

		MainActivity activity = openDocuments(this, true);
		waitUntil("the local list", () -> shownCodes(activity).size() == 2);
		assertEquals("the local rows, not downloaded", List.of("CB24", "OL03"), shownCodes(activity));
		assertEquals(View.INVISIBLE, activity.findViewById(R.id.textView_emptyDocList).getVisibility());

		activity.findViewById(R.id.btnaskupdate).performClick();
		waitUntil("the downloaded list", () -> shownCodes(activity).contains("MU02"));
		assertEquals(List.of("CB24", "MU02"), shownCodes(activity));

		// The price list's parse task runs after the removed document's file deletion.
		activity.findViewById(R.id.btnupdatecatalog).performClick();
		waitUntil("the price list", () -> App.getSharedPreferences().getLong("lastUpdateCatalog", 0) > 0);
		idle();
		assertEquals(5, ImgCatalog.count(ImgCatalog.class));
		assertEquals("Valvola gas", ImgCatalog.find(ImgCatalog.class, "code = ?", "3.0103").get(0).ita);

		// Two rows remain, CALDAIA01 and MANUALE02, after the later catalog task has also run.
		assertEquals("the removed row stays removed", 2, ImgDoc.count(ImgDoc.class));
		ImgDoc kept = ImgDoc.find(ImgDoc.class, "document_id = ?", "CALDAIA01").get(0);
		// The name comes from the downloaded list, while the download date, isSe, sePath and page
		// count set locally survive the refresh. The row's state is STATE_DATA_TO_UPDATE.
		assertEquals("Caldaia a condensazione 24 kW", kept.name);
		assertEquals("2024-01-01 10:00:00", kept.dataDownload);
		assertTrue(kept.isSe);
		assertEquals("/docs/CALDAIA01/SE_CALDAIA01.pdf", kept.sePath);
		assertEquals(2, kept.expNumberOfPages);
		assertEquals(ImgDoc.STATE_DATA_TO_UPDATE, kept.getDataState());
		// A document that only the refresh added starts with isSe false.
		assertFalse(ImgDoc.find(ImgDoc.class, "document_id = ?", "MANUALE02").get(0).isSe);
	}

	/**
	 * Builds an unsaved row whose url points at the backend's packages path for the lower-cased
	 * id, named "Local " plus the code.
	 */
	private static ImgDoc doc(String id, String code)
	{
		ImgDoc doc = new ImgDoc();
		doc.documentID = id;
		doc.code = code;
		doc.name = "Local " + code;
		doc.url = "http://127.0.0.1:8089/packages/" + id.toLowerCase() + ".zip";
		doc.data = "2024-01-01 10:00:00";
		doc.mat = "";
		return doc;
	}
}
