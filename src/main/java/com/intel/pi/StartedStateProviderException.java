/*
 * Checked exception that ILocalService.enableProvider declares alongside StateProviderException,
 * for a provider that is already running.
 */
package com.intel.pi;

/**
 * 
 * Exception signalling that a state provider has already been started.
 */
public class StartedStateProviderException extends Exception {
    private static final long serialVersionUID = -4949419888068436984L;

    public StartedStateProviderException() {
        super();
    }

    public StartedStateProviderException(String detailMessage) {
        super(detailMessage);
    }
}
