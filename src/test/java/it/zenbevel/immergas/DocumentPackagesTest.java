/*
 * Exercises the documents tab end to end. Each UI test stores a remembered login, launches the
 * main activity, switches to tab 1 and waits until both package rows are bound. row() forces a
 * measure and layout of the RecyclerView so view holders exist without a drawn screen, and the
 * text and button helpers read labels off those rows. A download is started by clicking a row's
 * button and counts as finished once the label turns into the delete label. Results are then
 * checked in the UI, in the stored ImgDoc and ImgExpPoint records and in the files on disk. The
 * last test calls getDataState directly, with no UI.
 */
package it.zenbevel.immergas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;

import it.zenbevel.immergas.core.Service;
import it.zenbevel.immergas.model.ImgDoc;
import it.zenbevel.immergas.model.ImgExpPoint;
import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.fragments.PDFViewerFragment;
import it.zenbevel.immergas.ui.fragments.TabDocumentsFragment;

public class DocumentPackagesTest extends AppTestBase
{
	/** Row 1 is CALDAIA01 (code CB24), row 2 MANUALE02 (MU02); row 0 is the header. */
	private MainActivity openDocuments() throws IOException
	{
		// The last argument marks the login as remembered; a stored token lets the tab load its
		// list without the login dialog.
		storeLogin(USER, PASSWORD, token(USER, PASSWORD), true);
		MainActivity activity = launchMain();
		activity.changeTab(1);
		// Waits for adapter position 2, not 1, so both package rows are bound; position 0 is the
		// header.
		waitUntil("the document list", () -> row(activity, 2) != null);
		return activity;
	}

	private static View row(MainActivity activity, int position)
	{
		RecyclerView list = activity.findViewById(R.id.rvdoclist);
		if (list == null || list.getAdapter() == null)
			return null;
		// Measuring and laying out exactly 2000 by 4000 makes the RecyclerView create holders for
		// its positions. Without it, findViewHolderForAdapterPosition finds nothing, since no
		// frame is drawn in the test.
		list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 2000, 4000);
		// Gives null while that position is not bound, so callers can use it directly as a
		// waitUntil condition.
		RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
		return holder == null ? null : holder.itemView;
	}

	private static String text(View view, int id)
	{
		// A null row yields null instead of throwing, so polling conditions such as button() can
		// run before the row exists.
		return view == null ? null : ((TextView) view.findViewById(id)).getText().toString();
	}

	private static String button(MainActivity activity, int position)
	{
		return text(row(activity, position), R.id.buttdownload);
	}

	private static void download(MainActivity activity, int position)
	{
		// The click starts the download, which runs while the wait polls. Completion shows as the
		// row being rebound with the delete label, so the row is looked up afresh on each poll.
		row(activity, position).findViewById(R.id.buttdownload).performClick();
		waitUntil("the delete button", () -> string(R.string.docs_buttdownloaddelete).equals(button(activity, position)));
	}

	private static ImgDoc doc(String id)
	{
		// Looks the record up by its document_id column; get(0) throws when no record has that id.
		return ImgDoc.find(ImgDoc.class, "document_id = ?", id).get(0);
	}

	private static Fragment shownInDocumentsTab(MainActivity activity)
	{
		// The documents tab shows its screens through a child fragment manager. The fragment in
		// container_framelayout is whichever screen is current, the list or the PDF viewer.
		return activity.getTabContainerFragment(1).getChildFragmentManager().findFragmentById(R.id.container_framelayout);
	}

	@Test
	public void headerRowShowsTheColumnTitlesAndNoButton() throws IOException
	{
		MainActivity activity = openDocuments();
		View header = row(activity, 0);
		assertEquals(string(R.string.docs_list_head_name), text(header, R.id.tvname));
		assertEquals(string(R.string.docs_list_head_code), text(header, R.id.tvcode));
		assertEquals(string(R.string.docs_list_head_se), text(header, R.id.tvse));
		// The header reuses the row layout, so its progress container is present but hidden, while
		// a package row shows it.
		assertEquals(View.INVISIBLE, header.findViewById(R.id.documentProgressLayout_container).getVisibility());
		assertEquals("CB24", text(row(activity, 1), R.id.tvcode));
		assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.documentProgressLayout_container).getVisibility());
	}

	@Test
	public void downloadShowsProgressThenTheLinksAndDeleteAndStoresThePoints() throws IOException
	{
		MainActivity activity = openDocuments();
		View row = row(activity, 1);
		// Before a download, the SE column reads NO followed by the header label.
		assertEquals("NO " + string(R.string.docs_list_head_se), text(row, R.id.tvse));
		assertEquals(string(R.string.docs_buttdownload), text(row, R.id.buttdownload));

		row.findViewById(R.id.buttdownload).performClick();
		// Checked straight after the click, with no idle time, to catch the in-progress state:
		// button hidden and progress bar shown.
		assertEquals(View.INVISIBLE, row.findViewById(R.id.buttdownload).getVisibility());
		assertEquals(View.VISIBLE, row.findViewById(R.id.documentsDataRow_progressBar).getVisibility());
		waitUntil("the delete button", () -> string(R.string.docs_buttdownloaddelete).equals(button(activity, 1)));

		// The row is fetched again because the adapter rebinds after the download, and the earlier
		// view may no longer belong to position 1.
		row = row(activity, 1);
		assertEquals(View.VISIBLE, row.findViewById(R.id.buttdownload).getVisibility());
		assertEquals(List.of("EXP", "SE", "ST", "PC"), List.of(text(row, R.id.tvesp), text(row, R.id.tvse), text(row, R.id.tvst), text(row, R.id.tvpc)));
		assertEquals("the other package is untouched", string(R.string.docs_buttdownload), button(activity, 2));

		ImgDoc doc = doc("CALDAIA01");
		assertEquals(ImgDoc.STATE_DATA_UPDATED, doc.getDataState());
		assertEquals(2, doc.expNumberOfPages);
		assertTrue(doc.isAdditionalInfo);
		// The package is unpacked into a folder named after the document id, so the parent of
		// sePath is that folder.
		File dir = new File(doc.sePath).getParentFile();
		assertEquals("CALDAIA01", dir.getName());
		assertTrue(new File(doc.pcPath).getName().equals("PC_CALDAIA01.pdf") && new File(doc.stPath).isFile());
		assertTrue("the nested folder is unzipped", new File(dir, "img/CALDAIA01_page2_100.png").isFile());

		// Five points are stored for the package; page index 1 holds two of them, and its first
		// point is the one whose fields are checked below.
		assertEquals(5, ImgExpPoint.count(ImgExpPoint.class));
		List<ImgExpPoint> page1 = Service.getInstance().getExpPointsWithDocumentCodeAndPageIdx("CALDAIA01", 1);
		assertEquals(2, page1.size());
		ImgExpPoint valve = page1.get(0);
		assertEquals("3.0103", valve.code);
		assertEquals("T01", valve.tableCode);
		assertEquals("3", valve.itemPosition);
		assertEquals(List.of(300, 250, 380, 330, 72), List.of(valve.xTopLeft, valve.yTopLeft, valve.xBottomRight, valve.yBottomRight, valve.imgDpi));
		// The image size fields are floats, so they are compared with a 0.001 tolerance.
		assertEquals(841.89f, valve.imageDpWidth, 0.001f);
		assertEquals(595.28f, valve.imageDpHeight, 0.001f);
	}

	@Test
	public void deleteAsksNothingRemovesTheFilesAndPointsAndTheRowGoesBackToDownload() throws IOException
	{
		MainActivity activity = openDocuments();
		// Both packages are downloaded so the test can check that deleting one leaves the other
		// intact.
		download(activity, 1);
		download(activity, 2);
		assertEquals("a package without exploded views", "NO EXP", text(row(activity, 2), R.id.tvesp));
		assertEquals("SE", text(row(activity, 2), R.id.tvse));
		File dir = new File(doc("CALDAIA01").sePath).getParentFile();

		// In the downloaded state, the same button deletes the package.
		row(activity, 1).findViewById(R.id.buttdownload).performClick();
		waitUntil("the download button", () -> string(R.string.docs_buttdownload).equals(button(activity, 1)));
		// No dialog is shown: the click alone removes the package.
		assertNull(shownSweetDialog());
		assertEquals("NO SE", text(row(activity, 1), R.id.tvse));
		assertEquals("NO EXP", text(row(activity, 1), R.id.tvesp));
		// The whole package folder is gone, not only its PDFs, and all five points are deleted
		// with it.
		assertFalse(dir.exists());
		assertEquals(0, ImgExpPoint.count(ImgExpPoint.class));
		ImgDoc doc = doc("CALDAIA01");
		assertEquals(ImgDoc.STATE_DATA_TO_DOWNLOAD, doc.getDataState());
		// Every flag is reset, so the row shows NO for each column again.
		assertFalse(doc.isSe || doc.isExp || doc.isAdditionalInfo);
		assertNull(doc.sePath);

		assertEquals("the other package stays", string(R.string.docs_buttdownloaddelete), button(activity, 2));
		assertTrue(new File(doc("MANUALE02").sePath).isFile());
	}

	@Test
	public void aChangedPackageShowsUpdateAndGetUpdatesFetchesOnlyIt() throws Exception
	{
		MainActivity activity = openDocuments();
		download(activity, 1);
		View root = activity.getWindow().getDecorView();
		// Asking for updated downloads while nothing has changed only shows the unavailable
		// snackbar.
		activity.findViewById(R.id.btnaskupdatedownload).performClick();
		waitUntil("no updates", () -> shows(root, string(R.string.docs_snackbar_update_unavailable)));

		String before = doc("CALDAIA01").dataDownload;
		// Rewriting SE_CALDAIA01.pdf in the served package and moving its modification time 5
		// seconds ahead is what the next list refresh is expected to report as a change to
		// CALDAIA01.
		File changed = new File(backendData, "packages/CALDAIA01/SE_CALDAIA01.pdf");
		Files.writeString(changed.toPath(), "%PDF-1.4 changed");
		changed.setLastModified(System.currentTimeMillis() + 5000);

		// btnaskupdate only refreshes the list. The changed, already downloaded package gets the
		// update label, while the never-downloaded one keeps the download label.
		activity.findViewById(R.id.btnaskupdate).performClick();
		waitUntil("the update button", () -> string(R.string.docs_buttdownloadupdate).equals(button(activity, 1)));
		assertEquals(string(R.string.docs_buttdownload), button(activity, 2));

		// btnaskupdatedownload then fetches the packages in the to-update state and reports
		// through the available snackbar.
		activity.findViewById(R.id.btnaskupdatedownload).performClick();
		waitUntil("updates", () -> shows(root, string(R.string.docs_snackbar_update_available)));
		waitUntil("the delete button", () -> string(R.string.docs_buttdownloaddelete).equals(button(activity, 1)));
		ImgDoc doc = doc("CALDAIA01");
		assertNotEquals(before, doc.dataDownload);
		// After the refetch the download date equals the list date, which getDataState reads as up
		// to date.
		assertEquals(doc.data, doc.dataDownload);
		assertEquals("%PDF-1.4 changed", Files.readString(new File(doc.sePath).toPath()));
		// The count is still five, so the refetch replaced the package's points instead of adding
		// a second set.
		assertEquals("the points are stored once", 5, ImgExpPoint.count(ImgExpPoint.class));
		assertEquals("a package never downloaded is not fetched", ImgDoc.STATE_DATA_TO_DOWNLOAD, doc("MANUALE02").getDataState());
	}

	@Test
	public void theLinksOpenThePdfViewerAndAFileThatIsNoPdfShowsTheErrorAndGoesBack() throws IOException
	{
		// ST is overwritten before launch, so the download brings a file that is not a PDF and the
		// viewer's error path can be exercised.
		Files.writeString(new File(backendData, "packages/CALDAIA01/ST_CALDAIA01.pdf").toPath(), "not a pdf");
		MainActivity activity = openDocuments();
		download(activity, 1);

		// SE and PC are valid one-page PDFs. Each opens the viewer with a single page child
		// reading page 1 of 1, and back returns to the list.
		for (int link : new int[] {R.id.tvse, R.id.tvpc})
		{
			row(activity, 1).findViewById(link).performClick();
			idle();
			assertTrue(shownInDocumentsTab(activity) instanceof PDFViewerFragment);
			ViewGroup pages = shownInDocumentsTab(activity).getView().findViewById(R.id.pdf_layout);
			assertEquals(1, pages.getChildCount());
			assertTrue(shows(pages, "page 1 of 1"));
			assertNull(shownSweetDialog());
			activity.onBackPressed();
			idle();
			assertTrue(shownInDocumentsTab(activity) instanceof TabDocumentsFragment);
		}

		row(activity, 1).findViewById(R.id.tvst).performClick();
		idle();
		// The file that is not a PDF shows the file content error. After confirming it, the list
		// is still the fragment shown.
		confirm(waitForSweetDialog(string(R.string.alert_error_file_content)));
		assertTrue(shownInDocumentsTab(activity) instanceof TabDocumentsFragment);
		assertTrue(row(activity, 1) != null);
	}

	@Test
	public void dataStateComparesTheListDateWithTheDownloadedOne()
	{
		// A bare, unsaved ImgDoc is used, because getDataState depends only on the data and
		// dataDownload strings.
		ImgDoc doc = new ImgDoc();
		doc.data = "2024-03-01 10:00:00";
		doc.dataDownload = null;
		// Null and empty download dates both mean the package was never downloaded.
		assertEquals(ImgDoc.STATE_DATA_TO_DOWNLOAD, doc.getDataState());
		doc.dataDownload = "";
		assertEquals(ImgDoc.STATE_DATA_TO_DOWNLOAD, doc.getDataState());
		doc.dataDownload = "2024-03-01 10:00:00";
		// Equal strings mean up to date. An older download date (09:59:59 against 10:00:00) means
		// the package needs updating.
		assertEquals(ImgDoc.STATE_DATA_UPDATED, doc.getDataState());
		doc.dataDownload = "2024-03-01 09:59:59";
		assertEquals(ImgDoc.STATE_DATA_TO_UPDATE, doc.getDataState());
	}
}
