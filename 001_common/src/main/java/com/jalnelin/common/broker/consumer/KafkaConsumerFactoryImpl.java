/*
 * Creates Kafka consumers subscribed to one topic and keeps retrying creation until it succeeds or
 * the caller reports that it is no longer running. Group properties are built once in the
 * constructor, and every consumer it creates gets thread properties from the same client
 * identifier plus a counter that increases by one each time. The consumer constructor and the
 * pause between retries can be injected, and the public constructor uses the real Kafka client
 * with a one-second pause.
 */
package com.jalnelin.common.broker.consumer;

import com.google.common.collect.ImmutableSet;
import com.jalnelin.common.broker.BrokerTopic;
import com.jalnelin.common.broker.KafkaUtils;

import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumerFactoryImpl<T> implements KafkaConsumerFactory<T> {

  private final Logger log = LoggerFactory.getLogger(getClass());

  public static final int DEFAULT_RECONNECT_RETRY_PAUSE_MILLIS = 1000;

  private final String consumerIdentifier = KafkaUtils.clientIdentifier();
  /**
   * Counts get() calls, so the first consumer receives index 0, the next 1, and so on, including
   * attempts that failed.
   */
  private final AtomicInteger createdCount = new AtomicInteger();

  private final BrokerTopic topic;
  private final Properties consumerGroupProperties;
  private final Function<Properties, Consumer<String, T>> consumerCreator;

  private final int reconnectRetryPauseMillis;

  public KafkaConsumerFactoryImpl(BrokerTopic topic, BrokerConsumerConfig consumerConfig) {
    this(topic, consumerConfig, org.apache.kafka.clients.consumer.KafkaConsumer::new,
        DEFAULT_RECONNECT_RETRY_PAUSE_MILLIS);
  }

  /**
   * Package-private so that a fake consumer creator and a shorter retry pause can be supplied.
   */
  KafkaConsumerFactoryImpl(
      BrokerTopic topic,
      BrokerConsumerConfig consumerConfig,
      Function<Properties, Consumer<String, T>> consumerCreator,
      int reconnectRetryPauseMillis) {
    this.topic = topic;
    this.consumerGroupProperties = KafkaUtils.consumerGroupProperties(topic, consumerConfig);
    this.consumerCreator = consumerCreator;
    this.reconnectRetryPauseMillis = reconnectRetryPauseMillis;
  }

  @Override
  public Consumer<String, T> createAndConnect(Supplier<Boolean> running) {
    Consumer<String, T> consumer = null;
    // Returns null without trying again when running becomes false before any attempt succeeds.
    while (consumer == null && running.get()) {
      try {
        consumer = get();
      } catch (Exception e) {
        log.warn("Could not create consumer on {}. Will retry in {} ms", topic, reconnectRetryPauseMillis, e);
        sleepBeforeReconnect();
      }
    }
    log.info("Successfully created broker consumer on {}", topic);
    return consumer;
  }

  @Override
  public String toString() {
    return topic.brokerTopic();
  }

  @Override
  public Consumer<String, T> get() {
    Properties properties = KafkaUtils.consumerThreadProperties(
        consumerGroupProperties,
        consumerIdentifier,
        createdCount.getAndIncrement());
    Consumer<String, T> consumer = consumerCreator.apply(properties);
    consumer.subscribe(ImmutableSet.of(topic.brokerTopic()));
    return consumer;
  }

  private void sleepBeforeReconnect() {
    try {
      Thread.sleep(reconnectRetryPauseMillis);
    } catch (final InterruptedException ex) {
      // An interrupt ends the retry loop by escaping createAndConnect as an unchecked exception.
      throw new RuntimeException("Thread interrupted while waiting for consumer broker to reconnect", ex);
    }
  }
}
