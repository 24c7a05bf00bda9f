package com.QuariBex;

/** State of a PlaylistStore or PlaylistExpander task; CANCELLED may be set from another thread. */
enum TaskState {
	PENDING, RUNNING, DONE, FAILED, CANCELLED
}
