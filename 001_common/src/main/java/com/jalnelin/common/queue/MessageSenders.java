/*
 * Gives shared do-nothing implementations of MessageSender and MessageSenderFactory. Each one is a
 * single enum constant, so every call returns the same instance. Every send and close call on it
 * returns at once and ignores its arguments.
 */
package com.jalnelin.common.queue;

public final class MessageSenders {
	
	private MessageSenders() {}
	
	@SuppressWarnings("unchecked")
	public static <M extends Message> MessageSender<M> noopSender() {
		// The unchecked cast works for any M because the instance never reads the message it is
		// given.
		return (MessageSender<M>) NoopMessageSender.INSTANCE;
	}
	
	public static MessageSenderFactory noopSenderFactory() {
		return NoopMessageSenderFactory.INSTANCE;
	}
	
	private enum NoopMessageSender implements MessageSender<Message> {
		INSTANCE;
		
		@Override
		public void close() {
		}
		
		@Override
		public void sendMessage(Message message) {
		}

		@Override
		public void sendMessage(Message message, Integer partition) {
		}
	}
	
	private enum NoopMessageSenderFactory implements MessageSenderFactory {
		INSTANCE;
		
		@Override
		@SuppressWarnings("unchecked")
		public <M extends Message> MessageSender<M> makeMessageSender(
				String source, MessageSerializer<? super M> serialiser) {
			// The destination and the serializer are ignored, and every call gets the same sender.
			return (MessageSender<M>) NoopMessageSender.INSTANCE;
		}
		
	}

}
