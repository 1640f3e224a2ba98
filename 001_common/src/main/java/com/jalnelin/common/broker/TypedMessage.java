package com.jalnelin.common.broker;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.jalnelin.common.queue.Message;
import com.jalnelin.common.time.Timestamp;

import java.util.UUID;

/**
 * Base of every message sent through the broker. The JSON form names the concrete class, so a
 * message is read back as the subclass that was sent.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.CLASS, include = JsonTypeInfo.As.PROPERTY)
public class TypedMessage implements Message {

    /**
     * Every instance gets a new random id and the creation time, so a message is identified by its
     * id.
     */
    private String messageId;
    private Timestamp timestamp;

    /**
     * A fresh random message id, stamped with the current time.
     */
    public TypedMessage() {
        this.messageId = UUID.randomUUID().toString();
        // The time of creation, not of sending.
        this.timestamp = Timestamp.now();
    }

    @Override
    public String getMessageId() {
        return messageId;
    }

    @Override
    public Timestamp getTimestamp() {
        return timestamp;
    }

    /**
     * The record key when no partition is given, so every send of one message goes to one
     * partition.
     */
    @JsonIgnore
    public String getOrderKey() {
        // The message id differs per message, so messages without a partition spread over
        // partitions. A subclass may override this to group related messages.
        return messageId;
    }
}
