/*
 * Stand-in for the MuPDF viewer class MuPDFReaderView: the native renderer can't run here. Instead
 * it is a vertical scroll view stacking the adapter's page views. It reports the page at the top
 * through onMoveToChild and a tap on a page through onTapMainDocArea; links are only a flag.
 */
package com.artifex.mupdfdemo;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.LinearLayout;
import android.widget.ScrollView;

public class MuPDFReaderView extends ScrollView {

    private final LinearLayout pages;
    private boolean linksEnabled;
    private int currentPage = -1;

    public MuPDFReaderView(Context context) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        pages = new LinearLayout(context);
        pages.setOrientation(LinearLayout.VERTICAL);
        addView(pages, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    public void setAdapter(Adapter adapter) {
        pages.removeAllViews();
        currentPage = -1;

        for (int i = 0; i < adapter.getCount(); i++) {
            View page = adapter.getView(i, null, pages);
            page.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onTapMainDocArea();
                }
            });
            pages.addView(page);
        }

        if (pages.getChildCount() > 0)
            moveToChild(0);
    }

    public void setLinksEnabled(boolean enabled) {
        linksEnabled = enabled;
    }

    /**
     * Called when another page becomes the one at the top of the view.
     */
    protected void onMoveToChild(int i) {
    }

    /**
     * Called when a page is tapped.
     */
    public void onTapMainDocArea() {
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        for (int i = 0; i < pages.getChildCount(); i++) {
            if (pages.getChildAt(i).getBottom() > t) {
                moveToChild(i);
                break;
            }
        }
    }

    private void moveToChild(int i) {
        if (i != currentPage) {
            currentPage = i;
            onMoveToChild(i);
        }
    }
}
