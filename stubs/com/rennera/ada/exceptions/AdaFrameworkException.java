// Small working replacement of the ORM com.rennera.ada (outside code that can't be had),
// written from the app's callers.
package com.rennera.ada.exceptions;

/** Thrown when a database operation of the ORM fails. */
public class AdaFrameworkException extends Exception {
    public AdaFrameworkException(String message) {
        super(message);
    }

    public AdaFrameworkException(String message, Throwable cause) {
        super(message, cause);
    }

    public AdaFrameworkException(Throwable cause) {
        super(cause);
    }
}
