package com.obvovio.framework.core.exception;

/**
 * Checked exception for a failed exchange with another component over the bus.
 */
public class CommunicationException extends Exception {

    public CommunicationException(String message) {
        super(message);
    }

    public CommunicationException(Throwable cause) {
        super(cause);
    }
}
