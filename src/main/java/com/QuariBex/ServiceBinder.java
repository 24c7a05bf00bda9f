package com.QuariBex;

import android.app.Service;
import android.os.Binder;

/**
 * Binder handed to the activities that bind AudioService or AudioCacheService; it gives them the
 * service itself (same process).
 */
public class ServiceBinder extends Binder
{
	private final Service service;

	public ServiceBinder(Service service)
	{
		this.service = service;
	}

	public Service getService()
	{
		// Returns the Service as given; callers must cast it to the concrete service class they
		// bound.
		return service;
	}
}
