/*
 * Lets a bound client in the same process reach its service object through a weakly held
 * reference.
 */
package com.ralvitro.atiajur;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Binder returned by a local service's onBind. Clients cast it and read the service from
 * serviceReference. The reference is weak so a client holding the binder does not keep a
 * destroyed service alive; get() may then return null.
 *
 * @param <T> the service class
 */
public class ServiceBinder<T> extends Binder {

    /**
     * Package-private; a client must check get() for null before it uses the service.
     */
    final WeakReference<T> serviceReference;

    public ServiceBinder(T service) {
        serviceReference = new WeakReference<>(service);
    }
}
