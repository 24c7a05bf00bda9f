package com.QuariBex;

import android.app.Activity;
import android.view.View;

/**
 * Told by an ad network when it could not show an ad, so the next network can be tried.
 */
public interface FallbackListener {
    void resetFallbackIndex();

    void getNextFallbackNetwork(Activity activity, View view);
}
