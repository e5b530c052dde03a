package com.vallenex.android.throwables;

import java.net.URI;

/**
 * These exceptions can be encountered when using the SDK, which includes network issues, parsing problems, etc.
 */
public class EdgeCommException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * One shared instance, with code -1 and an empty message, is returned by every exception that
     * has no error set.
     */
    private static final EdgeCommError DEFAULT = new EdgeCommError(-1, "");

    private URI uri = null;

    /**
     * This keeps -1 unless the int constructor is used. It is separate from the error's return
     * code.
     */
    private int code = -1;
    private EdgeCommError error;

    /**
     * Creates an EdgeCommException for a particular response code
     * 
     * @param code
     */
    public EdgeCommException(int code) {
        this.code = code;
    }

    /**
     * Creates a EdgeCommException for an EdgeCommError
     * 
     * @param error
     */
    public EdgeCommException(EdgeCommError error) {
        this.error = error;
    }

    public EdgeCommException(Exception ex) {
        super(ex);
    }

    public EdgeCommException(String message) {
        super(message);
    }

    public EdgeCommException(String msg, URI uri) {
        super(msg);
        this.uri = uri;
    }

    public URI getUri() {
        return uri;
    }

    /**
     * Gets the EdgeCommError associated with the request, if there is no associated EdgeCommError a default one is
     * returned
     * 
     * @see EdgeCommException#DEFAULT
     */
    public EdgeCommError getError() {
        // This never returns null, so callers can read getReturnCode() without a null check.
        return (error != null) ? error : EdgeCommException.DEFAULT;
    }

    public void setError(EdgeCommError error) {
        this.error = error;
    }

    public int getResponseCode() {
        return code;
    }
}
