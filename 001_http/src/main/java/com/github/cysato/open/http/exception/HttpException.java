package com.github.cysato.open.http.exception;

/**
 * Thrown for an unusable response, such as a status other than 200 in bodyIfSuccess.
 */
public class HttpException extends RuntimeException {

    public HttpException(String message) {
        super(message);
    }

    public HttpException(String message, Throwable cause) {
        super(message, cause);
    }
}
