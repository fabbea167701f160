package com.bridalia.surahmaryamyusuf.di;

import android.app.Service;
import android.os.Binder;

/** Hands a bound client the local service that returned it from onBind. */
public class ServiceBinder extends Binder {
	private final Service service;

	public ServiceBinder(Service s) {
		service = s;
	}

	/**
	 * A plain local Binder, so this works only for clients in the service's own process.
	 */
	public Service getService() {
		return service;
	}
}
