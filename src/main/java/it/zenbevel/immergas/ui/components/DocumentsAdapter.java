/*
 * Lists ImgDoc documents in a RecyclerView under a bold header row built from the same row layout.
 * Each row has a download, update or delete button and links to PDF and exp screens. The adapter
 * keeps its own copy of the list, and the mutators add one to list indices for the header, since
 * useHeader returns true, before notifying RecyclerView. The constructor registers the adapter as
 * the static listener of DocumentProgressLayout, so a finished download rebinds all rows;
 * resetUIListener clears that registration. Clicks go through Service for downloads and deletions,
 * and through the current MainActivity's tab container for the viewers.
 */
package it.zenbevel.immergas.ui.components;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.zenbevel.immergas.R;
import it.zenbevel.immergas.core.App;
import it.zenbevel.immergas.core.Service;
import it.zenbevel.immergas.core.ServiceOperation;
import it.zenbevel.immergas.model.ImgDoc;
import it.zenbevel.immergas.ui.MainActivity;
import it.zenbevel.immergas.ui.base.BaseContainerFragment;
import it.zenbevel.immergas.ui.fragments.ExpFragment;
import it.zenbevel.immergas.ui.fragments.PDFViewerFragment;

import java.util.ArrayList;
import java.util.List;

public class DocumentsAdapter extends HeaderRecyclerViewAdapter
                                implements DocumentProgressLayout.OnDocumentProgressLayout
{

    private final int rowLayout = R.layout.documents_data_row;

    /**
     * A copy of the caller's list, so later changes to that list do not reach the adapter. All
     * index arithmetic below is on this list, without the header.
     */
    private final List<ImgDoc> mObjects;
    private Context mContext;
    /**
     * Row width declared in the row layout, captured by the ViewHolder constructor while it is not
     * positive. It is the threshold used by adaptRowToScreenSize.
     */
    private int initialRecyclerViewWidth;

    public DocumentsAdapter(Context context, List<ImgDoc> objects)
    {
        super();
        mObjects = new ArrayList<ImgDoc>(objects);
        mContext = context;
        // Overwrites any adapter registered earlier, so only the most recently built one receives
        // progress-end events.
        DocumentProgressLayout.setOnDocumentProgressLayout(this);
    }

    public void resetUIListener()
    {
        DocumentProgressLayout.setOnDocumentProgressLayout(null);
    }

    public void add(ImgDoc object)
    {
        mObjects.add(object);
        // getItemCount is read after the add, so it already counts the new element.
        notifyItemInserted(getItemCount() - 1);
    }

    public void add(ArrayList<ImgDoc> object)
    {
        mObjects.addAll(object);
        notifyDataSetChanged();
    }

    /**
     * newItem is found with equals, so it must equal an element already in the list; if indexOf
     * returns -1, set throws. For example, list index 3 is notified at adapter position 4.
     */
    public void update(ImgDoc newItem)
    {
        int pos = getPosition(newItem);

        mObjects.set(pos, newItem);
        notifyItemRangeChanged(pos + (useHeader()? 1: 0), 1);
    }

    public int getPosition(ImgDoc docItem)
    {
        return mObjects.indexOf(docItem);
    }

    public void insert(ImgDoc object, int index)
    {
        mObjects.add(index, object);
        notifyItemInserted((useHeader()? index + 1: index));
    }

    public void remove(ImgDoc object)
    {
        int pos = getPosition(object);
        mObjects.remove(object);
        // pos is taken before the removal, and the added one skips the header row.
        notifyItemRemoved(pos + 1);
    }

    /**
     * Removes by list index and returns the document; applyAndAnimateRemovals calls it.
     */
    public ImgDoc removeItem(int position)
    {
        final ImgDoc model = mObjects.remove(position);
        notifyItemRemoved((useHeader()?position + 1: position));
        return model;
    }

    public void addItem(int position, ImgDoc model)
    {
        mObjects.add(position, model);
        notifyItemInserted((useHeader()? position + 1: position));
    }

    public void moveItem(int fromPosition, int toPosition)
    {
        final ImgDoc model = mObjects.remove(fromPosition);
        mObjects.add(toPosition, model);
        notifyItemMoved((useHeader()? fromPosition + 1: fromPosition), (useHeader()? toPosition + 1: toPosition));
    }

    /**
     * Turns an adapter position into a list index. Adapter position 1 is list index 0, and
     * position 0, the header, would give -1, so get would throw.
     */
    public ImgDoc getItem(int adapterPosition)
    {
        int pos = (useHeader()? adapterPosition - 1: adapterPosition);
        return mObjects.get(pos);
    }

    public void clear()
    {
        int itemCount = mObjects.size();

        mObjects.clear();
        // The header row stays.
        notifyItemRangeRemoved((useHeader()? 1: 0), itemCount);
    }

    @Override
    public boolean useHeader()
    {
        return true;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new ViewHolder(v);
    }

    /**
     * Sizes a row to the screen. If the display is narrower than the layout's declared row width,
     * the row takes the documents_rowWidth dimension; otherwise it fills the display width. For
     * example, with a declared width of 1200 px, an 800 px display uses the dimension, while a
     * 1440 px display gives the row 1440 px.
     */
    private void adaptRowToScreenSize(ViewHolder holder)
    {
        // Reads the whole display's metrics through the Service context, not the RecyclerView's
        // own size.
        Context context = Service.getInstance().getContext();
        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().
                                                                            getMetrics(displaymetrics);

        int widthPixels = displaymetrics.widthPixels;
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)holder.rowContainer.getLayoutParams();

        if (widthPixels < initialRecyclerViewWidth)
            params.width = (int)context.getResources().getDimension(R.dimen.documents_rowWidth);
        else
            params.width = widthPixels;

        holder.rowContainer.setLayoutParams(params);
    }

    @Override
    public void onBindHeaderView(RecyclerView.ViewHolder holder, int position)
    {
        Log.v("onConfigurationChanged", "onBindHeaderView");

        ViewHolder vh = (ViewHolder)holder;
        adaptRowToScreenSize(vh);
        vh.name.setText(mContext.getString(R.string.docs_list_head_name));
        vh.name.setTypeface(null, Typeface.BOLD);
        vh.id.setText(mContext.getString(R.string.docs_list_head_id));
        vh.id.setTypeface(null, Typeface.BOLD);
        vh.code.setText(mContext.getString(R.string.docs_list_head_code));
        vh.code.setTypeface(null, Typeface.BOLD);
        vh.exp.setText(mContext.getString(R.string.docs_list_head_esp));
        vh.exp.setTypeface(null, Typeface.BOLD);

        vh.se.setText(mContext.getString(R.string.docs_list_head_se));
        vh.se.setTypeface(null, Typeface.BOLD);
        vh.st.setText(mContext.getString(R.string.docs_list_head_st));
        vh.st.setTypeface(null, Typeface.BOLD);
        vh.pc.setText(mContext.getString(R.string.docs_list_head_pc));
        vh.pc.setTypeface(null, Typeface.BOLD);

        // The header has no download controls, and hiding them also keeps its button from taking
        // clicks.
        vh.progressLayoutContainer.setVisibility(View.INVISIBLE);

        int color = ContextCompat.getColor(mContext,R.color.list_header_bkg);
        vh.rowContainer.setBackgroundColor(color);
    }

    @Override
    public RecyclerView.ViewHolder onCreateFooterViewHolder(ViewGroup parent, int viewType)
    {
        return null;
    }

    @Override
    public void onBindFooterView(RecyclerView.ViewHolder holder, int position)
    {
        ViewHolder vh = (ViewHolder)holder;
        adaptRowToScreenSize(vh);
    }

    @Override
    public boolean useFooter()
    {
        return false;
    }

    @Override
    public RecyclerView.ViewHolder onCreateBasicItemViewHolder(ViewGroup parent, int viewType)
    {
        View v = LayoutInflater.from(parent.getContext()).inflate(rowLayout, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindBasicItemView(RecyclerView.ViewHolder holder, int position)
    {
        ViewHolder vh = (ViewHolder)holder;
        adaptRowToScreenSize(vh);
        // position is used directly as the list index, without the header offset that getItem
        // subtracts.
        ImgDoc dc = mObjects.get(position);
        vh.name.setText(dc.name);

        vh.name.setTypeface(null, Typeface.NORMAL);
        vh.id.setText(dc.mat);

        vh.id.setTypeface(null, Typeface.NORMAL);
        // Set on every bind, so a recycled row carries the code of the document it now shows.
        vh.progressLayoutContainer.setTag(dc.code);
        vh.code.setText(dc.code);

        vh.code.setTypeface(null, Typeface.NORMAL);

        // A set flag shows the column title in the link color; a cleared flag puts "NO " before
        // the title and grays it. The se, st and pc columns below follow the same rule.
        if (dc.isExp) {

            vh.exp.setText(mContext.getString(R.string.docs_list_head_esp));
            vh.exp.setTextColor(ContextCompat.getColor(mContext, R.color.clickable_links));

        } else {
            vh.exp.setText(String.format("NO %s", mContext.getString(R.string.docs_list_head_esp)));

            vh.exp.setTypeface(null, Typeface.NORMAL);
            vh.exp.setTextColor(ContextCompat.getColor(mContext, R.color.default_text_gray));

        }




        if (dc.isSe) {
            vh.se.setText(mContext.getString(R.string.docs_list_head_se));
            vh.se.setTextColor(ContextCompat.getColor(mContext, R.color.clickable_links));

        } else {
            vh.se.setText(String.format("NO %s", mContext.getString(R.string.docs_list_head_se)));
            vh.se.setTypeface(null, Typeface.NORMAL);
            vh.se.setTextColor(ContextCompat.getColor(mContext, R.color.default_text_gray));
        }





        if (dc.isSt) {
            vh.st.setText(mContext.getString(R.string.docs_list_head_st));
            vh.st.setTextColor(ContextCompat.getColor(mContext, R.color.clickable_links));
        } else {
            vh.st.setText(String.format("NO %s", mContext.getString(R.string.docs_list_head_st)));
            vh.st.setTypeface(null, Typeface.NORMAL);
            vh.st.setTextColor(ContextCompat.getColor(mContext, R.color.default_text_gray));
        }



        if (dc.isPc) {
            vh.pc.setText(mContext.getString(R.string.docs_list_head_pc));
            vh.pc.setTextColor(ContextCompat.getColor(mContext, R.color.clickable_links));
        } else {
            vh.pc.setText(String.format("NO %s", mContext.getString(R.string.docs_list_head_pc)));
            vh.pc.setTypeface(null, Typeface.NORMAL);
            vh.pc.setTextColor(ContextCompat.getColor(mContext, R.color.default_text_gray));
        }

        vh.code.setTypeface(null, Typeface.NORMAL);
        vh.code.setTextColor(ContextCompat.getColor(mContext, R.color.default_text_gray));

        // If a download is running for this document, the row shows the spinner, not a percentage.
        // Otherwise the button shows the action for the document's data state.
        if (Service.getInstance().isDocumentDownloadAlreadyInProgress(dc, vh.progressLayoutContainer))
            vh.progressLayoutContainer.updateProgress(-1f);
        else
            vh.progressLayoutContainer.hideProgressLayout(dc);
    }

    @Override
    public int getBasicItemCount()
    {
        if(mObjects!=null)
            return mObjects.size();
        else
            return 0;
    }

    @Override
    public int getBasicItemType(int position)
    {
        return position;
    }

    /**
     * Changes the list into models in three passes, notifying per item so RecyclerView can animate
     * each change. Removals and additions come first, so the move pass only has to reorder
     * elements that are present in both lists.
     */
    public void animateTo(List<ImgDoc> models)
    {
        applyAndAnimateRemovals(models);
        applyAndAnimateAdditions(models);
        applyAndAnimateMovedItems(models);
    }

    private void applyAndAnimateRemovals(List<ImgDoc> newModels)
    {
        // Walks backward so that removing index i does not shift the indices still to visit.
        for (int i = mObjects.size() - 1; i >= 0; i--)
        {
            final ImgDoc model = mObjects.get(i);
            if (!newModels.contains(model))
            {
                removeItem(i);
            }
        }
    }

    private void applyAndAnimateAdditions(List<ImgDoc> newModels)
    {
        // Walking forward, every element of models before i is already in the list, so i is always
        // a valid insertion index.
        for (int i = 0, count = newModels.size(); i < count; i++)
        {
            final ImgDoc model = newModels.get(i);
            if (!mObjects.contains(model))
            {
                addItem(i, model);
            }
        }
    }

    private void applyAndAnimateMovedItems(List<ImgDoc> newModels)
    {
        // Puts each element at its final index from the end backward and finds each one again with
        // indexOf, since earlier moves shift positions. For example, [A,B,C] toward [C,A,B]: B
        // moves from 1 to 2, giving [A,C,B]; A moves from 0 to 1, giving [C,A,B]; C is already at
        // 0.
        for (int toPosition = newModels.size() - 1; toPosition >= 0; toPosition--)
        {
            final ImgDoc model = newModels.get(toPosition);
            final int fromPosition = mObjects.indexOf(model);
            if (fromPosition >= 0 && fromPosition != toPosition)
            {
                moveItem(fromPosition, toPosition);
            }
        }
    }


    /**
     * Called through DocumentProgressLayout.endProgress. It rebinds every row so each button shows
     * the document's new data state.
     */
    @Override
    public void OnDocumentProgressUpdateEnd()
    {
        this.notifyDataSetChanged();
    }

    /**
     * Holds one row's views. It wires the download button and the four link cells to the document
     * that the row shows when the click happens.
     */
    private class ViewHolder extends RecyclerView.ViewHolder
    {
        protected TextView name, id, code, exp, se, st, pc;
        protected LinearLayout  rowContainer;
        protected DocumentProgressLayout progressLayoutContainer;

        /**
         * Returns null for the header row and for a row being removed; other rows map adapter
         * position to list index.
         */
        private ImgDoc getClickedDocument()
        {
            if (getAdapterPosition() == RecyclerView.NO_POSITION || useHeader() && getAdapterPosition() == 0)
                return null;

            int pos = (useHeader() ? getAdapterPosition() - 1: getAdapterPosition());

            return mObjects.get(pos);

        }

        public ViewHolder(View v)
        {
            super(v);
            name = (TextView) v.findViewById(R.id.tvname);
            id = (TextView)v.findViewById(R.id.tvmat);

            // This row's progress layout is passed to Service together with the document when
            // checking for or starting a download.
            progressLayoutContainer = (DocumentProgressLayout)v.findViewById(R.id.documentProgressLayout_container);
            progressLayoutContainer.btnDownload = (Button)v.findViewById(R.id.buttdownload);
            progressLayoutContainer.txtProgress = (TextView)v.findViewById(R.id.documentsDataRow_txtProgress);

            progressLayoutContainer.btnDownload.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The header hides this button, so a click comes from a document row, unless
                    // that row is being removed.
                    ImgDoc dc = getClickedDocument();
                    if (dc == null)
                        return;

                    int dataState = dc.getDataState();

                    // An up-to-date download deletes the files, then refreshes all rows. A document
                    // to download or to update starts a download only if none is running for it,
                    // and shows the indeterminate bar first.
                    if (dataState == ImgDoc.STATE_DATA_UPDATED)
                    {
                        Service.getInstance().deleteDocumentFiles(dc, new ServiceOperation.OnServiceOperationListener()
                        {
                            @Override
                            public void OnServiceOperationComplete(boolean result, String message, Object object)
                            {
                                DocumentsAdapter.this.notifyDataSetChanged();
                            }
                        });
                    }
                    else if ((dataState == ImgDoc.STATE_DATA_TO_UPDATE || dataState == ImgDoc.STATE_DATA_TO_DOWNLOAD) &&
                            !Service.getInstance().isDocumentDownloadAlreadyInProgress(dc, progressLayoutContainer))
                    {
                        progressLayoutContainer.updateProgress(-1f);

                        Service.getInstance().downloadDocumentFiles(dc, progressLayoutContainer, null);
                    }
                }
            });
            code = (TextView) v.findViewById(R.id.tvcode);
            exp = (TextView) v.findViewById(R.id.tvesp);




            se = (TextView) v.findViewById(R.id.tvse);
            st = (TextView) v.findViewById(R.id.tvst);
            pc = (TextView) v.findViewById(R.id.tvpc);


            se.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Each link click reads the current activity at click time and does nothing if
                    // there is none.
                    MainActivity ma = (MainActivity)App.getCurrentActivity();

                    if (ma == null)
                        return;

                    ImgDoc dc = getClickedDocument();

                    // Viewers open inside the container fragment the activity returns for tab
                    // index 1, if it returns one.
                    BaseContainerFragment bcf = ma.getTabContainerFragment(1);

                    // Opens the viewer only for a document row whose path is set; the header and
                    // rows being removed give a null document.
                    if (dc != null && dc.sePath != null && bcf != null)
                        bcf.showFragment(PDFViewerFragment.newInstance(dc.sePath), null);
                }
            });

            st.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MainActivity ma = (MainActivity)App.getCurrentActivity();

                    if (ma == null)
                        return;

                    ImgDoc dc = getClickedDocument();

                    BaseContainerFragment bcf = ma.getTabContainerFragment(1);

                    if (dc != null && dc.stPath != null && bcf != null)
                        bcf.showFragment(PDFViewerFragment.newInstance(dc.stPath), null);
                }
            });

            pc.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MainActivity ma = (MainActivity)App.getCurrentActivity();

                    if (ma == null)
                        return;

                    ImgDoc dc = getClickedDocument();

                    BaseContainerFragment bcf = ma.getTabContainerFragment(1);

                    if (dc != null && dc.pcPath != null && bcf != null)
                        bcf.showFragment(PDFViewerFragment.newInstance(dc.pcPath), null);
                }
            });

            exp.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    MainActivity ma = (MainActivity)App.getCurrentActivity();

                    if (ma == null)
                        return;

                    ImgDoc dc = getClickedDocument();

                    BaseContainerFragment bcf = ma.getTabContainerFragment(1);

                    // The exp screen needs the document ID and a positive page count.
                    if (dc != null && dc.expNumberOfPages > 0 && bcf != null)
                        bcf.showFragment(ExpFragment.newInstance(dc.documentID, dc.expNumberOfPages), null);
                }
            });

            rowContainer = (LinearLayout)v.findViewById(R.id.documentsDataRow_container);
            // The holder is created before its first bind, so adaptRowToScreenSize sees this
            // width. A positive value, once captured, is kept.
            if (initialRecyclerViewWidth <= 0)
                initialRecyclerViewWidth = rowContainer.getLayoutParams().width;
        }
    }
}
