/*
 * Unchecked send failure that carries the underlying error as its cause.
 */
package com.jalnelin.common.broker.producer;

public class SendingFailedException extends RuntimeException {

    public SendingFailedException(String message, Throwable cause) {
        super(message, cause);
    }
}
