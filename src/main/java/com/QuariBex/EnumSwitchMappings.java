/*
 * Holds four lookup tables, one per enum. Each is sized to that enum's constant count and indexed
 * by ordinal, and maps the listed constants to case numbers that start at 1. Any ordinal that is
 * never assigned keeps the value 0.
 */
package com.QuariBex;

final class EnumSwitchMappings
{
    /**
     * Only the PlaylistMode table is created in its declaration. The other three are created in
     * the static block just before they are filled.
     */
    static final int[] $SwitchMap$com$QuariBex$PlaylistMode = new int[PlaylistMode.values().length];
    static final int[] $SwitchMap$com$QuariBex$PlaylistStatus;
    static final int[] $SwitchMap$com$QuariBex$PlayerState;
    static final int[] $SwitchMap$com$QuariBex$RepeatMode;

    static
    {
        // Each assignment has its own try, so a constant missing at run time raises a
        // NoSuchFieldError that is swallowed. That slot stays 0 and the remaining entries are
        // still filled.
        try
        {
            $SwitchMap$com$QuariBex$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$QuariBex$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}

        $SwitchMap$com$QuariBex$PlaylistStatus = new int[PlaylistStatus.values().length];
        try
        {
            $SwitchMap$com$QuariBex$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$QuariBex$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$QuariBex$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}

        // For example, PlayerState.Paused maps to 4 whatever its ordinal is, so reordering the
        // enum keeps every case number stable.
        $SwitchMap$com$QuariBex$PlayerState = new int[PlayerState.values().length];
        try
        {
            $SwitchMap$com$QuariBex$PlayerState[PlayerState.Preparing.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$QuariBex$PlayerState[PlayerState.Stopped.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$QuariBex$PlayerState[PlayerState.Playing.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$QuariBex$PlayerState[PlayerState.Paused.ordinal()] = 4;
        }
        catch (NoSuchFieldError e) {}

        $SwitchMap$com$QuariBex$RepeatMode = new int[RepeatMode.values().length];
        try
        {
            $SwitchMap$com$QuariBex$RepeatMode[RepeatMode.OFF.ordinal()] = 1;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$QuariBex$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2;
        }
        catch (NoSuchFieldError e) {}
        try
        {
            $SwitchMap$com$QuariBex$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3;
        }
        catch (NoSuchFieldError e) {}
    }
}
