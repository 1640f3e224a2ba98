/*
 * Checks persistent retry end to end. Every consumer has one thread, a 50 ms in-memory back-off, a
 * Mongo store for persistent retry and a 300 ms persistent back-off. A message that outlasts the
 * in-memory retries is stored as a failed document, audited and retried from the store. A retry
 * that succeeds retires the stored failure; a retry that keeps failing ends in the dead letter
 * queue. Documents are read in _id order to follow that sequence.
 */
package com.jalnelin.common.queue.kafka.retry;

import static com.jalnelin.common.broker.KafkaTestSupport.BROKERS;
import static com.jalnelin.common.broker.KafkaTestSupport.FAST;
import static com.jalnelin.common.broker.KafkaTestSupport.SYSTEM;
import static com.jalnelin.common.broker.KafkaTestSupport.awaitPositioned;
import static com.jalnelin.common.broker.KafkaTestSupport.uniqueTopic;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalnelin.common.broker.KafkaBrokerFactory;
import com.jalnelin.common.broker.Ping;
import com.jalnelin.common.broker.consumer.BrokerConsumerConfig;
import com.jalnelin.common.broker.consumer.BrokerConsumerService;
import com.jalnelin.common.broker.consumer.dlq.DeadLetterQueueStore;
import com.jalnelin.common.persistence.MongoTestHelper;
import com.jalnelin.common.persistence.mongo.DatabasedMongo;
import com.jalnelin.common.queue.MessageSender;
import com.jalnelin.common.queue.Worker;
import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.junit.jupiter.api.Test;

class PersistentRetryTest {

    private final KafkaBrokerFactory factory = new KafkaBrokerFactory(BROKERS, SYSTEM);
    private final DatabasedMongo db = MongoTestHelper.anEmptyTestDatabase();
    private final String topic = uniqueTopic();
    /**
     * The name the store and audit record for this consumer.
     */
    private final String workerName = SYSTEM + "-" + topic;
    private final AtomicInteger calls = new AtomicInteger();

    @Test
    void aMessageFailingPastTheInMemoryRetriesIsStoredAuditedAndRetriedUntilItSucceeds() throws Exception {
        // the original attempt and three in-memory retries fail, the first persistent retry succeeds
        BrokerConsumerService<Ping> service = consume(BrokerConsumerConfig.builder(), message -> {
            // Calls 1 to 4 throw; call 5 passes.
            if (calls.incrementAndGet() <= 4) {
                throw new IllegalStateException("not yet");
            }
        });

        send();
        // the retry is over once the first entry is retired; stopping earlier interrupts its store
        await().atMost(Duration.ofSeconds(30)).until(() -> failedMessages().size() == 2
                && Boolean.FALSE.equals(failedMessages().get(0).get("retryable")));
        service.stopAsync().awaitTerminated();

        // 1 original call, 3 in-memory retries and 1 persistent retry.
        assertEquals(5, calls.get());
        List<DBObject> stored = failedMessages();
        // The first document is the failure: attempts 1, retired by setting retryable to false.
        // The success is a second document with attempts 2, not an update of the first.
        assertEquals(List.of("failed", 1, false), List.of(stored.get(0).get("status"), stored.get(0).get("attempts"), stored.get(0).get("retryable")));
        assertEquals(List.of("succeeded", 2), List.of(stored.get(1).get("status"), stored.get(1).get("attempts")));
        FailedMessagesAuditEntry audit = FailedMessagePersistenceStore.create(db)
                .getFailedMessagesAuditEntry(workerName, LocalDate.now(DateTimeZone.UTC)).get();
        // One message each with 1 and 2 attempts (the success is counted too) and none with 3.
        assertEquals(List.of(1L, 1L, 0L), List.of(audit.getNumOfMessagesWithAttempts1(),
                audit.getNumOfMessagesWithAttempts2(), audit.getNumOfMessagesWithAttempts3()));
    }

    @Test
    void aMessageThatKeepsFailingStopsAfterTheLastAttemptAndGoesToTheDeadLetterQueue() throws Exception {
        // Adds a dead letter database to the same consumer setup.
        BrokerConsumerService<Ping> service = consume(BrokerConsumerConfig.builder().withDeadLetterQueueDatabase(db), message -> {
            calls.incrementAndGet();
            throw new IllegalStateException("never");
        });

        send();
        await().atMost(Duration.ofSeconds(30)).until(() -> db.database().getCollection(DeadLetterQueueStore.DLQ_COLLECTION_NAME).count() == 1);
        // An extra second after the dead letter appears, so a further retry would show in the call
        // count.
        Thread.sleep(1000);
        service.stopAsync().awaitTerminated();

        DBObject deadLetter = db.database().getCollection(DeadLetterQueueStore.DLQ_COLLECTION_NAME).findOne();
        // The dead letter carries the final attempt number.
        assertEquals(PersistentRetryPolicy.MAX_RETRY_ATTEMPTS, deadLetter.get("attempts"));
        // The first stored failure has attempts 1, so persistent retries run attempts 2 to MAX,
        // adding MAX − 1 calls to the original and 3 in-memory ones.
        assertEquals(1 + 3 + PersistentRetryPolicy.MAX_RETRY_ATTEMPTS - 1, calls.get());
        // Nothing is left for the scheduler to pick up.
        assertFalse(FailedMessagePersistenceStore.create(db)
                .getMessagesToRetry(workerName, PersistentRetryPolicy.MAX_RETRY_ATTEMPTS).iterator().hasNext());
    }

    /**
     * Adds the shared retry settings to the given builder, starts the service and waits until it
     * is positioned before returning.
     */
    private BrokerConsumerService<Ping> consume(BrokerConsumerConfig.BrokerConsumerConfigBuilder builder, Worker<Ping> worker) {
        BrokerConsumerConfig config = builder.withConsumersCount(1)
                .withInMemoryRetyingBackOff(Duration.ofMillis(50))
                .withMongoForPersistentRetryPolicy(db)
                .withPersistentRetyingBackOff(Duration.ofMillis(300))
                .build();
        BrokerConsumerService<Ping> service = factory.createConsumer(topic, worker, config);
        service.startAsync().awaitRunning();
        awaitPositioned(topic, config);
        return service;
    }

    private void send() throws Exception {
        try (MessageSender<Ping> sender = factory.createProducer(topic, FAST)) {
            sender.sendMessage(new Ping("p"));
        }
    }

    /**
     * Ascending _id gives the order the documents were stored in, so the original failure comes
     * first.
     */
    private List<DBObject> failedMessages() {
        return db.database().getCollection(FailedMessagePersistenceStore.FAILED_MESSAGES_COLLECTION)
                .find().sort(new BasicDBObject("_id", 1)).toArray();
    }
}
