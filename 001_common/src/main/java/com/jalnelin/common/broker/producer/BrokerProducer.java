/*
 * Sends TypedMessage objects to one Kafka topic. The constructor builds a KafkaProducer from
 * KafkaUtils.producerProperties, wraps it with Brave KafkaTracing when present, and registers a
 * Dropwizard timer and meter when a registry is given. Each sendMessage call builds a BiConsumer
 * chain: send at the core, a tracing span around it, and metrics outermost. send picks the record
 * key, hands the record to the producer with a logging callback, and blocks only in SYNC mode.
 * close releases the underlying producer.
 */
package com.jalnelin.common.broker.producer;

import brave.ScopedSpan;
import brave.kafka.clients.KafkaTracing;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.base.Preconditions;
import com.jalnelin.common.broker.BrokerTopic;
import com.jalnelin.common.broker.KafkaUtils;
import com.jalnelin.common.broker.TypedMessage;
import com.jalnelin.common.queue.MessageSender;

import java.util.Optional;
import java.util.concurrent.Future;
import java.util.function.BiConsumer;

import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrokerProducer<T extends TypedMessage> implements MessageSender<T> {

  private final Logger log = LoggerFactory.getLogger(getClass());

  private final BrokerTopic topic;

  private final Producer<String, T> kafkaProducer;

  private final BrokerProducerConfig config;

  private final Optional<KafkaTracing> kafkaTracing;

  private final Optional<Meter> metricsMeter;

  private final Optional<Timer> metricsTimer;

  public BrokerProducer(BrokerTopic topic, Optional<KafkaTracing> kafkaTracing, Optional<MetricRegistry> metricRegistry, BrokerProducerConfig config) {
    this.topic = Preconditions.checkNotNull(topic, "topic");
    this.config = Preconditions.checkNotNull(config, "config");
    // A null Optional is treated the same as an empty one.
    this.kafkaTracing = Optional.ofNullable(kafkaTracing).orElse(Optional.empty());
    // Names come from the topic: "orders" gives "orders.timer" and "orders.meter". Dropwizard's
    // timer and meter return an existing metric of the same name, so producers for one topic share
    // them.
    this.metricsTimer = metricRegistry.map(registry -> registry.timer(String.format("%s.timer", topic.brokerTopic())));
    this.metricsMeter = metricRegistry.map(registry -> registry.meter(String.format("%s.meter", topic.brokerTopic())));
    // Must run last, because createProducer reads the kafkaTracing field.
    this.kafkaProducer = createProducer(topic, config);
  }

  private Producer<String, T> createProducer(BrokerTopic topic, BrokerProducerConfig config) {
    Producer<String, T> kafkaProducer = new KafkaProducer<>(KafkaUtils.producerProperties(topic, config));
    return kafkaTracing.map(tracing -> tracing.producer(kafkaProducer)).orElse(kafkaProducer);
  }

  public void sendMessage(T message) {
    // The cast selects the Integer overload; a null partition makes send fall back to the
    // message's order key.
    sendMessage(message, (Integer)null);
  }

  /**
   * Tracing is wrapped first and metrics second, so metrics are outermost and the timer also
   * covers span creation. The meter is only read when the timer is present; both come from the
   * same registry, so they are present together.
   */
  public void sendMessage(T message, Integer partition) {
    BiConsumer<T, Integer> sender = this::send;
    if(kafkaTracing.isPresent()) {
      sender = wrapWithTracing(sender);
    }
    if(metricsTimer.isPresent()) {
      sender = wrapWithMetrics(sender);
    }
    sender.accept(message, partition);
  }


  /**
   * Marks the span as failed, rethrows the exception, and always finishes the span.
   */
  public BiConsumer<T, Integer> wrapWithTracing(BiConsumer<T,Integer> delegate) {
    return (message, partition) -> {
      ScopedSpan span = sendingSpan(message);
      try {
        delegate.accept(message, partition);
      } catch (Exception t) {
        span.error(t);
        throw t;
      } finally {
        span.finish();
      }
    };
  }

  /**
   * Marks the meter before delegating, so failed sends are counted too; try-with-resources stops
   * the timer even when delegate throws.
   */
  public BiConsumer<T, Integer> wrapWithMetrics(BiConsumer<T,Integer> delegate) {
    return (message, partition) -> {
      try (Timer.Context ignored = metricsTimer.get().time()) {
        metricsMeter.get().mark();
        delegate.accept(message, partition);
      }
    };
  }

  /**
   * The partition argument does not pick a Kafka partition. It becomes the record key, for example
   * 3 becomes "3", and the ProducerRecord's partition is null, so the producer's partitioner
   * chooses one from the key.
   */
  private void send(T message, Integer partition){
    String orderKey = Optional.ofNullable(partition).map(Object::toString)
      .orElseGet(message::getOrderKey);

    ProducerRecord<String, T> record = new ProducerRecord<>(topic.brokerTopic(), null, orderKey, message);
    Future<RecordMetadata> result = kafkaProducer.send(record, sendCallback(message));

    // In ASYNC mode the future is dropped, and failures show up only in the callback's log.
    waitIfSync(message, result);
  }

  /**
   * In SYNC mode this blocks until the broker responds; any exception from get, interruption
   * included, is rethrown as SendingFailedException.
   */
  private void waitIfSync(T message, Future<RecordMetadata> result) {
    try {
      if (BrokerProducerConfig.SendingMode.SYNC == config.getMode()) {
        result.get();
      }
    } catch (Exception e) {
      throw new SendingFailedException("Could not sent message: " + message, e);
    }
  }

  /**
   * Kafka runs this on the producer's I/O thread; every send is logged, at info on success and at
   * error on failure.
   */
  private Callback sendCallback(T message) {
    return (metadata, exception) -> {
      if(exception == null) {
        log.info("Sent message {}[{}] to {}: {}",
          message.getClass().getSimpleName(), message.getMessageId(), metadata, message);
      } else {
        log.error("Could not send message {}[{}] to {}: {}",
          message.getClass().getSimpleName(), message.getMessageId(), metadata, message, exception);
      }
    };
  }

  public void close() {
    kafkaProducer.close();
  }

  /**
   * The span is named after the message's fully qualified class; this is only called when tracing
   * is present, since it calls get.
   */
  private ScopedSpan sendingSpan(T message){
    return kafkaTracing.get().messagingTracing()
      .tracing()
      .tracer()
      .startScopedSpan(String.format("sending %s", message.getClass().getName()));
  }
}
