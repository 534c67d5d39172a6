package com.github.cysato.open.http.exception;

/**
 * Thrown when a request can't be built or sent.
 */
public class HttpRuntimeException extends RuntimeException {

    public HttpRuntimeException(String message) {
        super(message);
    }

    public HttpRuntimeException(Throwable cause) {
        super(cause);
    }

    public HttpRuntimeException(String message, Throwable cause) {
        super(message, cause);
    }
}
