package com.VallaNia.suratalkhafiterlengkap;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder handed to local clients of a service; it holds the service weakly so a client
 * that keeps the binder does not keep a destroyed service alive.
 *
 * @param <T> Type of the service
 */
public class ServiceBinder<T> extends Binder {
	public final WeakReference<T> reference;

	public ServiceBinder(T service) {
		reference = new WeakReference<>(service);
	}
}
