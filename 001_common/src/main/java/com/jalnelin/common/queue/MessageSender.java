package com.jalnelin.common.queue;

import com.jalnelin.common.broker.KafkaUtils;

public interface MessageSender<M extends Message> extends AutoCloseable {

	void sendMessage(M message) throws MessagingException;
	
	@Deprecated
	void sendMessage(M message, Integer partition);

	/**
	 * The message will be published to the same broker partition (as defined
	 * by the `destination` param in {@link MessageSenderFactory#makeMessageSender})
	 * specified by the given `partitionKey`.
	 */
	@Deprecated
	default void sendMessage(M message, byte[] partitionKey) throws MessagingException {
		// The key is mapped to a partition number by KafkaUtils.convertPartition and sent through
		// the deprecated partition overload.
		sendMessage(message, KafkaUtils.convertPartition(partitionKey));
	}
}
