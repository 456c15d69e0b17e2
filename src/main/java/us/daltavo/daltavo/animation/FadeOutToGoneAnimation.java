/*
 * Fades a view from opaque to transparent over 350 ms, then sets it GONE when the animation ends
 * so it no longer takes layout space.
 */
package us.daltavo.daltavo.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

public class FadeOutToGoneAnimation extends AlphaAnimation {
    public FadeOutToGoneAnimation(View v) {
        super(1.0f, 0.0f);

        setDuration(350);

        setAnimationListener(new GoneOnEndListener(v));
    }

    static class GoneOnEndListener implements AnimationListener {
        WeakReference<View> viewRef;

        GoneOnEndListener(View v) {
            viewRef = new WeakReference<>(v);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The weak reference does not keep the view alive; if the view has been collected by
            // the end, nothing is done.
            if (viewRef.get() != null) {
                viewRef.get().setVisibility(View.GONE);
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }
}
