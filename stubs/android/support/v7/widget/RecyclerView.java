// Stand-in for the Android support library's RecyclerView and its nested types. A vertically
// scrolling ViewGroup: with a layout manager and an adapter it creates and binds one row per adapter
// item and stacks the rows as its children; notifyDataSetChanged() re-binds them (calling
// onViewRecycled first). It scrolls itself (scrollBy, scrollTo, scrollToPosition, a touch drag) and
// reports each scroll, and each layout that changes the visible rows, to the scroll listeners;
// every touch event goes first to the item touch listeners.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public abstract static class Adapter<VH extends ViewHolder> {
        private final List<RecyclerView> views = new ArrayList<>();

        public abstract int getItemCount();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        /** The holder is about to be bound again or dropped. */
        public void onViewRecycled(VH holder) {
        }

        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        }

        /**
         * Rows are re-bound right away; the library only marks them and binds them at the next
         * layout pass.
         */
        public void notifyDataSetChanged() {
            for (RecyclerView view : new ArrayList<>(views)) {
                view.rebuild();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        /** The adapter's item count. */
        public int getItemCount() {
            return recyclerView == null || recyclerView.adapter == null ? 0 : recyclerView.adapter.getItemCount();
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }

    /** onScrolled(rv, dx, dy) after every scroll. */
    public abstract static class OnScrollListener {
        /**
         * The library's listener also has onScrollStateChanged; no scroll state is reported here.
         */
        public void onScrolled(RecyclerView rv, int dx, int dy) {
        }
    }

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final List<ViewHolder> holders = new ArrayList<>();
    private final List<OnItemTouchListener> touchListeners = new ArrayList<>();
    private final List<OnScrollListener> scrollListeners = new ArrayList<>();
    private final int touchSlop;
    private int contentHeight;
    private int pendingPosition = -1;
    private int shownFirst = -1;
    private int shownLast = -1;
    private OnItemTouchListener activeListener;
    private boolean dragging;
    private float downY;
    private float lastY;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setLayoutManager(LayoutManager manager) {
        if (manager == layoutManager) {
            return;
        }
        if (layoutManager != null) {
            layoutManager.recyclerView = null;
        }
        layoutManager = manager;
        if (manager != null) {
            manager.recyclerView = this;
        }
        rebuild();
    }

    @SuppressWarnings("unchecked")
    public void setAdapter(Adapter newAdapter) {
        if (adapter != null) {
            for (ViewHolder holder : holders) {
                adapter.onViewRecycled(holder);
            }
            holders.clear();
            removeAllViews();
            // The old adapter gets no onDetachedFromRecyclerView call, which the library makes.
            adapter.views.remove(this);
        }
        adapter = newAdapter;
        if (newAdapter != null) {
            newAdapter.views.add(this);
            newAdapter.onAttachedToRecyclerView(this);
        }
        rebuild();
    }

    /** Rows are always measured one by one here, so this changes nothing. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    /** Rows appear and change without animation here, so the animator is not used. */
    public void setItemAnimator(DefaultItemAnimator animator) {
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        touchListeners.add(listener);
    }

    public void addOnScrollListener(OnScrollListener listener) {
        scrollListeners.add(listener);
    }

    /** x, y as in this view's touch events. */
    public View findChildViewUnder(float x, float y) {
        float cx = x + getScrollX();
        float cy = y + getScrollY();
        for (int k = getChildCount() - 1; k >= 0; k--) {
            View child = getChildAt(k);
            float tx = child.getTranslationX();
            float ty = child.getTranslationY();
            if (cx >= child.getLeft() + tx && cx <= child.getRight() + tx
                    && cy >= child.getTop() + ty && cy <= child.getBottom() + ty) {
                return child;
            }
        }
        return null;
    }

    /** -1 for a view that is not a row. */
    public int getChildAdapterPosition(View child) {
        for (int p = 0; p < holders.size(); p++) {
            if (holders.get(p).itemView == child) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Scrolls just enough to show the row (after the next layout if rows are not laid out yet),
     * then reports the scroll to the scroll listeners, with 0, 0 when nothing moved.
     */
    public void scrollToPosition(int position) {
        if (isLaidOut() && !isLayoutRequested()) {
            showPosition(position);
        } else {
            pendingPosition = position;
            requestLayout();
        }
    }

    @SuppressWarnings("unchecked")
    private void rebuild() {
        // Every item gets a row, created and bound here at once, and rows are never recycled as
        // they leave the screen; the library creates only as many as are visible.
        int count = adapter == null || layoutManager == null ? 0 : adapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder holder = holders.remove(holders.size() - 1);
            adapter.onViewRecycled(holder);
            removeView(holder.itemView);
        }
        for (int p = 0; p < count; p++) {
            ViewHolder holder;
            if (p < holders.size()) {
                holder = holders.get(p);
                // onViewRecycled runs before the same holder is bound again, where the library
                // calls it only as a holder goes into its recycled pool.
                adapter.onViewRecycled(holder);
            } else {
                // The view type is always 0: this adapter has no getItemViewType.
                holder = adapter.onCreateViewHolder(this, 0);
                holders.add(holder);
                addView(holder.itemView);
            }
            adapter.onBindViewHolder(holder, p);
        }
        requestLayout();
        invalidate();
    }

    int lastVisiblePosition() {
        int last = -1;
        for (int p = 0; p < holders.size(); p++) {
            if (isShown(p)) {
                last = p;
            }
        }
        return last;
    }

    private int firstVisiblePosition() {
        for (int p = 0; p < holders.size(); p++) {
            if (isShown(p)) {
                return p;
            }
        }
        return -1;
    }

    private boolean isShown(int position) {
        View row = holders.get(position).itemView;
        return row.getVisibility() != GONE && row.getBottom() > getScrollY() && row.getTop() < getScrollY() + getHeight();
    }

    private void showPosition(int position) {
        int before = getScrollY();
        if (position >= 0 && position < holders.size()) {
            View row = holders.get(position).itemView;
            MarginLayoutParams params = (MarginLayoutParams) row.getLayoutParams();
            int top = row.getTop() - params.topMargin - getPaddingTop();
            int bottom = row.getBottom() + params.bottomMargin + getPaddingBottom();
            if (top < before) {
                scrollTo(0, top);
            } else if (bottom > before + getHeight()) {
                scrollTo(0, bottom - getHeight());
            }
        }
        if (getScrollY() == before) {
            dispatchScrolled(0, 0);
        }
    }

    private void dispatchScrolled(int dx, int dy) {
        shownFirst = firstVisiblePosition();
        shownLast = lastVisiblePosition();
        for (OnScrollListener listener : new ArrayList<>(scrollListeners)) {
            listener.onScrolled(this, dx, dy);
        }
    }

    /**
     * The library ignores scrollTo and moves its rows instead, keeping getScrollY at 0; here the
     * view itself scrolls, clamped to the content, so row tops stay fixed.
     */
    @Override
    public void scrollTo(int x, int y) {
        int max = Math.max(0, contentHeight - getHeight());
        super.scrollTo(0, Math.max(0, Math.min(y, max)));
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        dispatchScrolled(l - oldl, t - oldt);
    }

    @Override
    protected int computeVerticalScrollRange() {
        return Math.max(contentHeight, getHeight());
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return getScrollY();
    }

    @Override
    protected int computeVerticalScrollExtent() {
        return getHeight();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = getPaddingTop() + getPaddingBottom();
        int width = 0;
        int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int horizontal = getPaddingLeft() + getPaddingRight() + params.leftMargin + params.rightMargin;
            child.measure(getChildMeasureSpec(widthMeasureSpec, horizontal, params.width),
                    params.height >= 0 ? MeasureSpec.makeMeasureSpec(params.height, MeasureSpec.EXACTLY) : unspecified);
            height += child.getMeasuredHeight() + params.topMargin + params.bottomMargin;
            width = Math.max(width, child.getMeasuredWidth() + horizontal);
        }
        setMeasuredDimension(resolveSize(Math.max(width, getSuggestedMinimumWidth()), widthMeasureSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int y = getPaddingTop();
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
            int x = getPaddingLeft() + params.leftMargin;
            y += params.topMargin;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight() + params.bottomMargin;
        }
        contentHeight = y + getPaddingBottom();
        scrollTo(0, getScrollY());
        if (pendingPosition >= 0) {
            int position = pendingPosition;
            pendingPosition = -1;
            showPosition(position);
        }
        // As in the library, a layout that changes which rows are visible is reported to the
        // scroll listeners with 0, 0.
        if (firstVisiblePosition() != shownFirst || lastVisiblePosition() != shownLast) {
            dispatchScrolled(0, 0);
        }
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Rows get plain MarginLayoutParams; the library gives its own RecyclerView.LayoutParams,
        // a subclass of them.
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams
                ? new MarginLayoutParams((MarginLayoutParams) params) : new MarginLayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams params) {
        return params instanceof MarginLayoutParams;
    }

    // Touch: each event goes first to the item touch listeners (the first to return true from
    // onInterceptTouchEvent gets the rest of the gesture through onTouchEvent); otherwise a vertical drag past the
    // touch slop scrolls the list, and anything else reaches the rows.
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            activeListener = null;
            dragging = false;
            downY = ev.getY();
            lastY = downY;
        }
        if (activeListener != null) {
            activeListener.onTouchEvent(this, ev);
        } else {
            for (OnItemTouchListener listener : new ArrayList<>(touchListeners)) {
                if (listener.onInterceptTouchEvent(this, ev)) {
                    activeListener = listener;
                    cancelRows(ev);
                    break;
                }
            }
        }
        if (activeListener == null) {
            if (action == MotionEvent.ACTION_MOVE) {
                float y = ev.getY();
                if (!dragging && Math.abs(y - downY) > touchSlop && canScrollVertically(y < downY ? 1 : -1)) {
                    dragging = true;
                    cancelRows(ev);
                    ViewParent parent = getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (dragging) {
                    scrollBy(0, Math.round(lastY - y));
                }
                lastY = y;
            }
            if (!dragging) {
                super.dispatchTouchEvent(ev);
            }
        }
        // Lifting the finger stops the scroll at once; the library flings on with the finger's
        // speed.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            activeListener = null;
            dragging = false;
        }
        return true;
    }

    private void cancelRows(MotionEvent ev) {
        MotionEvent cancel = MotionEvent.obtain(ev);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        super.dispatchTouchEvent(cancel);
        cancel.recycle();
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        for (OnItemTouchListener listener : new ArrayList<>(touchListeners)) {
            listener.onRequestDisallowInterceptTouchEvent(disallowIntercept);
        }
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
