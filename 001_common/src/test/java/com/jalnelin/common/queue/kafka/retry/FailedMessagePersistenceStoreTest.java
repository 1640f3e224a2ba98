/*
 * Checks the Mongo side of persistent retry. Sequential ids are shared per sequence name across
 * generator instances. Daily audit entries count one worker's failures by attempt number. The
 * retry query picks only failed, retryable messages of the worker below the attempt limit. The
 * translator round-trips, and a non-capped collection already present is refused. The message
 * helper supplies a complete retryable failure, which each test adjusts.
 */
package com.jalnelin.common.queue.kafka.retry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.common.collect.ImmutableList;
import com.jalnelin.common.persistence.MongoTestHelper;
import com.jalnelin.common.persistence.mongo.DatabasedMongo;
import com.jalnelin.common.persistence.mongo.MongoSequentialIdGenerator;
import com.mongodb.BasicDBObject;

import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class FailedMessagePersistenceStoreTest {

    private final DatabasedMongo db = MongoTestHelper.anEmptyTestDatabase();

    @Test
    void idsAscendInOneSequencePerName() {
        MongoSequentialIdGenerator first = new MongoSequentialIdGenerator(db, "a");
        MongoSequentialIdGenerator sameName = new MongoSequentialIdGenerator(db, "a");
        MongoSequentialIdGenerator otherName = new MongoSequentialIdGenerator(db, "b");

        // Name "a" counts 1, 2, 3 across both of its generators; "b" has its own sequence starting
        // at 1.
        assertEquals(List.of(1L, 2L, 1L, 3L),
                List.of(first.generateRaw(), sameName.generateRaw(), otherName.generateRaw(), first.generateRaw()));
    }

    @Test
    void failuresOfTheDayAreCountedPerWorkerByAttempts() {
        FailedMessagePersistenceStore store = FailedMessagePersistenceStore.create(db);
        // Worker "w" gets attempts 1 to 6, and "other" gets one failure that must not be counted
        // for "w".
        for (int attempts = 1; attempts <= 6; attempts++) {
            store.store(message("w", attempts).build());
        }
        store.store(message("other", 1).build());

        LocalDate today = LocalDate.now(DateTimeZone.UTC);
        FailedMessagesAuditEntry entry = store.getFailedMessagesAuditEntry("w", today).get();
        // Attempts 1 to 4 are one each, while attempts 5 and 6 both fall into the last bucket: 2.
        assertEquals(List.of(1L, 1L, 1L, 1L, 2L), List.of(entry.getNumOfMessagesWithAttempts1(),
                entry.getNumOfMessagesWithAttempts2(), entry.getNumOfMessagesWithAttempts3(),
                entry.getNumOfMessagesWithAttempts4(), entry.getNumOfMessagesWithAttempts5OrMore()));
        // The entry is for the current UTC day, even though the messages carry a fixed creation
        // date.
        assertEquals(today, entry.getDate());
        // No entry exists for the day before.
        assertFalse(store.getFailedMessagesAuditEntry("w", today.minusDays(1)).isPresent());
    }

    @Test
    void onlyFailedRetryableMessagesOfTheWorkerUnderTheAttemptLimitAreRetried() {
        FailedMessagePersistenceStore store = FailedMessagePersistenceStore.create(db);
        // Attempts 4 is under the limit and attempts 5 is not, as the single result requires. The
        // succeeded, non-retryable and other-worker messages are excluded too.
        FailedMessage due = message("w", 4).build();
        store.store(due);
        store.store(message("w", 5).build());
        store.store(message("w", 1).withSuccess().build());
        store.store(message("w", 1).withRetryable(false).build());
        store.store(message("other", 1).build());

        List<FailedMessage> toRetry = ImmutableList.copyOf(store.getMessagesToRetry("w", PersistentRetryPolicy.MAX_RETRY_ATTEMPTS));

        assertEquals(1, toRetry.size());
        // The store assigns an id; copyWithId(null) drops it so the result compares equal to the
        // message as built.
        assertEquals(due, toRetry.get(0).copyWithId(null));
    }

    @Test
    void theTranslatorReadsBackWhatItWrites() {
        FailedMessageMongoTranslator translator = FailedMessageMongoTranslator.create();
        FailedMessage message = message("w", 3).withId(7L).build();

        // The round trip keeps every field, including id 7.
        assertEquals(message, translator.fromDbObject(translator.toDbObject(message)));
    }

    @Test
    void anExistingCollectionThatIsNotCappedIsRefused() {
        // Pre-creates the collection without capped options, so create() finds it non-capped and
        // throws.
        db.database().createCollection(FailedMessagePersistenceStore.FAILED_MESSAGES_COLLECTION, new BasicDBObject());

        assertThrows(IllegalStateException.class, () -> FailedMessagePersistenceStore.create(db));
    }

    /**
     * A retryable failure with fixed dates, key and JSON body; callers change attempts, status,
     * retryable flag or id.
     */
    private static FailedMessage.Builder message(String workerName, int attempts) {
        return FailedMessage.builder()
                .withWorkerName(workerName)
                .withAttempts(attempts)
                .withRetryable(true)
                .withFailure()
                .withCreationDate(new DateTime(1_700_000_000_000L, DateTimeZone.UTC))
                .withLastRetryDate(new DateTime(1_700_000_100_000L, DateTimeZone.UTC))
                .withMessageKey(new byte[] {1, 2, 3})
                .withMessage("{\"a\":1}".getBytes());
    }
}
