package com.QuariBex;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds a slot view under a root view by its position.
 */
final class ViewFinder {
    /**
     * Returns the root's child at index, or null when the root has no such child.
     */
    static View findView(View root, int index) {
        // A null root fails instanceof, so it also gives null rather than throwing.
        if (root instanceof ViewGroup && index >= 0 && index < ((ViewGroup) root).getChildCount()) {
            return ((ViewGroup) root).getChildAt(index);
        }
        return null;
    }
}
