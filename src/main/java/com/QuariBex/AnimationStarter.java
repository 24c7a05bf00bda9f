/*
 * Runnable that starts a given animation on a view when it runs; it skips the start when the view
 * has been collected, the animation is null or the view is GONE.
 */
package com.QuariBex;

import android.view.View;
import android.view.animation.Animation;

import java.lang.ref.WeakReference;

final class AnimationStarter implements Runnable {
    /**
     * The weak reference keeps this object from holding the view alive; run gets null once the
     * view is collected.
     */
    private final WeakReference viewRef;
    private final Animation animation;

    public AnimationStarter(final View view, final Animation animation) {
        this.viewRef = new WeakReference(view);
        this.animation = animation;
    }

    @Override
    public final void run() {
        final View view = (View) this.viewRef.get();
        final Animation animation = this.animation;
        // Views that are gone are not animated; invisible ones still are.
        if (!(view == null || animation == null || view.getVisibility() == View.GONE)) {
            view.startAnimation(animation);
        }
    }
}
