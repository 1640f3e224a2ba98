/*
 * Runs one consumer and one producer that report to a shared MetricRegistry. It sends a good and a
 * bad message, where the worker throws on "bad", and checks the counts under the metric names.
 * Both name parts after "messaging.consumer." equal test-<topic> here, because no consumer name is
 * set.
 */
package com.jalnelin.common.broker;

import static com.jalnelin.common.broker.KafkaTestSupport.BROKERS;
import static com.jalnelin.common.broker.KafkaTestSupport.FAST;
import static com.jalnelin.common.broker.KafkaTestSupport.SYSTEM;
import static com.jalnelin.common.broker.KafkaTestSupport.awaitPositioned;
import static com.jalnelin.common.broker.KafkaTestSupport.uniqueTopic;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.codahale.metrics.MetricRegistry;
import com.jalnelin.common.broker.consumer.BrokerConsumerConfig;
import com.jalnelin.common.broker.consumer.BrokerConsumerService;
import com.jalnelin.common.broker.producer.BrokerProducerConfig;
import com.jalnelin.common.queue.MessageSender;

import java.time.Duration;

import org.junit.jupiter.api.Test;

class MetricsTest {

    @Test
    void consumerAndProducerCountReceivedFailedAndSentMessages() throws Exception {
        String topic = uniqueTopic();
        String brokerTopic = SYSTEM + "-" + topic;
        MetricRegistry registry = new MetricRegistry();
        // the factory-wide producer default brings the registry, the per-call config the profile
        KafkaBrokerFactory factory = new KafkaBrokerFactory(BROKERS, SYSTEM,
                BrokerProducerConfig.builder().withMetricsRegistry(registry).build(), null);
        BrokerConsumerConfig config = BrokerConsumerConfig.builder().withConsumersCount(1)
                .withInMemoryRetyingEnabled(false).withMetricRegistry(registry).build();
        BrokerConsumerService<Ping> service = factory.createConsumer(topic, message -> {
            if (message.getText().equals("bad")) {
                throw new IllegalStateException("bad message");
            }
        }, config);
        service.startAsync().awaitRunning();
        awaitPositioned(topic, config);

        try (MessageSender<Ping> sender = factory.createProducer(topic, FAST)) {
            sender.sendMessage(new Ping("good"));
            sender.sendMessage(new Ping("bad"));
        }

        String prefix = "messaging.consumer." + brokerTopic + "." + brokerTopic + ".";
        // The execution timer counts both messages, including the one that threw, so a count of 2
        // means processing has finished.
        await().atMost(Duration.ofSeconds(30))
                .until(() -> registry.timer(prefix + "timer.execution").getCount() == 2);
        service.stopAsync().awaitTerminated();
        // received counts both messages and failure counts only the "bad" one. On the producer
        // side, the meter and timer named after the broker topic each count both sends.
        assertEquals(2, registry.meter(prefix + "meter.received").getCount());
        assertEquals(1, registry.meter(prefix + "meter.failure").getCount());
        assertEquals(2, registry.meter(brokerTopic + ".meter").getCount());
        assertEquals(2, registry.timer(brokerTopic + ".timer").getCount());
    }
}
