/*
 * An adapter with no rows: getItemCount returns zero, so onCreateViewHolder and onBindViewHolder
 * are not reached for any position. Its holder only wraps the item view it is given.
 */
package it.zenbevel.immergas.ui.components;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

public class ExpDetailAdapter extends RecyclerView.Adapter<ExpDetailAdapter.ExpDetailViewHolder>
{
    @Override
    public ExpDetailViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    {
        return null;
    }

    @Override
    public void onBindViewHolder(ExpDetailViewHolder holder, int position)
    {

    }

    @Override
    public int getItemCount()
    {
        return 0;
    }

    public class ExpDetailViewHolder extends RecyclerView.ViewHolder
    {

        public ExpDetailViewHolder(View itemView)
        {
            super(itemView);
        }

    }
}
