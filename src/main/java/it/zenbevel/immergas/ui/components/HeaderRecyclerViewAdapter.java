/*
 * Wraps a subclass's plain item list with an optional leading header and an optional trailing
 * footer, and translates positions between adapter and list. Each RecyclerView callback first
 * checks whether the position is the header or footer slot, then forwards the shifted index to the
 * basic methods. useHeader and useFooter are asked on every check, so their answers must not
 * change between the data changes the subclass notifies.
 */
package it.zenbevel.immergas.ui.components;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Adapter that puts an optional header row before the basic items and an optional footer row after
 * them. With a header, basic item n sits at adapter position n + 1; the basic callbacks get the
 * list index. Header and footer use negative view types, so basic types must be zero or more.
 */
public abstract class HeaderRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The two lowest int values mark header and footer, well apart from any non-negative basic
     * type.
     */
    private static final int TYPE_HEADER = Integer.MIN_VALUE;
    private static final int TYPE_FOOTER = Integer.MIN_VALUE + 1;

    public abstract boolean useHeader();

    public abstract RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindHeaderView(RecyclerView.ViewHolder holder, int position);

    public abstract boolean useFooter();

    public abstract RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindFooterView(RecyclerView.ViewHolder holder, int position);

    public abstract RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindBasicItemView(RecyclerView.ViewHolder holder, int position);

    public abstract int getBasicItemCount();

    public abstract int getBasicItemType(int position);

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_HEADER)
            return onCreateHeaderViewHolder(parent, viewType);
        if (viewType == TYPE_FOOTER)
            return onCreateFooterViewHolder(parent, viewType);
        return onCreateBasicItemViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Header and footer binders receive the raw adapter position, while basic items receive
        // the list index.
        if (isHeaderPosition(position))
            onBindHeaderView(holder, position);
        else if (isFooterPosition(position))
            onBindFooterView(holder, position);
        else
            onBindBasicItemView(holder, position - headerCount());
    }

    @Override
    public int getItemCount() {
        // For example, a header, 3 items and a footer give 5 rows, and the footer sits at position
        // 4.
        return headerCount() + getBasicItemCount() + (useFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeaderPosition(position))
            return TYPE_HEADER;
        if (isFooterPosition(position))
            return TYPE_FOOTER;
        return getBasicItemType(position - headerCount());
    }

    private int headerCount() {
        return useHeader() ? 1 : 0;
    }

    private boolean isHeaderPosition(int position) {
        return useHeader() && position == 0;
    }

    private boolean isFooterPosition(int position) {
        // The footer is always the last position. With a header and no items the count is 2, so
        // the footer is at 1; the header check runs first in every caller.
        return useFooter() && position == getItemCount() - 1;
    }
}
