/*
 * Base for messages that carry a required message ID and timestamp and can be created from JSON
 * through the annotated constructor. Equality, hash code and toString are all based on the message
 * ID alone. These three methods are final for getters, equals and hashCode, so subclasses cannot
 * add their own fields to them.
 */
package com.jalnelin.common.queue;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.jalnelin.common.time.Timestamp;

@Deprecated
public abstract class AbstractMessage implements Message {
	
	private final String messageId;
	private final Timestamp timestamp;
	
	@JsonCreator
	public AbstractMessage(@JsonProperty("messageId") String messageId, @JsonProperty("timestamp") Timestamp timestamp) {
		// Both checks run for JSON input too, so a payload without messageId or timestamp fails
		// with NullPointerException.
		this.messageId = Preconditions.checkNotNull(messageId, "null messageId");
		this.timestamp = Preconditions.checkNotNull(timestamp, "null timestamp");
	}

	@JsonProperty("messageId")
	@Override
	public final String getMessageId() {
		return messageId;
	}
	
	@JsonProperty("timestamp")
	@Override
	public final Timestamp getTimestamp() {
		return timestamp;
	}
	
	@Override
	public final boolean equals(Object that) {
		if (this == that) return true;
		if (that instanceof Message) {
			// Any Message is compared by its message ID alone
			Message other = (Message) that;
			return messageId.equals(other.getMessageId());
		} else {
			return false;
		}
	}
	
	@Override
	public final int hashCode() {
		// The hash uses only messageId, which matches equals, so two messages with the same ID
		// fall in the same hash bucket.
		return messageId.hashCode();
	}
	
	@Override
	public String toString() {
		return messageId;
	}

}
