/*
 * Unit tests of group naming and consumer properties that need no broker. They build properties
 * from a BrokerTopic with broker "b:9092", system "sys" and topic "orders". The group id is
 * system-topic, e.g. "sys-orders", when no consumer name is set. A name replaces the topic, and a
 * consumer system then replaces the system.
 */
package com.jalnelin.common.broker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalnelin.common.broker.consumer.BrokerConsumerConfig;
import com.jalnelin.common.broker.consumer.BrokerConsumerConfigProfiles;
import com.jalnelin.common.broker.consumer.ConsumerType;

import java.util.Properties;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.junit.jupiter.api.Test;

class KafkaUtilsTest {

    private final BrokerTopic topic = new BrokerTopic("b:9092", "sys", "orders");

    @Test
    void groupIdIsTheTopicUnlessANameIsSetWhichTheConsumerSystemMayPrefix() {
        // A consumer system alone changes nothing. Without a name, the group stays "sys-orders".
        assertEquals("sys-orders", KafkaUtils.groupId(topic, BrokerConsumerConfig.builder().withConsumerSystem("x").build()));
        assertEquals("sys-idx", KafkaUtils.groupId(topic, BrokerConsumerConfig.withConsumerName("idx")));
        assertEquals("x-idx", KafkaUtils.groupId(topic,
                BrokerConsumerConfig.builder().withConsumerName("idx").withConsumerSystem("x").build()));
    }

    @Test
    void queueConsumersShareTheGroupFromLatestAndTopicConsumersGetTheirOwnFromEarliest() {
        // The test expects the HEAVY_PROCESSING profile to give one record per poll and a poll
        // interval of 600000 ms.
        Properties queue = KafkaUtils.consumerGroupProperties(topic, BrokerConsumerConfig.builder()
                .withProfile(BrokerConsumerConfigProfiles.HEAVY_PROCESSING).build());
        assertEquals("sys-orders", queue.get(ConsumerConfig.GROUP_ID_CONFIG));
        assertEquals("latest", queue.get(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG));
        assertEquals(1, queue.get(ConsumerConfig.MAX_POLL_RECORDS_CONFIG));
        assertEquals(600000, queue.get(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG));
        assertEquals("b:9092", queue.get(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG));

        // TOPIC consumers get "sys-orders-" plus a suffix that differs on every call. Each
        // instance is then a group of its own that starts from the earliest offset.
        BrokerConsumerConfig topicConfig = BrokerConsumerConfig.builder().withConsumerType(ConsumerType.TOPIC).build();
        Properties first = KafkaUtils.consumerGroupProperties(topic, topicConfig);
        Properties second = KafkaUtils.consumerGroupProperties(topic, topicConfig);
        assertTrue(first.getProperty(ConsumerConfig.GROUP_ID_CONFIG).startsWith("sys-orders-"));
        assertNotEquals(first.get(ConsumerConfig.GROUP_ID_CONFIG), second.get(ConsumerConfig.GROUP_ID_CONFIG));
        assertEquals("earliest", first.get(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG));

        // The thread's client id joins group id, "consumer", name and index, e.g. group
        // "sys-orders", name "c", index 2 gives "sys-orders-consumer-c-2". The group id is kept
        // from the queue properties.
        Properties thread = KafkaUtils.consumerThreadProperties(queue, "c", 2);
        assertEquals("sys-orders-consumer-c-2", thread.get(ConsumerConfig.CLIENT_ID_CONFIG));
        assertEquals("sys-orders", thread.get(ConsumerConfig.GROUP_ID_CONFIG));
    }
}
