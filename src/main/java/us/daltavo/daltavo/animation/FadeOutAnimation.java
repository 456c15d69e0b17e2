/*
 * Fades a view from fully opaque to fully transparent over 350 ms, then marks it INVISIBLE, which
 * keeps its space in the layout. The listener holds the view weakly, so a pending animation does
 * not keep the view alive.
 */
package us.daltavo.daltavo.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

public class FadeOutAnimation extends AlphaAnimation {
    public FadeOutAnimation(View v) {
        super(1.0f, 0.0f);

        setDuration(350);

        setAnimationListener(new InvisibleOnEndListener(v));
    }

    static class InvisibleOnEndListener implements AnimationListener {
        WeakReference<View> viewRef;

        InvisibleOnEndListener(View v) {
            viewRef = new WeakReference<>(v);
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Skipped if the view has been collected; get() is called twice, so it could turn null
            // between the check and the use.
            if (viewRef.get() != null) {
                viewRef.get().setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }
}
