/*
 * A BrokerFactory that creates no Kafka clients. Topic names, workers and configs are all ignored.
 * Every producer is MessageSenders.noopSender and every consumer is a new
 * NoOpBrokerConsumerService.
 */
package com.jalnelin.common.broker.noop;

import com.jalnelin.common.broker.BrokerFactory;
import com.jalnelin.common.broker.TypedMessage;
import com.jalnelin.common.broker.consumer.BrokerConsumerConfig;
import com.jalnelin.common.broker.consumer.BrokerConsumerService;
import com.jalnelin.common.broker.producer.BrokerProducerConfig;
import com.jalnelin.common.queue.MessageSender;
import com.jalnelin.common.queue.MessageSenders;
import com.jalnelin.common.queue.Worker;

public class NoOpBrokerFactory implements BrokerFactory {

  @Override
  public <T extends TypedMessage> MessageSender<T> createProducer(String topic) {
    return MessageSenders.noopSender();
  }

  @Override
  public <T extends TypedMessage> MessageSender<T> createProducer(String topicName, BrokerProducerConfig config) {
    return MessageSenders.noopSender();
  }

  /**
   * Returns a new instance on each call, so each consumer has its own Guava lifecycle and can be
   * started and stopped independently.
   */
  @Override
  public <T extends TypedMessage> BrokerConsumerService<T> createConsumer(String topic, Worker<T> worker) {
    return NoOpBrokerConsumerService.noOpBrokerConsumerService();
  }

  @Override
  public <T extends TypedMessage> BrokerConsumerService<T> createConsumer(String topicName, Worker<T> worker, BrokerConsumerConfig config) {
    return NoOpBrokerConsumerService.noOpBrokerConsumerService();
  }
}
