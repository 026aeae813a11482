/*
 * Wraps a service reference so that a caller bound in the same process can reach the service
 * object directly.
 */
package com.brabevia.taylorswiftmp3;

import android.os.Binder;

/**
 * Returned by a service's onBind to callers in the same process, giving them the service itself.
 */
public class LocalBinder<T> extends Binder
{
	private final T service;
	
	public LocalBinder(T service)
	{
		this.service = service;
	}
	
	public T getService()
	{
		return service;
	}
}
