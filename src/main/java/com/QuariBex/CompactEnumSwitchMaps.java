/*
 * Holds four lookup tables, each indexed by an enum constant's ordinal, that give a fixed case
 * number counting from 1. Switch code can then branch on a stable int even if an enum's order
 * changes. Slots never assigned keep the default 0.
 */
package com.QuariBex;

final class CompactEnumSwitchMaps {
	/**
	 * Only this table is sized inline; the other three are created in the static block just before
	 * they are filled.
	 */
	static final int[] $SwitchMap$com$QuariBex$PlaylistMode = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$com$QuariBex$PlaylistStatus;
	static final int[] $SwitchMap$com$QuariBex$PlayerState;
	static final int[] $SwitchMap$com$QuariBex$RepeatMode;
	
	static {
		// NoSuchFieldError is swallowed, so a constant missing at run time leaves its slot 0
		// instead of failing class initialization.
		try { $SwitchMap$com$QuariBex$PlaylistMode[PlaylistMode.SEQUENTIAL.ordinal()] = 1; } catch (NoSuchFieldError e) { }
		try { $SwitchMap$com$QuariBex$PlaylistMode[PlaylistMode.SHUFFLE.ordinal()] = 2; } catch (NoSuchFieldError e) { }
		$SwitchMap$com$QuariBex$PlaylistStatus = new int[PlaylistStatus.values().length];
		// Only the three error statuses are mapped; every other PlaylistStatus reads 0.
		try { $SwitchMap$com$QuariBex$PlaylistStatus[PlaylistStatus.ERROR_SAVING.ordinal()] = 1; } catch (NoSuchFieldError e) { }
		try { $SwitchMap$com$QuariBex$PlaylistStatus[PlaylistStatus.ERROR_LOADING.ordinal()] = 2; } catch (NoSuchFieldError e) { }
		try { $SwitchMap$com$QuariBex$PlaylistStatus[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3; } catch (NoSuchFieldError e) { }
		$SwitchMap$com$QuariBex$PlayerState = new int[PlayerState.values().length];
		try { $SwitchMap$com$QuariBex$PlayerState[PlayerState.Preparing.ordinal()] = 1; } catch (NoSuchFieldError e) { }
		try { $SwitchMap$com$QuariBex$PlayerState[PlayerState.Stopped.ordinal()] = 2; } catch (NoSuchFieldError e) { }
		try { $SwitchMap$com$QuariBex$PlayerState[PlayerState.Playing.ordinal()] = 3; } catch (NoSuchFieldError e) { }
		// Example: Paused always maps to 4, whatever its ordinal.
		try { $SwitchMap$com$QuariBex$PlayerState[PlayerState.Paused.ordinal()] = 4; } catch (NoSuchFieldError e) { }
		$SwitchMap$com$QuariBex$RepeatMode = new int[RepeatMode.values().length];
		try { $SwitchMap$com$QuariBex$RepeatMode[RepeatMode.OFF.ordinal()] = 1; } catch (NoSuchFieldError e) { }
		try { $SwitchMap$com$QuariBex$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2; } catch (NoSuchFieldError e) { }
		try { $SwitchMap$com$QuariBex$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3; } catch (NoSuchFieldError e) { }
	}	
}
