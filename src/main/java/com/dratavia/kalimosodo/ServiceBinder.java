/*
 * Lets a client bound in the same process reach the service object directly, typed by T.
 */
package com.dratavia.kalimosodo;

import android.os.Binder;

/**
 * The binder that a service's onBind returns: it hands the service to the client that bound.
 */
public class ServiceBinder<T> extends Binder {

    private final T service;

    public ServiceBinder(T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
