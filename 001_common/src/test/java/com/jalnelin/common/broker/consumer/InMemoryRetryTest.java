/*
 * Checks in-memory retrying of a Kafka consumer. Each test starts a single-consumer service on a
 * fresh topic, waits until it is positioned, and sends through a producer. The worker records
 * every call and throws on chosen messages. The test waits for a sign that processing has ended: a
 * later message reached, or the failure meter ticking. It then stops the service and compares the
 * recorded calls. The lists are copy-on-write because the worker appends to them while the test
 * thread polls them.
 */
package com.jalnelin.common.broker.consumer;

import static com.jalnelin.common.broker.KafkaTestSupport.BROKERS;
import static com.jalnelin.common.broker.KafkaTestSupport.FAST;
import static com.jalnelin.common.broker.KafkaTestSupport.SYSTEM;
import static com.jalnelin.common.broker.KafkaTestSupport.awaitPositioned;
import static com.jalnelin.common.broker.KafkaTestSupport.uniqueTopic;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.jalnelin.common.broker.KafkaBrokerFactory;
import com.jalnelin.common.broker.Ping;
import com.jalnelin.common.queue.MessageSender;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;

class InMemoryRetryTest {

    /**
     * Both assertions of the first test use this: its timing check expects the first and third
     * flaky attempts to lie at least 2 × 300 = 600 ms apart.
     */
    private static final Duration BACK_OFF = Duration.ofMillis(300);

    private final KafkaBrokerFactory factory = new KafkaBrokerFactory(BROKERS, SYSTEM);
    /**
     * Text of each worker call in call order. It is an instance field, so each test method starts
     * with an empty list.
     */
    private final List<String> attempts = new CopyOnWriteArrayList<>();
    /**
     * Time of each "flaky" call. Its size also counts those calls, which decides whether the
     * worker throws.
     */
    private final List<Long> flakyTimes = new CopyOnWriteArrayList<>();

    @Test
    void aMessageFailingTwiceIsRetriedAfterTheBackOffWhileTheRestOfItsPartitionWaits() throws Exception {
        String topic = uniqueTopic();
        // One consumer and a 300 ms in-memory back-off.
        BrokerConsumerConfig config = BrokerConsumerConfig.builder().withConsumersCount(1)
                .withInMemoryRetyingBackOff(BACK_OFF).build();
        BrokerConsumerService<Ping> service = factory.createConsumer(topic, message -> {
            attempts.add(message.getText());
            if (message.getText().equals("flaky")) {
                flakyTimes.add(System.currentTimeMillis());
                // Sizes 1 and 2 throw and size 3 passes, so "flaky" is attempted three times in
                // all.
                if (flakyTimes.size() <= 2) {
                    throw new IllegalStateException("flaky failure " + flakyTimes.size());
                }
            }
        }, config);
        service.startAsync().awaitRunning();
        // Nothing is sent until the consumer is positioned on the topic.
        awaitPositioned(topic, config);

        try (MessageSender<Ping> sender = factory.createProducer(topic, FAST)) {
            sender.sendMessage(new Ping("flaky"));
            sender.sendMessage(new Ping("next"));
        }
        // "next" serves as the end signal. If it overtook the retries of "flaky", the exact list
        // comparison below would fail.
        await().atMost(Duration.ofSeconds(30)).until(() -> attempts.contains("next"));
        service.stopAsync().awaitTerminated();

        assertEquals(List.of("flaky", "flaky", "flaky", "next"), attempts);
        // Two back-offs lie between the first and the third attempt: flakyTimes[2] − flakyTimes[0]
        // ≥ 600 ms.
        assertTrue(flakyTimes.get(2) - flakyTimes.get(0) >= 2 * BACK_OFF.toMillis());
    }

    @Test
    void aMessageThatKeepsFailingIsTriedOnceAndRetriesTimesThenPassedOnAsFailed() throws Exception {
        String topic = uniqueTopic();
        MetricRegistry registry = new MetricRegistry();
        // A short 50 ms back-off keeps the test quick. The own registry makes the failure meter
        // observable.
        BrokerConsumerConfig config = BrokerConsumerConfig.builder().withConsumersCount(1)
                .withInMemoryRetyingBackOff(Duration.ofMillis(50)).withMetricRegistry(registry).build();
        BrokerConsumerService<Ping> service = factory.createConsumer(topic, message -> {
            attempts.add(message.getText());
            throw new IllegalStateException("always");
        }, config);
        service.startAsync().awaitRunning();
        awaitPositioned(topic, config);

        try (MessageSender<Ping> sender = factory.createProducer(topic, FAST)) {
            sender.sendMessage(new Ping("doomed"));
        }
        // Meter name: "messaging.consumer.", then SYSTEM-topic, then the group. With no consumer
        // name set, the group segment is SYSTEM-topic as well.
        String failures = "messaging.consumer." + SYSTEM + "-" + topic + "." + SYSTEM + "-" + topic + ".meter.failure";
        // A count of 1 means the message was handed on as failed once, after its retries ran out.
        await().atMost(Duration.ofSeconds(30)).until(() -> registry.meter(failures).getCount() == 1);
        service.stopAsync().awaitTerminated();

        // One original attempt plus each default in-memory retry.
        assertEquals(1 + BrokerConsumerConfig.DEFAULT_IN_MEMORY_RETYING_RETRIES, attempts.size());
    }
}
