/*
 * A MessagingException subtype with no message or cause of its own.
 */
package com.jalnelin.common.queue;

public class MessageSerializationException extends MessagingException {
}
