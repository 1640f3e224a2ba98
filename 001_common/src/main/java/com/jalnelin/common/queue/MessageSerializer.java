/*
 * Converts a message to bytes and back, with a checked failure each way.
 */
package com.jalnelin.common.queue;

public interface MessageSerializer<M extends Message> {

	byte[] serialize(M message) throws MessageSerializationException;
	
	M deserialize(byte[] data) throws MessageDeserializationException;

}
