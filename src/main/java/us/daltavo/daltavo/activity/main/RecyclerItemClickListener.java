/*
 * Turns single taps on RecyclerView rows into onItemClick calls that carry the row's adapter
 * position, and leaves scrolling and child touches to the RecyclerView.
 */
package us.daltavo.daltavo.activity.main;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class RecyclerItemClickListener implements RecyclerView.OnItemTouchListener {

    private RecyclerItemClickListener.OnItemClickListener listener;

    GestureDetector gestureDetector;

    public interface OnItemClickListener {
        public void onItemClick(View view, int position);
    }

    public RecyclerItemClickListener(Context context, RecyclerItemClickListener.OnItemClickListener listener) {
        this.listener = listener;
        // onSingleTapUp returning true makes the detector report true only for the lift that ends
        // a tap, so a drag triggers nothing.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        // Because of short-circuiting, the detector sees only events over a child while a listener
        // is set.
        if(childView != null && listener != null && gestureDetector.onTouchEvent(e)) {
            listener.onItemClick(childView, rv.getChildAdapterPosition(childView));
        }
        // Always false: no event is intercepted, so child views and scrolling still receive every
        // touch.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
