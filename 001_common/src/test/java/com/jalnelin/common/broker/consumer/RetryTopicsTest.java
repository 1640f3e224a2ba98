/*
 * Checks retry topics. In-memory retrying is off and two back-offs are set, so a failed message is
 * resent to the retry topic of the next back-off and consumed again after that delay. Once the
 * last retry topic fails too, it is counted as failed. The start helper waits until the group is
 * positioned on the main topic and on both retry topics, and send uses a short-lived producer.
 * Retry records carry headers with the attempt count and the group id. Another group subscribed to
 * the same topic sees only the original messages, not retries meant for a different group.
 */
package com.jalnelin.common.broker.consumer;

import static com.jalnelin.common.broker.KafkaTestSupport.BROKERS;
import static com.jalnelin.common.broker.KafkaTestSupport.FAST;
import static com.jalnelin.common.broker.KafkaTestSupport.SYSTEM;
import static com.jalnelin.common.broker.KafkaTestSupport.admin;
import static com.jalnelin.common.broker.KafkaTestSupport.awaitPositionedGroup;
import static com.jalnelin.common.broker.KafkaTestSupport.uniqueTopic;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.google.common.util.concurrent.Uninterruptibles;
import com.jalnelin.common.broker.KafkaBrokerFactory;
import com.jalnelin.common.broker.KafkaTestSupport;
import com.jalnelin.common.broker.KafkaUtils;
import com.jalnelin.common.broker.Ping;
import com.jalnelin.common.broker.consumer.processor.RetryQueueMessageProcessor;
import com.jalnelin.common.queue.MessageSender;
import com.jalnelin.common.queue.Worker;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;

class RetryTopicsTest {

    /**
     * One retry topic per back-off: index 0 waits 500 ms, index 1 waits 1 s. An always-failing
     * message is therefore tried three times.
     */
    private static final List<Duration> BACK_OFFS = List.of(Duration.ofMillis(500), Duration.ofSeconds(1));

    private final KafkaBrokerFactory factory = new KafkaBrokerFactory(BROKERS, SYSTEM);
    /**
     * A new topic per test method, because JUnit makes a new instance for each.
     */
    private final String topic = uniqueTopic();

    @Test
    void aFailingMessageIsRetriedThroughEachRetryTopicAfterItsBackOffThenFailsOutward() throws Exception {
        MetricRegistry registry = new MetricRegistry();
        List<Long> attempts = new CopyOnWriteArrayList<>();
        // The worker records the time of each call and always fails.
        BrokerConsumerService<Ping> service = start("always", registry, message -> {
            attempts.add(System.currentTimeMillis());
            throw new IllegalStateException("always");
        });

        send(new Ping("doomed"));
        // The last name segment is the group id SYSTEM-always, built from the consumer name.
        String failures = "messaging.consumer." + SYSTEM + "-" + topic + "." + SYSTEM + "-always.meter.failure";
        await().atMost(Duration.ofSeconds(30)).until(() -> registry.meter(failures).getCount() == 1);
        service.stopAsync().awaitTerminated();

        // 3 = the original attempt plus one per retry topic.
        assertEquals(3, attempts.size());
        // Each gap must be at least the back-off of the retry topic the message passed through.
        assertTrue(attempts.get(1) - attempts.get(0) >= BACK_OFFS.get(0).toMillis());
        assertTrue(attempts.get(2) - attempts.get(1) >= BACK_OFFS.get(1).toMillis());
        // The record that was resent to the second retry topic.
        ConsumerRecord<String, Ping> retried = KafkaTestSupport.<Ping>readAll(retryTopic(1), 1).get(0);
        // The attempt header is read back as an int and is 2 on the second retry topic. The group
        // header names the failing group.
        assertEquals(2, KafkaUtils.byteArrayToInt(retried.headers().lastHeader(RetryQueueMessageProcessor.HEADER_RETRY_ATTEMPTS).value()));
        assertEquals(SYSTEM + "-always", new String(retried.headers().lastHeader(RetryQueueMessageProcessor.HEADER_CONSUMER_GROUP_ID).value()));
        try (Admin admin = admin()) {
            // After the stop, the group has no members, so stopping leaves the group rather than
            // lingering in it.
            await().atMost(Duration.ofSeconds(5)).until(() -> admin.describeConsumerGroups(List.of(SYSTEM + "-always"))
                    .all().get().get(SYSTEM + "-always").members().isEmpty());
        }
    }

    @Test
    void aSuccessOnRetryResumesTheRetryPartitionAndOtherGroupsSkipTheRetries() throws Exception {
        // Per-text call counts; only the first call for each text throws.
        Map<String, AtomicInteger> tries = new ConcurrentHashMap<>();
        AtomicInteger otherGroupCalls = new AtomicInteger();
        BrokerConsumerService<Ping> once = start("once", new MetricRegistry(), message -> {
            if (tries.computeIfAbsent(message.getText(), text -> new AtomicInteger()).incrementAndGet() == 1) {
                throw new IllegalStateException("first try fails");
            }
        });
        // A second group on the same topic whose worker never fails.
        BrokerConsumerService<Ping> other = start("other", new MetricRegistry(), message -> otherGroupCalls.incrementAndGet());

        send(new Ping("a"));
        // "a" is tried twice: it fails, then succeeds from retry topic 0.
        await().atMost(Duration.ofSeconds(30)).until(() -> tries.containsKey("a") && tries.get("a").get() == 2);
        send(new Ping("b"));
        // "b" again needs retry topic 0. Its second try succeeding shows the retry partition was
        // resumed after the success of "a".
        await().atMost(Duration.ofSeconds(30)).until(() -> tries.containsKey("b") && tries.get("b").get() == 2);
        once.stopAsync().awaitTerminated();
        other.stopAsync().awaitTerminated();

        // Two calls, "a" and "b": the retry records carry the "once" group id and are not
        // processed by "other".
        assertEquals(2, otherGroupCalls.get());
    }

    @Test
    void aFailureThatCannotBeResentToTheRetryTopicGoesOnOutward() throws Exception {
        try (Admin admin = admin()) {
            // Retry topic 0 is pre-created with a 64-byte message limit. The serialized ping below
            // exceeds it, so the resend is rejected.
            admin.createTopics(List.of(new NewTopic(retryTopic(0), 1, (short) 1)
                    .configs(Map.of("max.message.bytes", "64")))).all().get();
        }
        MetricRegistry registry = new MetricRegistry();
        AtomicInteger attempts = new AtomicInteger();
        BrokerConsumerService<Ping> service = start("small", registry, message -> {
            attempts.incrementAndGet();
            throw new IllegalStateException("fails");
        });

        send(new Ping("larger than the retry topic takes"));
        String failures = "messaging.consumer." + SYSTEM + "-" + topic + "." + SYSTEM + "-small.meter.failure";
        await().atMost(Duration.ofSeconds(30)).until(() -> registry.meter(failures).getCount() == 1);
        service.stopAsync().awaitTerminated();

        // One call only: the message was not retried and went straight to the failure meter.
        assertEquals(1, attempts.get());
    }

    @Test
    void aMessageThatFailsWhileTheServiceStopsIsStillResentToTheRetryTopic() throws Exception {
        // Signals that the worker has taken the message.
        CountDownLatch processing = new CountDownLatch(1);
        BrokerConsumerService<Ping> service = start("stopping", new MetricRegistry(), message -> {
            processing.countDown();
            // The sleep cannot be cut short, so the stop below is requested while the message is
            // still in processing; the failure comes after it.
            Uninterruptibles.sleepUninterruptibly(2, TimeUnit.SECONDS);
            throw new IllegalStateException("fails while stopping");
        });

        send(new Ping("in flight"));
        assertTrue(processing.await(30, TimeUnit.SECONDS));
        // Stop is requested during the 2 s sleep, before the worker throws.
        service.stopAsync().awaitTerminated();

        // The in-flight failure still reached retry topic 0 despite the stop.
        assertEquals("in flight", KafkaTestSupport.<Ping>readAll(retryTopic(0), 1).get(0).value().getText());
    }

    /**
     * Builds the config: one consumer, a named consumer (group SYSTEM-name), in-memory retrying
     * off so failures go directly to the retry topics, and both back-offs. It then starts the
     * service and waits until the group is positioned on SYSTEM-topic and both retry topics, so no
     * resend or message is missed.
     */
    private BrokerConsumerService<Ping> start(String name, MetricRegistry registry, Worker<Ping> worker) {
        BrokerConsumerConfig config = BrokerConsumerConfig.builder().withConsumersCount(1).withConsumerName(name)
                .withInMemoryRetyingEnabled(false).withRetryQueuesBackoffs(BACK_OFFS).withMetricRegistry(registry)
                .build();
        BrokerConsumerService<Ping> service = factory.createConsumer(topic, worker, config);
        service.startAsync().awaitRunning();
        String groupId = SYSTEM + "-" + name;
        awaitPositionedGroup(groupId, SYSTEM + "-" + topic);
        awaitPositionedGroup(groupId, retryTopic(0));
        awaitPositionedGroup(groupId, retryTopic(1));
        return service;
    }

    /**
     * Names follow SYSTEM-topic-retry-<Duration.toString()>; for example, 500 ms gives the suffix
     * "-retry-PT0.5S".
     */
    private String retryTopic(int index) {
        return SYSTEM + "-" + topic + "-retry-" + BACK_OFFS.get(index);
    }

    /**
     * A fresh producer per message, closed once the message is sent.
     */
    private void send(Ping ping) throws Exception {
        try (MessageSender<Ping> sender = factory.createProducer(topic, FAST)) {
            sender.sendMessage(ping);
        }
    }
}
