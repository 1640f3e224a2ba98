package com.jalnelin.common.broker.serialization;

import com.jalnelin.common.broker.TypedMessage;

import java.util.Arrays;

/**
 * Stands for record bytes that could not be read as a TypedMessage, with the topic they came from.
 */
public class UndeserializableTypedMessage extends TypedMessage {

    private final String topic;
    private final byte[] message;

    public UndeserializableTypedMessage(String topic, byte[] data) {
        this.topic = topic;
        // The bytes are copied here and in getMessage, so no caller's array can alter the kept
        // bytes. Null data throws here.
        this.message = Arrays.copyOf(data, data.length);
    }

    public String getTopic() {
        return topic;
    }

    public byte[] getMessage() {
        return Arrays.copyOf(message, message.length);
    }
}
