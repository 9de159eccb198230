/*
 * Checks the position arithmetic of HeaderRecyclerViewAdapter using an anonymous subclass. The
 * subclass has three basic items whose types equal their index, and its bind methods record a
 * label in a shared list. bindAll calls onBindViewHolder with a null holder for every position,
 * which works because the recording binds never touch the holder. The test then compares the
 * recorded sequence and the view types for each header and footer combination.
 */
package it.zenbevel.immergas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import it.zenbevel.immergas.ui.components.HeaderRecyclerViewAdapter;

public class HeaderRecyclerViewAdapterTest
{
	/** Three basic items of types 0, 1 and 2; records what each bind was given. */
	private static HeaderRecyclerViewAdapter adapter(final boolean header, final boolean footer, final List<String> binds)
	{
		// The create methods return null because the test never asks the adapter to create
		// holders.
		return new HeaderRecyclerViewAdapter()
		{
			public boolean useHeader() { return header; }
			public boolean useFooter() { return footer; }
			public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) { return null; }
			public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType) { return null; }
			public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType) { return null; }
			public void onBindHeaderView(RecyclerView.ViewHolder holder, int position) { binds.add("header"); }
			public void onBindFooterView(RecyclerView.ViewHolder holder, int position) { binds.add("footer"); }
			// Records the position the adapter passes on, so the test sees whether the header
			// offset was removed.
			public void onBindBasicItemView(RecyclerView.ViewHolder holder, int position) { binds.add("item " + position); }
			public int getBasicItemCount() { return 3; }
			public int getBasicItemType(int position) { return position; }
		};
	}

	private static List<String> bindAll(HeaderRecyclerViewAdapter adapter, List<String> binds)
	{
		for (int i = 0; i < adapter.getItemCount(); i++)
			adapter.onBindViewHolder(null, i);
		return binds;
	}

	@Test
	public void headerAndFooterWrapTheItemsWhichGetTheirListIndex()
	{
		List<String> binds = new ArrayList<>();
		HeaderRecyclerViewAdapter both = adapter(true, true, binds);
		// Three items plus a header and a footer give five positions.
		assertEquals(5, both.getItemCount());
		assertEquals(List.of("header", "item 0", "item 1", "item 2", "footer"), bindAll(both, binds));
		assertEquals(List.of(0, 1, 2), List.of(both.getItemViewType(1), both.getItemViewType(2), both.getItemViewType(3)));
		int header = both.getItemViewType(0), footer = both.getItemViewType(4);
		assertNotEquals(header, footer);
		for (int type : new int[] {header, footer})
			assertEquals("not a basic type", true, type < 0);

		binds.clear();
		HeaderRecyclerViewAdapter itemsOnly = adapter(false, false, binds);
		// Without a header, item positions need no offset: position 2 is the item with type 2.
		assertEquals(List.of("item 0", "item 1", "item 2"), bindAll(itemsOnly, binds));
		assertEquals(2, itemsOnly.getItemViewType(2));

		binds.clear();
		HeaderRecyclerViewAdapter footerOnly = adapter(false, true, binds);
		assertEquals(List.of("item 0", "item 1", "item 2", "footer"), bindAll(footerOnly, binds));
		// The footer type is the same with or without a header.
		assertEquals(footer, footerOnly.getItemViewType(3));
	}
}
