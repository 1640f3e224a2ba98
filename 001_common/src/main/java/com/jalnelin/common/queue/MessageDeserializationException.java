/*
 * Checked-style messaging exception for data that cannot be turned back into a Message. Each
 * constructor passes its arguments unchanged to the matching MessagingException constructor.
 */
package com.jalnelin.common.queue;

public class MessageDeserializationException extends MessagingException {

    public MessageDeserializationException() {
        super();
    }

    public MessageDeserializationException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public MessageDeserializationException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessageDeserializationException(String message) {
        super(message);
    }

    public MessageDeserializationException(Throwable cause) {
        super(cause);
    }
}
