/*
 * Checks the dead letter queue stored in Mongo. The first test runs a Kafka consumer whose worker
 * always fails. It waits for the single stored document and checks its fields: worker name,
 * encoded key, JSON message, creation date, attempts and error text with stack trace. The second
 * test drives DeadLetterQueueMessageProcessor directly. It shows that the failure is stored and
 * then rethrown to the caller.
 */
package com.jalnelin.common.queue.kafka.retry;

import static com.jalnelin.common.broker.KafkaTestSupport.BROKERS;
import static com.jalnelin.common.broker.KafkaTestSupport.FAST;
import static com.jalnelin.common.broker.KafkaTestSupport.SYSTEM;
import static com.jalnelin.common.broker.KafkaTestSupport.awaitPositioned;
import static com.jalnelin.common.broker.KafkaTestSupport.uniqueTopic;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalnelin.common.broker.KafkaBrokerFactory;
import com.jalnelin.common.broker.Ping;
import com.jalnelin.common.broker.consumer.BrokerConsumerConfig;
import com.jalnelin.common.broker.consumer.BrokerConsumerService;
import com.jalnelin.common.broker.consumer.dlq.DeadLetterQueueStore;
import com.jalnelin.common.broker.consumer.processor.DeadLetterQueueMessageProcessor;
import com.jalnelin.common.broker.consumer.processor.record.ProcessingRecord;
import com.jalnelin.common.persistence.MongoTestHelper;
import com.jalnelin.common.persistence.mongo.DatabasedMongo;
import com.jalnelin.common.queue.MessageSender;
import com.mongodb.DBCollection;
import com.mongodb.DBObject;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Date;

import org.apache.commons.codec.binary.Base64;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.junit.jupiter.api.Test;

class DeadLetterQueueTest {

    /**
     * A fresh, empty database per test instance.
     */
    private final DatabasedMongo db = MongoTestHelper.anEmptyTestDatabase();

    @Test
    void aMessageFailingEveryLayerIsStoredWithItsError() throws Exception {
        String topic = uniqueTopic();
        // the DLQ is switched on in the factory's default config, the caller passes a config of its own
        KafkaBrokerFactory factory = new KafkaBrokerFactory(BROKERS, SYSTEM, BrokerConsumerConfig.builder()
                .withDeadLetterQueueEnabled(true).withDeadLetterQueueDatabase(db).build());
        // With in-memory retrying off, the failure is not retried in memory before it reaches the
        // dead letter queue.
        BrokerConsumerConfig config = BrokerConsumerConfig.builder().withConsumersCount(1).withInMemoryRetyingEnabled(false).build();
        BrokerConsumerService<Ping> service = factory.createConsumer(topic, message -> {
            throw new IllegalStateException("broken worker");
        }, config);
        service.startAsync().awaitRunning();
        awaitPositioned(topic, config);

        Ping ping = new Ping("lost");
        try (MessageSender<Ping> sender = factory.createProducer(topic, FAST)) {
            sender.sendMessage(ping);
        }
        DBCollection deadLetters = db.database().getCollection(DeadLetterQueueStore.DLQ_COLLECTION_NAME);
        // Waits until exactly one dead letter has been stored.
        await().atMost(Duration.ofSeconds(30)).until(() -> deadLetters.count() == 1);
        service.stopAsync().awaitTerminated();

        DBObject deadLetter = deadLetters.findOne();
        // The worker name is SYSTEM-topic.
        assertEquals(SYSTEM + "-" + topic, deadLetter.get("workerName"));
        // The key is the URL-safe Base64 of the message id's UTF-8 bytes.
        assertEquals(Base64.encodeBase64URLSafeString(ping.getMessageId().getBytes(StandardCharsets.UTF_8)), deadLetter.get("messageKey"));
        // The message is kept as JSON text that contains the ping's text field.
        assertTrue(((String) deadLetter.get("message")).contains("\"text\":\"lost\""));
        // The creation date is the message's own timestamp, equal to the millisecond.
        assertEquals(ping.getTimestamp().getMillis(), ((Date) deadLetter.get("creationDate")).getTime());
        // 0 attempts: no persistent retry is configured for this consumer.
        assertEquals(0, deadLetter.get("attempts"));
        // The error holds the exception's toString(), followed by its stack frames, including one
        // from WorkerMessageProcessor.
        assertTrue(((String) deadLetter.get("error")).startsWith("java.lang.IllegalStateException: broken worker"));
        assertTrue(((String) deadLetter.get("error")).contains("\tat com.jalnelin.common.broker.consumer.processor.WorkerMessageProcessor"));
    }

    @Test
    void theFailureIsStillRaisedAfterStoring() {
        // The delegate always throws; "w" is the worker name recorded with the dead letter.
        DeadLetterQueueMessageProcessor<Ping> processor = new DeadLetterQueueMessageProcessor<>(record -> {
            throw new IllegalStateException("broken");
        }, "w", new DeadLetterQueueStore(db));
        ProcessingRecord<Ping> record = new ProcessingRecord<>(
                new ConsumerRecord<>("t", 0, 0L, "k", new Ping("x")), new MockConsumer<>("earliest"));

        // The same exception type reaches the caller.
        assertThrows(IllegalStateException.class, () -> processor.processMessage(record));
        // The dead letter was written before the exception propagated.
        assertEquals(1, db.database().getCollection(DeadLetterQueueStore.DLQ_COLLECTION_NAME).count());
    }
}
