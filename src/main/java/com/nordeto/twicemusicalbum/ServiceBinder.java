package com.nordeto.twicemusicalbum;

import android.os.Binder;

/**
 * Hands a local service to the clients that bind it.
 */
final class ServiceBinder<T> extends Binder {
	private final T service;

	ServiceBinder(T service) {
		this.service = service;
	}

	T getService() {
		return service;
	}
}
