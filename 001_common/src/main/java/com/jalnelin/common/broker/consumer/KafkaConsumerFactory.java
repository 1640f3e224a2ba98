package com.jalnelin.common.broker.consumer;

import com.google.common.collect.ImmutableSet;
import com.jalnelin.common.broker.BrokerTopic;
import com.jalnelin.common.broker.KafkaUtils;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.KafkaConsumer;

/**
 * Makes one subscribed KafkaConsumer per call; every consumer from one factory shares the group
 * properties but gets its own thread index.
 */
public class KafkaConsumerFactory<T> implements Supplier<Consumer<String, T>> {

    private final String consumerIdentifier = KafkaUtils.clientIdentifier();
    private final AtomicInteger createdCount = new AtomicInteger();

    private final BrokerTopic topic;
    private final Properties consumerGroupProperties;

    public KafkaConsumerFactory(BrokerTopic topic, BrokerConsumerConfig config) {
        this.topic = topic;
        this.consumerGroupProperties = KafkaUtils.consumerGroupProperties(topic, config);
    }

    @Override
    public Consumer<String, T> get() {
        // getAndIncrement gives each consumer a distinct index starting at 0, even if get() is
        // called from several threads at once.
        Properties properties = KafkaUtils.consumerThreadProperties(consumerGroupProperties, consumerIdentifier, createdCount.getAndIncrement());
        KafkaConsumer<String, T> consumer = new KafkaConsumer<>(properties);
        consumer.subscribe(ImmutableSet.of(topic.brokerTopic()));
        return consumer;
    }

    /**
     * Used in the worker's connection log messages, which is why it shows the topic.
     */
    @Override
    public String toString() {
        return topic.toString();
    }
}
