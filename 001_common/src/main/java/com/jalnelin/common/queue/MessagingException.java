/*
 * Checked base exception of the messaging layer. Each constructor passes its arguments straight to
 * the matching Exception constructor.
 */
package com.jalnelin.common.queue;

public class MessagingException extends Exception {

    public MessagingException() {
        super();
    }

    /**
     * Lets a caller turn off suppression and stack-trace capture.
     */
    public MessagingException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }

    public MessagingException(String message, Throwable cause) {
        super(message, cause);
    }

    public MessagingException(String message) {
        super(message);
    }

    public MessagingException(Throwable cause) {
        super(cause);
    }
}
