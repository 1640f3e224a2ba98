/*
 * Unchecked exception built from an UndeserializableTypedMessage; its text names the message ID,
 * the topic and a shortened copy of the payload.
 */
package com.jalnelin.common.broker.serialization;

import org.apache.commons.lang3.StringUtils;

/**
 * Should be thrown whenever a message cannot be successfully deserialized into a
 * TypedMessage object.
 */
public class MessageDeserializationException extends RuntimeException {
    
    /**
     * StringUtils.abbreviate counts the trailing "..." within this width, so a 1000-character
     * payload shows as its first 247 characters plus "...".
     */
    private static final int MAX_MSG_ABBREV_LENGTH = 250;

    public MessageDeserializationException(UndeserializableTypedMessage msg) {
        super(formatMessage(msg));
    }

    private static String formatMessage(UndeserializableTypedMessage msg) {
        String msgAbbrev = StringUtils.abbreviate(new String(msg.getMessage()), MAX_MSG_ABBREV_LENGTH);
        return String.format("Cannot deserialize Message[%s] sent to Topic[%s]: %s",
                msg.getMessageId(),
                msg.getTopic(),
                msgAbbrev);
    }
}
