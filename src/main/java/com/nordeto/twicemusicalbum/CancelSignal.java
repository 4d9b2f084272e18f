package com.nordeto.twicemusicalbum;

/**
 * Tells a running load or save to stop.
 */
interface CancelSignal {
	void cancel();

	boolean isCancelled();
}
