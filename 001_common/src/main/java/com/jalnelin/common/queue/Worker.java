package com.jalnelin.common.queue;

/**
 * {@link Worker} subclasses should provide the following:
 * <ul>
 * <li> They may optionally be parameterised by a {@link Message} subtype (if
 * not, the {@link Worker} should handle any {@link Message}).
 * <li> They should implement {@link #process} by carrying out a processing
 * step, sending appropriate messages, updating persistence, etc.
 * <li> {@link RecoverableException} should be thrown when the worker could
 * succeed in the next step if it merely retries the same message at some later
 * point, {@link UnrecoverableException} when the worker would fail when retrying.  
 * </ul>
 */
public interface Worker<M extends Message> {

	void process(M message) throws RecoverableException;
	
	/**
	 * Converts RecoverableException into a RuntimeException naming the message class and ID; any
	 * other exception propagates unchanged.
	 */
	default void processSafely(M message) {
		try {
			process(message);
		} catch (RecoverableException e) {
			throw new RuntimeException(
				String.format("Could not process message %s: %s", message.getClass().getName(), message.getMessageId()), e);
		}
	}
	
}
