/*
 * Converts FailedMessage records to MongoDB documents and back, and supplies the queries and
 * indexes used for retries. toDbObject adds the retryable flag and the lowercase status string to
 * the base document. fromDbObject rebuilds every field, decoding the key and message bytes from
 * Base64 text. getQueryForMessagesToRetry picks a worker's failed, retryable records that have
 * fewer attempts than a limit, and setRetryableFalse gives the $set document that stops later
 * retries.
 */
package com.jalnelin.common.queue.kafka.retry;

import com.google.common.collect.ImmutableList;
import com.jalnelin.common.persistence.mongo.MongoBuilders;
import com.jalnelin.common.persistence.translator.TranslatorUtils;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import org.apache.commons.codec.binary.Base64;

public class FailedMessageMongoTranslator extends FailedMessageBaseMongoTranslator {

    private static final String RETRYABLE = "retryable";
    private static final String STATUS = "status";

    protected FailedMessageMongoTranslator() {
    }

    public static FailedMessageMongoTranslator create() {
        return new FailedMessageMongoTranslator();
    }

    public DBObject toDbObject(FailedMessage message) {
        DBObject dbObject = super.toDbObject(message);
        TranslatorUtils.from(dbObject, RETRYABLE, message.getRetryable());
        // The lowercase status string is stored, which is the form fromStatus in fromDbObject
        // expects.
        TranslatorUtils.from(dbObject, STATUS, message.getStatus().getStatus());
        return dbObject;
    }

    /**
     * Commons Codec's decodeBase64 reads both the URL-safe and the standard alphabet, so it can
     * read the URL-safe text from encodeMessage. An unknown status string makes this throw
     * IllegalArgumentException.
     */
    public FailedMessage fromDbObject(DBObject dbObject) {
        return FailedMessage.builder()
                .withId(TranslatorUtils.toLong(dbObject, "_id"))
                .withCreationDate(TranslatorUtils.toDateTime(dbObject, CREATION_DATE))
                .withLastRetryDate(TranslatorUtils.toDateTime(dbObject, LAST_RETRY_DATE))
                .withRetryable(TranslatorUtils.toBoolean(dbObject, RETRYABLE))
                .withStatus(FailedMessage.Status.fromStatus(TranslatorUtils.toString(dbObject, STATUS)))
                .withAttempts(TranslatorUtils.toInteger(dbObject, ATTEMPTS))
                .withWorkerName(TranslatorUtils.toString(dbObject, WORKER_NAME))
                .withMessageKey(Base64.decodeBase64(TranslatorUtils.toString(dbObject, MESSAGE_KEY)))
                .withMessage(Base64.decodeBase64(TranslatorUtils.toString(dbObject, MESSAGE)))
                .build();
    }

    /**
     * The first compound index covers the worker, status, attempts and retryable fields of
     * getQueryForMessagesToRetry, and the other two cover status-based lookups.
     */
    @Override
    public ImmutableList<DBObject> getIndices() {
        return ImmutableList.of(
                getIndex(WORKER_NAME, STATUS, ATTEMPTS, RETRYABLE),
                getIndex(STATUS, ATTEMPTS),
                getIndex(STATUS, RETRYABLE)
        );
    }

    /**
     * The text form chosen here must stay decodable by the Base64 calls in fromDbObject.
     */
    @Override
    protected String encodeMessage(byte[] message) {
        return Base64.encodeBase64URLSafeString(message);
    }

    /**
     * With maxRetryAttempts 3, failed retryable records for the worker at 1 or 2 attempts match,
     * and a record at 3 attempts does not.
     */
    public DBObject getQueryForMessagesToRetry(String workerName, Integer maxRetryAttempts) {
        return MongoBuilders.where()
                .fieldEquals(WORKER_NAME, workerName)
                .fieldEquals(STATUS, FailedMessage.Status.FAILED.getStatus())
                .fieldLessThan(ATTEMPTS, maxRetryAttempts)
                .fieldEquals(RETRYABLE, true)
                .build();
    }

    /**
     * This is only the update half: it sets retryable to false, and the caller supplies the query
     * that selects the documents.
     */
    public DBObject setRetryableFalse() {
        return new BasicDBObject().append("$set", new BasicDBObject().append(RETRYABLE, false));
    }
}
