package com.QuariBex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * One ad network that FallbackAdManager can choose. Subclasses say whether they are available and
 * show an ad; the lifecycle calls do nothing unless a network overrides them.
 */
public abstract class AdNetwork {
    /** Set by FallbackAdManager when it picks this network as a fallback. */
    FallbackListener fallbackListener;
    boolean isFallback;

    protected abstract boolean isAvailable();

    public abstract boolean show(Activity activity);

    protected abstract boolean showInView(Activity activity, View view);

    public abstract boolean showInContainer(Activity activity, ViewGroup viewGroup, AdContainer adContainer);

    protected abstract int getMinIndex();

    protected abstract int getMaxIndex();

    /**
     * The lifecycle callbacks default to no-ops, so a network overrides only those it needs.
     */
    public void onActivityCreated(Activity activity) {
    }

    public void onActivityStarted(Activity activity) {
    }

    public void onActivityResumed(Activity activity) {
    }
}
