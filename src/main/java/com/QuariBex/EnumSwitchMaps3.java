package com.QuariBex;

/**
 * Maps enum ordinals to the case numbers used by switches on these enums. Each entry is set by
 * name inside its own try block.
 */
final class EnumSwitchMaps3 {
	/**
	 * An array slot left at 0 matches no case, so switches use their default path for constants
	 * that are not listed.
	 */
	static final int[] $SwitchMap$com$QuariBex$PlayOrder = new int[PlaylistMode.values().length];
	static final int[] $SwitchMap$com$QuariBex$PlaylistError;
	static final int[] $SwitchMap$com$QuariBex$PlayerState;
	static final int[] $SwitchMap$com$QuariBex$RepeatMode;
	
	static {
		// NoSuchFieldError is caught and ignored, so a constant missing from the enum leaves its
		// slot at 0 and does not abort the class's initialisation.
		try { $SwitchMap$com$QuariBex$PlayOrder[PlaylistMode.SEQUENTIAL.ordinal()] = 1; } catch (NoSuchFieldError localNoSuchFieldError1) { }
		try { $SwitchMap$com$QuariBex$PlayOrder[PlaylistMode.SHUFFLE.ordinal()] = 2; } catch (NoSuchFieldError localNoSuchFieldError2) { }
		$SwitchMap$com$QuariBex$PlaylistError = new int[PlaylistStatus.values().length];
		try { $SwitchMap$com$QuariBex$PlaylistError[PlaylistStatus.ERROR_SAVING.ordinal()] = 1; } catch (NoSuchFieldError localNoSuchFieldError3) { }
		try { $SwitchMap$com$QuariBex$PlaylistError[PlaylistStatus.ERROR_LOADING.ordinal()] = 2; } catch (NoSuchFieldError localNoSuchFieldError4) { }
		try { $SwitchMap$com$QuariBex$PlaylistError[PlaylistStatus.ERROR_EXPANDING.ordinal()] = 3; } catch (NoSuchFieldError localNoSuchFieldError5) { }
		$SwitchMap$com$QuariBex$PlayerState = new int[PlayerState.values().length];
		try { $SwitchMap$com$QuariBex$PlayerState[PlayerState.Preparing.ordinal()] = 1; } catch (NoSuchFieldError localNoSuchFieldError6) { }
		try { $SwitchMap$com$QuariBex$PlayerState[PlayerState.Stopped.ordinal()] = 2; } catch (NoSuchFieldError localNoSuchFieldError7) { }
		try { $SwitchMap$com$QuariBex$PlayerState[PlayerState.Playing.ordinal()] = 3; } catch (NoSuchFieldError localNoSuchFieldError8) { }
		try { $SwitchMap$com$QuariBex$PlayerState[PlayerState.Paused.ordinal()] = 4; } catch (NoSuchFieldError localNoSuchFieldError9) { }
		$SwitchMap$com$QuariBex$RepeatMode = new int[RepeatMode.values().length];
		try { $SwitchMap$com$QuariBex$RepeatMode[RepeatMode.OFF.ordinal()] = 1; } catch (NoSuchFieldError localNoSuchFieldError10) { }
		try { $SwitchMap$com$QuariBex$RepeatMode[RepeatMode.ONE_TRACK.ordinal()] = 2; } catch (NoSuchFieldError localNoSuchFieldError11) { }
		try { $SwitchMap$com$QuariBex$RepeatMode[RepeatMode.ALL_TRACKS.ordinal()] = 3; } catch (NoSuchFieldError localNoSuchFieldError12) { }
	}	
}
