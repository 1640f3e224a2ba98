package com.jalnelin.common.queue;

import com.jalnelin.common.time.Timestamp;

/**
 * {@link Message} subclasses should provide the following:
 * <ul>
 * <li> Private fields (preferably {@code private final}).
 * <li> A public constructor which initialises these fields (with null checks).
 * <li> Public, non-static getters for each of the fields (and no others).
 * <li> A {@code getMessageType} method, returning a constant string (e.g. "message.type").
 * <li> A {@code getVersion} method, returning a constant number (e.g. "1").
 * <li> A static {@code messageId(Things, Version, [other args])} method, returning a string.
 * <li> An {@code equals} override to check that each field is equal.
 * <li> A {@code hashCode} override which is biased by all fields, e.g. {@code Objects.hash(field1, field2, field3)}.
 * <li> A {@code toString} override helpful for debugging.
 * </ul>
 * New message subclasses should be tested with regard to JSON serialization, including any self-references.
 */
public interface Message {

	/**
	 * Must be non-null for AbstractMessage subclasses, whose equals and hashCode use this value
	 * alone.
	 */
	String getMessageId();
	
	/**
	 * Required non-null by AbstractMessage and written to JSON as the timestamp property.
	 */
	Timestamp getTimestamp();
	
}
