/*
 * One-shot result of starting the local service: the service on success, or an error.
 */
package com.intel.pi;

/**
 * 
 * Callback passed to LocalService internal service.
 * 
 */
public interface LocalServiceStartServiceCallback {

    void onSuccess(ILocalService service);

    void onError();
}
