/*
 * Fades a view from transparent to opaque over 350 ms; the listener makes the view visible at
 * alpha 0 as soon as the animation is built, and sets alpha 1 when it ends.
 */
package us.daltavo.daltavo.animation;

import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

public class FadeInFromTransparentAnimation extends AlphaAnimation {
    public FadeInFromTransparentAnimation(View v) {
        super(0.0f, 1.0f);

        setDuration(350);

        setAnimationListener(new FadeInListener(v));
    }

    static class FadeInListener implements AnimationListener {
        WeakReference<View> viewRef;

        FadeInListener(View v) {
            viewRef = new WeakReference<>(v);
            if (viewRef.get() != null) {
                viewRef.get().setAlpha(0.0f);
                viewRef.get().setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Needed because the constructor left the view's alpha at 0 and the animation changes
            // only how the view is drawn; the weak reference is checked because the view may be
            // collected by the end.
            if (viewRef.get() != null) {
                viewRef.get().setAlpha(1.0f);
                viewRef.get().setVisibility(View.VISIBLE);
            }
        }

        @Override
        public void onAnimationStart(Animation animation) {}

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }
}
