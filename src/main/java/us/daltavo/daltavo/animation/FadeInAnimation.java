/*
 * Fades a view from fully transparent to fully opaque over 350 ms, then sets it to VISIBLE when
 * the animation ends. The listener holds the view weakly, so a pending animation does not keep the
 * view alive.
 */
package us.daltavo.daltavo.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

public class FadeInAnimation extends AlphaAnimation {
    public FadeInAnimation(View v) {
        super(0.0f, 1.0f);

        setDuration(350);

        setAnimationListener(new VisibleOnEndListener(v));
    }

    static class VisibleOnEndListener implements AnimationListener {
        WeakReference<View> viewRef;

        VisibleOnEndListener(View v) {
            viewRef = new WeakReference<>(v);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Skipped if the view has been collected; get() is called twice, so it could turn null
            // between the check and the use.
            if (viewRef.get() != null) {
                viewRef.get().setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }
}
