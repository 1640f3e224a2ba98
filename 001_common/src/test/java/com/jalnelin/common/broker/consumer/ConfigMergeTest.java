/*
 * Checks merge for consumer and producer configs. A setting given in the argument to merge wins,
 * and every setting it leaves unset keeps the base value.
 */
package com.jalnelin.common.broker.consumer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.codahale.metrics.MetricRegistry;
import com.jalnelin.common.broker.producer.BrokerProducerConfig;
import com.jalnelin.common.broker.producer.BrokerProducerConfigProfile;

import java.time.Duration;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;

class ConfigMergeTest {

    @Test
    void consumerSettingsSetInTheJoineeWinAndTheOthersAreKept() {
        BrokerConsumerConfig defaults = BrokerConsumerConfig.builder()
                .withConsumersCount(5)
                .withConsumerName("base")
                .withDeadLetterQueueEnabled(true)
                .withRetryQueuesBackoffs(List.of(Duration.ofSeconds(1)))
                .build();

        BrokerConsumerConfig merged = defaults.merge(BrokerConsumerConfig.builder()
                .withConsumersCount(10)
                .withConsumerName(Optional.empty())
                .build());

        assertEquals(10, merged.getConsumersCount());
        assertEquals(Optional.of("base"), merged.getConsumerName());
        assertTrue(merged.isDeadLetterQueueEnabled());
        // Only backoffs were set, and the test expects retry queues to be enabled from that alone.
        assertTrue(merged.isRetryQueuesEnabled());
        assertEquals(List.of(Duration.ofSeconds(1)), merged.getRetryQueuesBackoffs());
    }

    @Test
    void producerSettingsSetInTheJoineeWinAndTheOthersAreKept() {
        MetricRegistry registry = new MetricRegistry();
        BrokerProducerConfig base = BrokerProducerConfig.builder()
                .withProfile(BrokerProducerConfigProfile.LOW_LATENCY).withMetricsRegistry(registry).build();

        // sync() sets only the sending mode, so the profile and registry come from base.
        BrokerProducerConfig merged = base.merge(BrokerProducerConfig.sync());

        assertEquals(BrokerProducerConfig.SendingMode.SYNC, merged.getMode());
        assertEquals(BrokerProducerConfigProfile.LOW_LATENCY, merged.getProfile());
        assertEquals(Optional.of(registry), merged.getMetricRegistry());
        // A config built with no mode sends asynchronously.
        assertEquals(BrokerProducerConfig.SendingMode.ASYNC, BrokerProducerConfig.builder().build().getMode());
    }
}
