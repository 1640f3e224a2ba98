/*
 * Converts dead-letter messages to Mongo documents by adding an error field to the base fields,
 * storing the payload as UTF-8 text, and declaring the indexes.
 */
package com.jalnelin.common.queue.kafka.retry;

import com.google.common.collect.ImmutableList;
import com.jalnelin.common.broker.consumer.dlq.DeadLetterMessage;
import com.jalnelin.common.persistence.translator.TranslatorUtils;
import com.mongodb.DBObject;

import org.apache.commons.codec.binary.StringUtils;

/**
 * Mongo translator implementation for {@link DeadLetterMessage}s.
 */
public class DeadLetterMessageMongoTranslator extends FailedMessageBaseMongoTranslator {

    private static final String ERROR = "error";

    /**
     * This overloads the base method rather than overriding it, so a call through a
     * FailedMessageBase reference skips the error field.
     */
    public DBObject toDbObject(DeadLetterMessage message) {
        DBObject dbObject = super.toDbObject(message);
        TranslatorUtils.from(dbObject, ERROR, message.getError());
        return dbObject;
    }

    @Override
    protected String encodeMessage(byte[] message) {
        // The payload bytes are decoded as UTF-8 text instead of Base64, so the stored message can
        // be read directly.
        return StringUtils.newStringUtf8(message);
    }

    @Override
    public ImmutableList<DBObject> getIndices() {
        // This declares a compound ascending index on workerName then attempts, plus a separate
        // index on attempts alone.
        return ImmutableList.of(
                getIndex(FailedMessageBaseMongoTranslator.WORKER_NAME, FailedMessageBaseMongoTranslator.ATTEMPTS),
                getIndex(FailedMessageBaseMongoTranslator.ATTEMPTS));
    }
}
