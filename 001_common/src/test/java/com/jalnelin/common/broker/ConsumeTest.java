/*
 * Integration tests against a running broker, built on consumers that KafkaBrokerFactory creates
 * with a worker that just adds each message to a queue. The broker topic is always SYSTEM + "-" +
 * topic. The consumer group is SYSTEM + "-" + topic when no consumer name is set, and SYSTEM + "-"
 * + name when one is. Queue-style tests wait for a committed group position before they send,
 * because those consumers start at the end of the topic. Assertions read committed offsets through
 * an Admin client.
 */
package com.jalnelin.common.broker;

import static com.jalnelin.common.broker.KafkaTestSupport.BROKERS;
import static com.jalnelin.common.broker.KafkaTestSupport.FAST;
import static com.jalnelin.common.broker.KafkaTestSupport.SYSTEM;
import static com.jalnelin.common.broker.KafkaTestSupport.admin;
import static com.jalnelin.common.broker.KafkaTestSupport.awaitPositioned;
import static com.jalnelin.common.broker.KafkaTestSupport.uniqueTopic;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.jalnelin.common.broker.consumer.BrokerConsumerConfig;
import com.jalnelin.common.broker.consumer.BrokerConsumerService;
import com.jalnelin.common.broker.consumer.BrokerConsumerWorker;
import com.jalnelin.common.broker.consumer.ConsumerType;
import com.jalnelin.common.broker.consumer.KafkaConsumer;
import com.jalnelin.common.broker.consumer.KafkaConsumerFactory;
import com.jalnelin.common.broker.consumer.KafkaConsumerFactoryImpl;
import com.jalnelin.common.broker.consumer.processor.WorkerMessageProcessor;
import com.jalnelin.common.broker.consumer.processor.record.ProcessingRecord;
import com.jalnelin.common.queue.MessageSender;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.Test;

class ConsumeTest {

    /**
     * One factory serves every test. Each test picks a uniqueTopic, so no test sees another's
     * records.
     */
    private final KafkaBrokerFactory factory = new KafkaBrokerFactory(BROKERS, SYSTEM);

    @Test
    void everyMessageReachesTheWorkerOnceAsItsOwnClassAndStoppingCommits() throws Exception {
        String topic = uniqueTopic();
        BrokerConsumerConfig config = BrokerConsumerConfig.builder().withConsumersCount(2).build();
        Queue<TypedMessage> received = new ConcurrentLinkedQueue<>();
        BrokerConsumerService<Ping> service = factory.createConsumer(topic, received::add, config);
        service.startAsync().awaitRunning();
        // Without this wait, records sent before the group takes its position at the latest offset
        // would be skipped.
        awaitPositioned(topic, config);

        Set<String> sent = send(topic, 5);
        // The wait accepts five or more. Asserting exactly five after the stop then catches any
        // duplicate that arrived before the stop.
        await().atMost(Duration.ofSeconds(30)).until(() -> received.size() >= 5);
        service.stopAsync().awaitTerminated();

        assertEquals(5, received.size());
        // Matching id sets together with a size of five mean each message came exactly once.
        assertEquals(sent, ids(received));
        // The class named in the JSON brings each message back as Ping, not as TypedMessage.
        received.forEach(message -> assertEquals(Ping.class, message.getClass()));
        try (Admin admin = admin()) {
            // Offsets 0 to 4 hold the five records, so a committed offset of 5 means stopping
            // committed everything processed. The assertion relies on all five records being in
            // partition 0.
            assertEquals(5, admin.listConsumerGroupOffsets(SYSTEM + "-" + topic).partitionsToOffsetAndMetadata().get()
                    .get(new TopicPartition(SYSTEM + "-" + topic, 0)).offset());
        }
    }

    @Test
    void aStopWhileARecordIsProcessedEndsTheLoopNormallyAndCommitsTheRecord() throws Exception {
        // The reference is needed because the processor must reach the worker that wraps it. The
        // worker calls stop() on itself while it is still handling the record.
        AtomicReference<BrokerConsumerWorker<Ping>> worker = new AtomicReference<>();
        runUntilItsRecordStopsIt("stop-worker", consumers -> {
            worker.set(new BrokerConsumerWorker<>(new WorkerMessageProcessor<>(message -> worker.get().stop()), consumers));
            return worker.get();
        });
        // The same check for a KafkaConsumer subclass that stops itself from doProcessMessage. Its
        // post-poll step is left empty.
        runUntilItsRecordStopsIt("stop-retry", consumers -> new KafkaConsumer<Ping>(consumers) {
            @Override
            protected void doProcessMessage(ProcessingRecord<Ping> message) {
                stop();
            }

            @Override
            protected void doPostPollAction() {
            }
        });
    }

    /**
     * Runs the loop on a pool thread. run.get fails the test if the loop has not returned within
     * 30 seconds of its record arriving. Offset 1 shows that the record handled during the stop
     * was committed.
     */
    private void runUntilItsRecordStopsIt(String name, Function<KafkaConsumerFactory<Ping>, Runnable> loop) throws Exception {
        String topic = uniqueTopic();
        BrokerConsumerConfig config = BrokerConsumerConfig.builder().withConsumerName(name).build();
        CompletableFuture<Void> run = CompletableFuture.runAsync(
                loop.apply(new KafkaConsumerFactoryImpl<>(new BrokerTopic(BROKERS, SYSTEM, topic), config)));
        awaitPositioned(topic, config);
        send(topic, 1);
        run.get(30, TimeUnit.SECONDS);
        try (Admin admin = admin()) {
            assertEquals(1, admin.listConsumerGroupOffsets(SYSTEM + "-" + name).partitionsToOffsetAndMetadata().get()
                    .get(new TopicPartition(SYSTEM + "-" + topic, 0)).offset());
        }
    }

    @Test
    void queueConsumersOfOneGroupSplitTheMessages() throws Exception {
        String topic = uniqueTopic();
        try (Admin admin = admin()) {
            // Both partitions exist before any consumer starts, so the group has two partitions to
            // split.
            admin.createTopics(List.of(new NewTopic(SYSTEM + "-" + topic, 2, (short) 1))).all().get();
        }
        // Both instances use the name "split", so they join the same group, test-split.
        BrokerConsumerConfig config = BrokerConsumerConfig.builder().withConsumersCount(1).withConsumerName("split").build();
        Instance one = new Instance(topic, config);
        Instance two = new Instance(topic, config);
        try (Admin admin = admin()) {
            // Sends only once the group has committed positions for both partitions and every
            // member holds exactly one partition. Without this, one instance could hold both
            // partitions and receive every message.
            await().atMost(Duration.ofSeconds(30)).until(() -> admin.listConsumerGroupOffsets(SYSTEM + "-split")
                    .partitionsToOffsetAndMetadata().get().keySet().stream()
                    .filter(partition -> partition.topic().equals(SYSTEM + "-" + topic)).count() == 2
                    && admin.describeConsumerGroups(List.of(SYSTEM + "-split")).all().get().get(SYSTEM + "-split")
                    .members().stream().allMatch(member -> member.assignment().topicPartitions().size() == 1));
        }

        Set<String> sent = send(topic, 10);
        await().atMost(Duration.ofSeconds(30)).until(() -> one.received.size() + two.received.size() >= 10);
        one.stop();
        two.stop();

        // A non-empty queue in each instance shows the messages were split between them.
        assertFalse(one.received.isEmpty());
        assertFalse(two.received.isEmpty());
        List<TypedMessage> all = new ArrayList<>(one.received);
        all.addAll(two.received);
        assertEquals(10, all.size());
        assertEquals(sent, ids(all));
    }

    @Test
    void topicConsumersEachGetEveryMessageFromTheEarliest() throws Exception {
        String topic = uniqueTopic();
        // The messages are sent before any consumer exists. TOPIC consumers start from the
        // earliest offset, each in a group of its own, so each still gets all three.
        Set<String> sent = send(topic, 3);
        BrokerConsumerConfig config = BrokerConsumerConfig.builder()
                .withConsumerType(ConsumerType.TOPIC).withConsumersCount(1).withConsumerName("all").build();
        Instance one = new Instance(topic, config);
        Instance two = new Instance(topic, config);

        await().atMost(Duration.ofSeconds(30)).until(() -> one.received.size() >= 3 && two.received.size() >= 3);
        one.stop();
        two.stop();

        assertEquals(sent, ids(one.received));
        assertEquals(sent, ids(two.received));
    }

    /**
     * One consumer service of the application, and what its worker received.
     */
    private final class Instance {

        /**
         * A concurrent queue, because consumer threads add to it while the test thread reads its
         * size.
         */
        private final Queue<TypedMessage> received = new ConcurrentLinkedQueue<>();
        private final BrokerConsumerService<Ping> service;

        private Instance(String topic, BrokerConsumerConfig config) {
            // The constructor returns only once the service is running.
            service = factory.createConsumer(topic, received::add, config);
            service.startAsync().awaitRunning();
        }

        private void stop() {
            service.stopAsync().awaitTerminated();
        }
    }

    private Set<String> send(String topic, int count) throws Exception {
        Set<String> ids = new HashSet<>();
        try (MessageSender<Ping> sender = factory.createProducer(topic, FAST)) {
            for (int i = 0; i < count; i++) {
                Ping ping = new Ping("n" + i);
                // i goes in as the second argument, which ProduceTest shows becomes the record
                // key.
                sender.sendMessage(ping, i);
                ids.add(ping.getMessageId());
            }
        }
        return ids;
    }

    /**
     * Duplicates collapse here, so callers check sizes separately.
     */
    private static Set<String> ids(Iterable<? extends TypedMessage> messages) {
        Set<String> ids = new HashSet<>();
        messages.forEach(message -> ids.add(message.getMessageId()));
        return ids;
    }
}
