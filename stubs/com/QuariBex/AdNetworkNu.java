// Stand-in for the ad network Nu, an outside ad service that is not rebuilt here.
package com.QuariBex;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Ad network that is never available: every show call returns false and both indices are 0, so
 * callers always fall through to the next option.
 */
public final class AdNetworkNu extends AdNetwork {
    @Override
    protected final boolean isAvailable() {
        return false;
    }

    @Override
    public final boolean show(final Activity activity) {
        return false;
    }

    @Override
    protected final boolean showInView(final Activity activity, final View view) {
        return false;
    }

    @Override
    public final boolean showInContainer(final Activity activity, final ViewGroup viewGroup, final AdContainer adContainer) {
        return false;
    }

    @Override
    protected final int getMinIndex() {
        return 0;
    }

    @Override
    protected final int getMaxIndex() {
        return 0;
    }
}
