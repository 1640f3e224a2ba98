/*
 * Shared settings and helpers for the broker tests. They give the broker address, the system
 * prefix "test" for topic and group names, and a low-latency producer config. Tests call
 * awaitPositioned before sending to QUEUE consumers. readAll reads a topic through a separate
 * consumer in a throwaway group.
 */
package com.jalnelin.common.broker;

import static org.awaitility.Awaitility.await;

import com.jalnelin.common.broker.consumer.BrokerConsumerConfig;
import com.jalnelin.common.broker.producer.BrokerProducerConfig;
import com.jalnelin.common.broker.producer.BrokerProducerConfigProfile;
import com.jalnelin.common.broker.serialization.KafkaTypedMessageDeserializer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.StringDeserializer;

/**
 * The broker that the README's test command starts, and helpers to watch it.
 */
public final class KafkaTestSupport {

    /**
     * Overridable with -Dkafka.brokers. Otherwise a broker on the local default port.
     */
    public static final String BROKERS = System.getProperty("kafka.brokers", "127.0.0.1:9092");
    public static final String SYSTEM = "test";
    public static final BrokerProducerConfig FAST = BrokerProducerConfig.builder()
            .withProfile(BrokerProducerConfigProfile.LOW_LATENCY).build();

    private KafkaTestSupport() {
    }

    /**
     * "t" plus the first 8 characters of a random UUID, 9 characters in all. Each call gives a
     * topic that earlier runs have not used.
     */
    public static String uniqueTopic() {
        return "t" + UUID.randomUUID().toString().substring(0, 8);
    }

    /**
     * QUEUE consumers start at the end of the topic, so a test sends only once the group has a
     * committed position there.
     */
    public static void awaitPositioned(String topic, BrokerConsumerConfig config) {
        // Computes the group id the same way the consumers do, and brokerTopic gives the prefixed
        // topic name, e.g. test-<topic>.
        String groupId = KafkaUtils.groupId(new BrokerTopic(BROKERS, SYSTEM, topic), config);
        awaitPositionedGroup(groupId, KafkaUtils.brokerTopic(SYSTEM, topic));
    }

    /**
     * Only partition 0 is checked, so a topic with more partitions passes as soon as partition 0
     * has a commit.
     */
    public static void awaitPositionedGroup(String groupId, String brokerTopic) {
        try (Admin admin = admin()) {
            // Polls the committed offsets until the partition appears, and fails the test after 30
            // seconds.
            await().atMost(Duration.ofSeconds(30)).until(() -> admin.listConsumerGroupOffsets(groupId)
                    .partitionsToOffsetAndMetadata().get()
                    .containsKey(new TopicPartition(brokerTopic, 0)));
        }
    }

    /**
     * A new client on each call, which the caller must close. The tests use try-with-resources.
     */
    public static Admin admin() {
        Properties properties = new Properties();
        properties.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, BROKERS);
        return Admin.create(properties);
    }

    /**
     * Reads a topic from its start until count records have arrived.
     */
    public static <T extends TypedMessage> List<ConsumerRecord<String, T>> readAll(String brokerTopic, int count) {
        Properties properties = new Properties();
        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, BROKERS);
        // A random group has no committed offsets, so "earliest" makes the reader start at the
        // beginning of the topic.
        properties.put(ConsumerConfig.GROUP_ID_CONFIG, "reader-" + UUID.randomUUID());
        properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        List<ConsumerRecord<String, T>> records = new ArrayList<>();
        // Values go through the typed-message deserializer, so each record comes back as the class
        // that was sent.
        try (KafkaConsumer<String, T> consumer = new KafkaConsumer<>(properties, new StringDeserializer(),
                new KafkaTypedMessageDeserializer<>())) {
            consumer.subscribe(List.of(brokerTopic));
            await().atMost(Duration.ofSeconds(60)).until(() -> {
                // One poll can add several records, so the list may end up longer than count.
                consumer.poll(Duration.ofMillis(200)).forEach(records::add);
                return records.size() >= count;
            });
        }
        return records;
    }
}
