package com.nordeto.twicemusicalbum;

/**
 * A cancel signal that may be set from another thread than the one that checks it.
 */
final class LoadCanceller implements CancelSignal {
	private volatile boolean cancelled;

	@Override
	public void cancel() {
		cancelled = true;
	}

	@Override
	public boolean isCancelled() {
		return cancelled;
	}
}
