/*
 * Draws a divider drawable under each visible RecyclerView row, spanning the list width inside its
 * left and right padding. getItemOffsets reserves a gap the height of the drawable below every
 * row, and onDraw paints the drawable into that gap, beneath the row views. The drawable comes
 * either from the theme's list divider or from a given resource.
 */
package it.zenbevel.immergas.ui.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/* Classe che modella un divisore orizzontale tra elementi di una lista RecyclerView */
public class DividerItemDecoration extends RecyclerView.ItemDecoration
{
    private Drawable mDivider;
    private static final int[] ATTRS = new int[] {android.R.attr.listDivider};

    /**
     * Reads the theme's android.R.attr.listDivider drawable, then recycles the TypedArray, which
     * must not be used after recycle.
     */
    public DividerItemDecoration(Context context)
    {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        mDivider = styledAttributes.getDrawable(0);
        styledAttributes.recycle();
    }

    /**
     * Uses the given drawable resource instead of the theme divider; its intrinsic height sets the
     * gap size.
     */
    public DividerItemDecoration(Context context, int resID)
    {
        mDivider = ContextCompat.getDrawable(context, resID);
    }

    /**
     * Reserves the gap below each row that onDraw paints the divider in.
     */
    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
    {
        outRect.set(0, 0, 0, mDivider.getIntrinsicHeight());
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state)
    {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++)
        {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams)child.getLayoutParams();

            // The divider starts below the row's bottom margin, matching the gap reserved in
            // getItemOffsets. For example, a row ending at 200 px with a 4 px margin and a 2 px
            // drawable gives bounds from 204 to 206.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + mDivider.getIntrinsicHeight();

            mDivider.setBounds(left, top, right, bottom);
            mDivider.draw(c);
        }
    }
}
