package com.QuariBex;

import android.content.Intent;

/**
 * Gets a chance to handle a choice made in a {@link ResolverHistoryModel} before it is recorded.
 */
interface ChooseActivityListener
{
    /**
     * @param intent a copy of the intent aimed at the chosen activity
     * @return true if the choice was handled here and must not be recorded
     */
    boolean onChooseActivity(Intent intent);
}
