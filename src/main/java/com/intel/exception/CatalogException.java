/*
 * Failure of a catalog operation; one made from a RestException keeps its HTTP code and message.
 */
package com.intel.exception;

public class CatalogException extends Exception {
    private static final long serialVersionUID = -5395286471296360612L;

    private int mCode;

    public CatalogException(String message) { super(message); }
    public CatalogException(String message, Throwable cause) { super(message, cause); }

    public CatalogException(RestException exception) {
        super(exception.getMessage(), exception);
        this.mCode = exception.getCode();
    }

    public int getCode() {
        return mCode;
    }
}
