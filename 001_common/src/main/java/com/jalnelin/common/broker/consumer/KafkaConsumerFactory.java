package com.jalnelin.common.broker.consumer;

import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.Consumer;

/**
 * Makes one subscribed Kafka consumer per call; every consumer from one factory shares the group
 * properties but gets its own thread index.
 */
public interface KafkaConsumerFactory<T> extends Supplier<Consumer<String, T>> {

    /**
     * Retries creating a consumer until one is made or running turns false, in which case the
     * result is null.
     */
    Consumer<String, T> createAndConnect(Supplier<Boolean> running);
}
