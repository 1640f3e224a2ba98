/*
 * Declares how producers and consumers are obtained for a topic name. Each call returns either a
 * message sender or a consumer service that runs the given worker, and a second overload takes an
 * explicit producer or consumer config.
 */
package com.jalnelin.common.broker;

import com.jalnelin.common.broker.consumer.BrokerConsumerConfig;
import com.jalnelin.common.broker.consumer.BrokerConsumerService;
import com.jalnelin.common.broker.producer.BrokerProducerConfig;
import com.jalnelin.common.queue.MessageSender;
import com.jalnelin.common.queue.Worker;

public interface BrokerFactory {

    <T extends TypedMessage> MessageSender<T> createProducer(String topic);

    <T extends TypedMessage> MessageSender<T> createProducer(String topic, BrokerProducerConfig config);

    <T extends TypedMessage> BrokerConsumerService<T> createConsumer(String topic, Worker<T> worker);

    <T extends TypedMessage> BrokerConsumerService<T> createConsumer(String topic,
            Worker<T> worker, BrokerConsumerConfig config);

}
