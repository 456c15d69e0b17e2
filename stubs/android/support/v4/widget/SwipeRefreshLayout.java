// Stand-in for the Android support library's SwipeRefreshLayout: a FrameLayout around one scrolling
// child. Pulling down (past 64dp) while the child is at its top, or performRefresh(), shows the
// spinner and calls the listener's onRefresh().
// setRefreshing shows or hides the spinner.
package android.support.v4.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * During a pull nothing moves and no spinner shows; the plain ProgressBar appears only once a pull
 * past the distance is released, while the library drags its circular spinner along with the
 * finger.
 */
public class SwipeRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onRefresh();
    }

    private OnRefreshListener listener;
    private boolean refreshing;
    private ProgressBar spinner;
    private int spinnerColorRes;
    private final int touchSlop;
    private final float pullDistance;
    private float downY;
    private boolean pulling;

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        pullDistance = 64 * getResources().getDisplayMetrics().density;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    /** The spinner takes the first colour. */
    public void setColorSchemeResources(int... colorResIds) {
        // The library cycles its spinner through every colour given; later entries are dropped
        // here.
        if (colorResIds.length > 0) {
            spinnerColorRes = colorResIds[0];
            if (spinner != null) {
                spinner.setIndeterminateTintList(ColorStateList.valueOf(getContext().getColor(spinnerColorRes)));
            }
        }
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        if (refreshing && spinner == null) {
            spinner = new ProgressBar(getContext());
            if (spinnerColorRes != 0) {
                spinner.setIndeterminateTintList(ColorStateList.valueOf(getContext().getColor(spinnerColorRes)));
            }
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            params.topMargin = (int) (pullDistance / 4);
            addView(spinner, params);
        }
        if (spinner != null) {
            spinner.setVisibility(refreshing ? VISIBLE : GONE);
        }
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    /** What a completed pull does: show the spinner and call the listener. */
    public void performRefresh() {
        setRefreshing(true);
        if (listener != null) {
            listener.onRefresh();
        }
    }

    private boolean canChildScrollUp() {
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            if (child != spinner) {
                return child.canScrollVertically(-1);
            }
        }
        return false;
    }

    private boolean canPull() {
        return isEnabled() && !refreshing && !canChildScrollUp();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (canPull() && ev.getY() - downY > touchSlop) {
                    pulling = true;
                }
                break;
            default:
                break;
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                pulling = false;
                return canPull();
            case MotionEvent.ACTION_MOVE:
                if (canPull() && ev.getY() - downY > touchSlop) {
                    pulling = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                boolean pulled = pulling && canPull() && ev.getY() - downY > pullDistance;
                pulling = false;
                if (pulled) {
                    performRefresh();
                }
                return true;
            default:
                pulling = false;
                return true;
        }
    }
}
