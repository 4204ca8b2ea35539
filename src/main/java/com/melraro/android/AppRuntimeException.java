/*
 * Unchecked exception that carries only a message, handed straight to RuntimeException.
 */
package com.melraro.android;

public class AppRuntimeException extends RuntimeException {
    public AppRuntimeException(String detailMessage) {
        super(detailMessage);
    }
}
