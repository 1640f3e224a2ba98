/*
 * MessageSender whose close and both sendMessage overloads do nothing, so every message passed in
 * is dropped without error.
 */
package com.jalnelin.common.broker;

import com.jalnelin.common.queue.Message;
import com.jalnelin.common.queue.MessageSender;
import com.jalnelin.common.queue.MessagingException;

public class NoOpMessageSender<T extends Message> implements MessageSender<T> {

    @Override
    public void close() throws Exception {
    }

    @Override
    public void sendMessage(T message) throws MessagingException {
    }

    @Override
    public void sendMessage(T message, Integer partition) {
    }
}
