/*
 * Persists failed messages and per-worker audit entries in two MongoDB collections obtained
 * through a capped-collection helper, with collection and index setup done under a lock shared by
 * all instances. Each call to store first upserts the audit entry, then saves the message as a
 * fresh document under a newly generated id, then flags the document under the caller's id as not
 * retryable. As a result, a message that is retried repeatedly leaves a chain of documents, and
 * each earlier copy has been flagged. Reads go through the two translators, which build the
 * queries and turn documents back into objects.
 */
package com.jalnelin.common.queue.kafka.retry;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Function;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.jalnelin.common.broker.utils.MongoCollectionsUtils;
import com.jalnelin.common.ids.IdGenerator;
import com.jalnelin.common.persistence.mongo.DatabasedMongo;
import com.jalnelin.common.persistence.mongo.MongoSequentialIdGenerator;
import com.mongodb.DBCollection;
import com.mongodb.DBCursor;
import com.mongodb.DBObject;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.LocalDate;

public class FailedMessagePersistenceStore {

    @VisibleForTesting
    static final String FAILED_MESSAGES_COLLECTION = "failedMessages";

    private static final String AUDIT_COLLECTION = "failedMessagesAudit";
    private static final double FAILED_MESSAGES_COLLECTION_MAX_SIZE_IN_GB_DEFAULT = 10d;
    private static final double AUDIT_COLLECTION_MAX_SIZE_IN_GB_DEFAULT = 1d;

    private final FailedMessageMongoTranslator failedMessageTranslator;
    private final FailedMessageAuditMongoTranslator auditTranslator;
    private final IdGenerator idGenerator;
    private final DBCollection failedMessagesCollection;
    private final DBCollection auditCollection;

    /**
     * Static, so every store instance in the JVM serializes its collection lookup and index
     * creation through this one lock instead of running them at the same time.
     */
    private static final Lock collectionCreationLock = new ReentrantLock();

    private FailedMessagePersistenceStore(
            DatabasedMongo mongo,
            FailedMessageMongoTranslator failedMessageMongoTranslator,
            FailedMessageAuditMongoTranslator auditMongoTranslator,
            double failedMessagesCollectionMaxSizeInGb,
            double auditCollectionMaxSizeInGb
    ) {
        Preconditions.checkNotNull(mongo);
        this.failedMessageTranslator = Preconditions.checkNotNull(failedMessageMongoTranslator);
        this.auditTranslator = Preconditions.checkNotNull(auditMongoTranslator);

        // Ids for new failed-message documents come from a sequential generator keyed on the audit
        // collection name, not on the failed messages collection.
        this.idGenerator = new MongoSequentialIdGenerator(mongo, AUDIT_COLLECTION);
        try {
            collectionCreationLock.lock();
            // The size limits are in gigabytes; create(mongo) passes 10 for failed messages and 1
            // for the audit collection.
            this.failedMessagesCollection = MongoCollectionsUtils.getCappedCollection(
                    mongo.database(), FAILED_MESSAGES_COLLECTION, failedMessagesCollectionMaxSizeInGb);
            this.auditCollection = MongoCollectionsUtils.getCappedCollection(
                    mongo.database(), AUDIT_COLLECTION, auditCollectionMaxSizeInGb);
            MongoCollectionsUtils.createIndices(failedMessagesCollection, failedMessageMongoTranslator.getIndices());
            MongoCollectionsUtils.createIndices(auditCollection, auditMongoTranslator.getIndices());
        } finally {
            collectionCreationLock.unlock();
        }
    }

    public static FailedMessagePersistenceStore create(DatabasedMongo mongo) {
        return new FailedMessagePersistenceStore(
                mongo,
                FailedMessageMongoTranslator.create(),
                FailedMessageAuditMongoTranslator.create(),
                FAILED_MESSAGES_COLLECTION_MAX_SIZE_IN_GB_DEFAULT,
                AUDIT_COLLECTION_MAX_SIZE_IN_GB_DEFAULT);
    }

    @VisibleForTesting
    static FailedMessagePersistenceStore create(
            DatabasedMongo mongo,
            double failedMessagesCollectionMaxSizeInGb,
            double auditCollectionMaxSizeInGb
    ) {
        return new FailedMessagePersistenceStore(
                mongo,
                FailedMessageMongoTranslator.create(),
                FailedMessageAuditMongoTranslator.create(),
                failedMessagesCollectionMaxSizeInGb,
                auditCollectionMaxSizeInGb);
    }

    /**
     * The order matters: the audit entry is counted before the new copy is written, and the
     * caller's id is flagged last. A message with no id yet only gets the audit update and the new
     * copy, because markNonRetryable ignores null.
     */
    public void store(FailedMessage message) {
        storeAuditEntryForFailedMessage(message);
        // the message is saved as a new entry, so the previous entry stops being retried
        storeFailedMessage(message);
        markNonRetryable(message.getId());
    }

    /**
     * Documents are converted lazily while the caller iterates, so the reads happen inside the
     * caller's loop, not in this method.
     */
    public Iterable<FailedMessage> getMessagesToRetry(String workerName, Integer maxRetryAttempts) {
        DBObject query = failedMessageTranslator.getQueryForMessagesToRetry(workerName, maxRetryAttempts);
        DBCursor cursor = failedMessagesCollection.find(query);
        return Iterables.transform(cursor, new Function<DBObject, FailedMessage>() {
            @Override
            public FailedMessage apply(DBObject input) {
                return failedMessageTranslator.fromDbObject(input);
            }
        });
    }

    /**
     * Looks up at most one entry for the worker and day; returns absent when none matches.
     */
    public Optional<FailedMessagesAuditEntry> getFailedMessagesAuditEntry(String workerName, LocalDate date) {
        DBObject query = auditTranslator.getSingleAuditEntryQuery(workerName, date);
        DBObject dbObject = auditCollection.findOne(query);
        if (dbObject == null) {
            return Optional.absent();
        }
        return Optional.of(auditTranslator.fromDbObject(dbObject));
    }

    private void storeAuditEntryForFailedMessage(FailedMessage message) {
        FailedMessageAuditMongoTranslator.Update update = auditTranslator.toDbObject(message);
        // Upsert true and multi false: the entry is created if the query matches nothing, and at
        // most one document is changed.
        auditCollection.update(update.getQuery(), update.getUpdate(), true, false);
    }

    private void storeFailedMessage(FailedMessage message) {
        // Every save gets a new id from the generator, so this inserts a new document rather than
        // overwriting the one the message came from.
        FailedMessage newMessage = message.copyWithId(idGenerator.generateRaw(), FailedMessage.class);
        DBObject dbObject = failedMessageTranslator.toDbObject(newMessage);
        failedMessagesCollection.save(dbObject);
    }

    /**
     * Public because the retry policy also calls it directly once a message is out of attempts; a
     * null id is a no-op.
     */
    public void markNonRetryable(Long id) {
        if (id != null) {
            failedMessagesCollection.update(failedMessageTranslator.findById(id), failedMessageTranslator.setRetryableFalse());
        }
    }
}
