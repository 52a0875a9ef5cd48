package com.jallelia.bestanimesongs;

import android.os.Binder;

/**
 * Hands a bound, in-process service back to the component that bound it.
 */
public class ServiceBinder<T> extends Binder {
    /**
     * This holds the service object itself, so only a caller in the same process can use it.
     */
    private final T service;

    public ServiceBinder(final T service) {
        this.service = service;
    }

    public T getService() {
        return service;
    }
}
