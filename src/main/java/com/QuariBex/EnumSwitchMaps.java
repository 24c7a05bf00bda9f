/*
 * Holds four lookup tables, one each for PlaylistMode, PlaylistStatus, PlayerState and RepeatMode.
 * Each table is indexed by a constant's ordinal() and holds a small case number counting from 1,
 * so a switch on one of these enums can branch on fixed numbers that do not depend on ordinal
 * order. Entries for constants not listed stay 0.
 */
package com.QuariBex;

final class EnumSwitchMaps
{

    EnumSwitchMaps()
    {
    }

    /**
     * Sized from values().length so every ordinal of the enum is a valid index.
     */
    static final int $SwitchMap$com$QuariBex$PlaylistMode[] = new int[PlaylistMode.values().length];
    static final int $SwitchMap$com$QuariBex$PlaylistStatus[];
    static final int $SwitchMap$com$QuariBex$PlayerState[];
    static final int $SwitchMap$com$QuariBex$RepeatMode[];

    /**
     * Static initialisers run in textual order, so this table already exists when the block writes
     * into it; the other three are allocated inside the block before their first use.
     */
    static
    {
        // NoSuchFieldError, raised when a named constant is absent from the enum at run time, is
        // caught for each entry separately, so one missing constant leaves its slot at 0 without
        // stopping the rest.
        try
        {
            $SwitchMap$com$QuariBex$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$QuariBex$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        $SwitchMap$com$QuariBex$PlaylistStatus = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$QuariBex$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$QuariBex$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$QuariBex$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        $SwitchMap$com$QuariBex$PlayerState = new int[PlayerState.values().length];
        try
        {
            $SwitchMap$com$QuariBex$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$QuariBex$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$QuariBex$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$QuariBex$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch(NoSuchFieldError e) { }
        $SwitchMap$com$QuariBex$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$QuariBex$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$QuariBex$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch(NoSuchFieldError e) { }
        try
        {
            $SwitchMap$com$QuariBex$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch(NoSuchFieldError e) { }
    }
}
