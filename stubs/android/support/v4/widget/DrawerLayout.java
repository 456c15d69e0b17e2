// Stand-in for the Android support library's DrawerLayout: a FrameLayout whose children with
// layout_gravity start (or end) are drawers. A closed drawer is GONE; an open one is shown over the
// content (which comes first in the layout). It opens by openDrawer, by the toggle, or by a swipe
// from the start edge; it closes by closeDrawer, the toggle, a tap outside it or a swipe back.
// Every added listener hears onDrawerOpened on open and onDrawerClosed on close.
package android.support.v4.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class DrawerLayout extends FrameLayout {

    /** What the drawer toggle listens for. */
    public interface DrawerListener {
        /**
         * The library's listener also has onDrawerSlide and onDrawerStateChanged. This one has
         * only the open and close callbacks, so listeners hear nothing of partial slides or state
         * changes.
         */
        void onDrawerOpened(View drawerView);

        void onDrawerClosed(View drawerView);
    }

    private final List<DrawerListener> listeners = new ArrayList<>();
    private final int touchSlop;
    private final int edgeSize;
    private Drawable shadow;
    private float downX;
    private float downY;
    private boolean opening;
    private boolean closing;
    private boolean swiping;

    public DrawerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        edgeSize = (int) (20 * getResources().getDisplayMetrics().density);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        if (isDrawer(child)) {
            child.setVisibility(GONE);
        }
    }

    /** The shadow is drawn along the inner edge of the open drawer. */
    public void setDrawerShadow(int shadowRes, int gravity) {
        // The gravity argument is ignored. The library keeps a shadow per side and picks it by
        // gravity, while here one shadow is placed by the open drawer's side.
        shadow = getContext().getDrawable(shadowRes);
        invalidate();
    }

    public void addDrawerListener(DrawerListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void openDrawer(View drawerView) {
        if (drawerView == null || isDrawerOpen(drawerView)) {
            return;
        }
        // Opens at once, with no slide animation, and tells listeners straight away rather than
        // after the drawer settles as the library does.
        drawerView.setVisibility(VISIBLE);
        for (DrawerListener listener : new ArrayList<>(listeners)) {
            listener.onDrawerOpened(drawerView);
        }
    }

    public void openDrawer(int gravity) {
        // With no drawer on that side this does nothing, unlike the library, which throws
        // IllegalArgumentException; closeDrawer(int) behaves the same way.
        openDrawer(findDrawer(gravity));
    }

    public void closeDrawer(View drawerView) {
        if (drawerView == null || !isDrawerOpen(drawerView)) {
            return;
        }
        drawerView.setVisibility(GONE);
        for (DrawerListener listener : new ArrayList<>(listeners)) {
            listener.onDrawerClosed(drawerView);
        }
    }

    public void closeDrawer(int gravity) {
        closeDrawer(findDrawer(gravity));
    }

    public boolean isDrawerOpen(View drawerView) {
        return drawerView != null && drawerView.getVisibility() == VISIBLE;
    }

    public boolean isDrawerOpen(int gravity) {
        return isDrawerOpen(findDrawer(gravity));
    }

    private int horizontalGravity(View child) {
        int gravity = ((FrameLayout.LayoutParams) child.getLayoutParams()).gravity;
        if (gravity == FrameLayout.LayoutParams.UNSPECIFIED_GRAVITY) {
            return 0;
        }
        return Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
    }

    private boolean isDrawer(View child) {
        int gravity = horizontalGravity(child);
        return gravity == Gravity.LEFT || gravity == Gravity.RIGHT;
    }

    private View findDrawer(int gravity) {
        int wanted = Gravity.getAbsoluteGravity(gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            if (isDrawer(child) && horizontalGravity(child) == wanted) {
                return child;
            }
        }
        return null;
    }

    private View openDrawerView() {
        for (int k = 0; k < getChildCount(); k++) {
            View child = getChildAt(k);
            if (isDrawer(child) && isDrawerOpen(child)) {
                return child;
            }
        }
        return null;
    }

    // Gestures: a sideways swipe from the start edge opens the start drawer; while a drawer is open,
    // a tap outside it or a swipe towards its edge closes it.
    private void track(MotionEvent ev) {
        float dx = ev.getX() - downX;
        float dy = ev.getY() - downY;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                View open = openDrawerView();
                swiping = false;
                opening = open == null && downX < edgeSize && findDrawer(Gravity.START) != null;
                closing = open != null && (downX < open.getLeft() || downX > open.getRight());
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                        && ((opening && dx > 0) || (openDrawerView() != null && dx < 0))) {
                    swiping = true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                opening = closing = swiping = false;
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        track(ev);
        return ev.getActionMasked() == MotionEvent.ACTION_DOWN ? closing : swiping;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        track(ev);
        boolean handled = opening || closing || swiping;
        if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
            View open = openDrawerView();
            if (open != null && (closing || swiping)) {
                closeDrawer(open);
            } else if (open == null && opening && swiping) {
                openDrawer(Gravity.START);
            }
            opening = closing = swiping = false;
        }
        return handled;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        View open = openDrawerView();
        if (shadow != null && open != null) {
            int width = shadow.getIntrinsicWidth() > 0 ? shadow.getIntrinsicWidth()
                    : (int) (8 * getResources().getDisplayMetrics().density);
            if (horizontalGravity(open) == Gravity.LEFT) {
                shadow.setBounds(open.getRight(), open.getTop(), open.getRight() + width, open.getBottom());
            } else {
                shadow.setBounds(open.getLeft() - width, open.getTop(), open.getLeft(), open.getBottom());
            }
            shadow.draw(canvas);
        }
    }
}
