/*
 * Maps the common failed-message fields to Mongo document keys. The key is written as URL-safe
 * Base64, while each subclass chooses the payload encoding through encodeMessage. It also builds
 * an _id equality query and ascending index specifications for subclasses to return from
 * getIndices.
 */
package com.jalnelin.common.queue.kafka.retry;

import com.google.common.collect.ImmutableList;
import com.jalnelin.common.persistence.mongo.MongoBuilders;
import com.jalnelin.common.persistence.translator.TranslatorUtils;
import com.jalnelin.common.persistent.FailedMessageBase;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import org.apache.commons.codec.binary.Base64;

/**
 * Base class for Mongo translators for subclasses of {@link FailedMessageBase}.
 * <p>
 * NOTE: subclasses should implement encodeMessage. This should transform the raw byte[]
 * message into a Mongo compatible representation.
 */
public abstract class FailedMessageBaseMongoTranslator {

    public static final String CREATION_DATE = "creationDate";

    public static final String LAST_RETRY_DATE = "lastRetryDate";

    public static final String ATTEMPTS = "attempts";

    public static final String MESSAGE_KEY = "messageKey";

    /**
     * These are package-private, so only translators in this package refer to them.
     */
    static final String WORKER_NAME = "workerName";

    static final String MESSAGE = "message";


    public DBObject toDbObject(FailedMessageBase message) {
        BasicDBObject dbObject = new BasicDBObject();
        // The message id becomes the document's _id and may be null.
        dbObject.put("_id", message.getId());
        TranslatorUtils.fromDateTime(dbObject, CREATION_DATE, message.getCreationDate());
        TranslatorUtils.fromDateTime(dbObject, LAST_RETRY_DATE, message.getLastRetryDate());
        TranslatorUtils.from(dbObject, ATTEMPTS, message.getAttempts());
        TranslatorUtils.from(dbObject, WORKER_NAME, message.getWorkerName());
        // URL-safe Base64 without padding, e.g. a 3-byte key becomes 4 characters.
        TranslatorUtils.from(dbObject, MESSAGE_KEY, Base64.encodeBase64URLSafeString(message.getMessageKey()));
        TranslatorUtils.from(dbObject, MESSAGE, encodeMessage(message.getMessage()));
        return dbObject;
    }

    public DBObject findById(Long id) {
        // longValue unboxes the id, so a null id throws NullPointerException.
        return MongoBuilders.where().fieldEquals("_id", id.longValue()).build();
    }

    public abstract ImmutableList<DBObject> getIndices();

    /**
     * Each field is added in the given order with value 1 (ascending), e.g. ("workerName",
     * "attempts") gives {workerName: 1, attempts: 1}; the order defines the compound index.
     */
    protected DBObject getIndex(String... fieldName) {
        final BasicDBObject index = new BasicDBObject();
        for(String field : fieldName) {
            index.append(field, 1);
        }
        return index;
    }

    protected abstract String encodeMessage(byte[] message);
}
