/*
 * Creates a MessageSender for a destination that uses the given serializer.
 */
package com.jalnelin.common.queue;

public interface MessageSenderFactory {

	<M extends Message> MessageSender<M> makeMessageSender(String destination, MessageSerializer<? super M> serialiser);
}
