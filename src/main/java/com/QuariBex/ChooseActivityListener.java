package com.QuariBex;

/**
 * Gets a chance to handle a choice made in a {@link ResolverHistoryModel} before it is recorded.
 */
interface ChooseActivityListener
{
    /**
     * @return true if the choice was handled here and must not be recorded
     */
    boolean onChooseActivity();
}
