package it.zenbevel.immergas.ui.components;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reports taps and long presses on the rows of a RecyclerView, with the row's adapter position.
 */
public class RecyclerViewClickManager {

    public interface RecyclerViewClickListener {
        void onClick(View view, int position);

        void onLongClick(View view, int position);
    }

    /**
     * Touches are only watched, never consumed, so the rows' own click listeners and scrolling
     * still work. Rows without an adapter position (e.g. being removed) are not reported.
     */
    public static class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

        private final GestureDetector gestureDetector;
        private final RecyclerViewClickListener clickListener;

        public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final RecyclerViewClickListener clickListener) {
            this.clickListener = clickListener;
            gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    int position = child != null ? recyclerView.getChildAdapterPosition(child) : RecyclerView.NO_POSITION;

                    if (clickListener != null && position != RecyclerView.NO_POSITION)
                        clickListener.onLongClick(child, position);
                }
            });
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            // Every event goes to the detector so it can follow the whole gesture; true means a
            // single tap just ended.
            if (gestureDetector.onTouchEvent(e)) {
                View child = rv.findChildViewUnder(e.getX(), e.getY());
                int position = child != null ? rv.getChildAdapterPosition(child) : RecyclerView.NO_POSITION;

                if (clickListener != null && position != RecyclerView.NO_POSITION)
                    clickListener.onClick(child, position);
            }
            return false;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }
    }
}
