/*
 * Builds Kafka producers and consumers bound to one broker list and system, merging any
 * factory-wide default config with the per-call config before use. For consumers it wraps the
 * worker in a chain of message processors: tracing, in-memory retry, retry queues and metrics in
 * that order, then persistent retry paired with a periodic worker, and finally a dead letter
 * wrapper. Tracing objects are built fresh for each producer or consumer from the tracing config's
 * endpoint and service name.
 */
package com.jalnelin.common.broker;

import brave.Tracing;
import brave.kafka.clients.KafkaTracing;
import brave.messaging.MessagingTracing;

import com.google.common.base.Preconditions;
import com.jalnelin.common.broker.consumer.BrokerConsumerConfig;
import com.jalnelin.common.broker.consumer.BrokerConsumerService;
import com.jalnelin.common.broker.consumer.KafkaBrokerConsumerService;
import com.jalnelin.common.broker.consumer.TracingConfig;
import com.jalnelin.common.broker.consumer.dlq.DeadLetterQueueStore;
import com.jalnelin.common.broker.consumer.persistent.NoOpPeriodicWorker;
import com.jalnelin.common.broker.consumer.persistent.PeriodicWorker;
import com.jalnelin.common.broker.consumer.persistent.PersistentRetryPeriodicWorker;
import com.jalnelin.common.broker.consumer.persistent.PersistentRetryTracingWorker;
import com.jalnelin.common.broker.consumer.processor.DeadLetterQueueMessageProcessor;
import com.jalnelin.common.broker.consumer.processor.InMemoryRetyingMessageProcessor;
import com.jalnelin.common.broker.consumer.processor.MessageProcessor;
import com.jalnelin.common.broker.consumer.processor.MeterMessageProcessor;
import com.jalnelin.common.broker.consumer.processor.PersistentRetryingMessageProcessor;
import com.jalnelin.common.broker.consumer.processor.RetryQueueMessageProcessor;
import com.jalnelin.common.broker.consumer.processor.TracingMessageProcessor;
import com.jalnelin.common.broker.consumer.processor.WorkerMessageProcessor;
import com.jalnelin.common.broker.producer.BrokerProducer;
import com.jalnelin.common.broker.producer.BrokerProducerConfig;
import com.jalnelin.common.queue.MessageSender;
import com.jalnelin.common.queue.Worker;
import com.jalnelin.common.queue.kafka.retry.FailedMessagePersistenceStore;
import com.jalnelin.common.queue.kafka.retry.PersistentRetryPolicy;

import java.util.NoSuchElementException;
import java.util.Optional;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zipkin2.reporter.brave.AsyncZipkinSpanHandler;
import zipkin2.reporter.okhttp3.OkHttpSender;

public class KafkaBrokerFactory implements BrokerFactory {

    private static final Logger log = LoggerFactory.getLogger(KafkaBrokerFactory.class);

    private final String system;
    private final String brokers;
    /**
     * Empty when the constructor got null; the create methods that take no config then fall back
     * to a config built from an empty builder.
     */
    private final Optional<BrokerProducerConfig> defaultProducerConfig;
    private final Optional<BrokerConsumerConfig> defaultConsumerConfig;

    public KafkaBrokerFactory(String brokers, String system) {
        this(brokers, system, null);
    }

    public KafkaBrokerFactory(String brokers, String system,
            @Nullable BrokerConsumerConfig defaultConsumerConfig) {
        this(brokers, system, null, defaultConsumerConfig);
    }

    public KafkaBrokerFactory(String brokers, String system,
            @Nullable BrokerProducerConfig defaultProducerConfig,
            @Nullable BrokerConsumerConfig defaultConsumerConfig) {
        this.brokers = Preconditions.checkNotNull(brokers, "brokers");
        this.system = Preconditions.checkNotNull(system, "system");
        this.defaultProducerConfig = Optional.ofNullable(defaultProducerConfig);
        this.defaultConsumerConfig = Optional.ofNullable(defaultConsumerConfig);
    }

    @Override
    public <T extends TypedMessage> MessageSender<T> createProducer(String topic) {
        BrokerProducerConfig defaultConfig = defaultProducerConfig
                .orElse(BrokerProducerConfig.builder().build());
        return createProducer(topic, defaultConfig);
    }

    @Override
    public <T extends TypedMessage> MessageSender<T> createProducer(String topicName, BrokerProducerConfig config) {
        BrokerTopic topic = brokerTopic(topicName);
        log.info("Creating producer for {}", topic);
        // When a default exists, it is combined with the per-call config through merge. Without a
        // default, the per-call config is used as is, so the no-config overload ends up passing
        // the default merged with itself.
        BrokerProducerConfig effectiveConfig = defaultProducerConfig.map(
                defaultConfig -> defaultConfig.merge(config))
                .orElse(config);
        // Tracing is set up only when the effective config carries a tracing config; otherwise the
        // producer gets an empty Optional.
        Optional<KafkaTracing> kafkaTracing = effectiveConfig.getTracingConfig()
                .map(this::createKafkaTracing);
        return new BrokerProducer<>(topic, kafkaTracing, effectiveConfig.getMetricRegistry(), effectiveConfig);
    }

    @Override
    public <T extends TypedMessage> BrokerConsumerService<T> createConsumer(String topic,
            Worker<T> worker) {
        BrokerConsumerConfig defaultConfig = defaultConsumerConfig
                .orElse(BrokerConsumerConfig.builder().build());
        return createConsumer(topic, worker, defaultConfig);
    }

    /**
     * Narrows the interface's return type to the Kafka service, so callers holding this factory
     * can use it directly.
     */
    @Override
    public <T extends TypedMessage> KafkaBrokerConsumerService<T> createConsumer(
            String topicName,
            Worker<T> worker, BrokerConsumerConfig config) {
        BrokerTopic topic = brokerTopic(topicName);
        log.info("Creating consumer for {}", topic);

        BrokerConsumerConfig effectiveConfig = defaultConsumerConfig.map(
                defaultConfig -> defaultConfig.merge(config))
                .orElse(config);

        // The worker is the innermost processor. Each later step wraps the current chain, so
        // wrappers added later see a message before the earlier ones.
        MessageProcessor<T> processor = new WorkerMessageProcessor<>(worker);
        processor = decorateProcessor(processor, topic, effectiveConfig);

        // Stays a no-op unless persistent retry is allowed, so the consumer service always
        // receives a non-null periodic worker.
        PeriodicWorker periodicWorker = NoOpPeriodicWorker.instance();

        // Persistent retry wraps the fully decorated chain. The same policy instance goes to both
        // the retrying processor and the periodic worker, and the periodic worker also gets the
        // configured back-off.
        if (effectiveConfig.isPersistentRetryPolicyAllowRetry()) {
            PersistentRetryPolicy<T> policy = buildPersistentRetryPolicy(worker, topic,
                    effectiveConfig);
            processor = new PersistentRetryingMessageProcessor<>(processor, policy);
            periodicWorker = new PersistentRetryPeriodicWorker<>(policy, topic,
                    effectiveConfig.getPersistentRetyingBackOff());
        }

        // The dead letter wrapper is applied last, so it is the outermost processor.
        if(effectiveConfig.isDeadLetterQueueEnabled())
        {
            processor = buildDeadLetterQueueProcessor(effectiveConfig,topic,processor);
        }

        return new KafkaBrokerConsumerService<>(topic, effectiveConfig, processor, periodicWorker);
    }

    private <T extends TypedMessage> MessageProcessor<T> buildDeadLetterQueueProcessor(
            BrokerConsumerConfig config, BrokerTopic topic, MessageProcessor<T> processor) {
        // Enabling the dead letter queue without a dead letter database throws
        // NoSuchElementException here, when the consumer is created.
        DeadLetterQueueStore dlqStore = config.getDeadLetterQueueDatabase().map(
                DeadLetterQueueStore::new).orElseThrow(NoSuchElementException::new);

        // Uses the same name as the persistent retry policy, so both stores identify this consumer
        // the same way.
        String workerName = retryWorkerName(topic, config);
        return new DeadLetterQueueMessageProcessor<>(processor, workerName,
                dlqStore);
    }

    /**
     * Each wrap goes around the previous result, so the metrics wrapper, added last, is outermost
     * and the tracing wrapper sits next to the worker.
     */
    private <T extends TypedMessage> MessageProcessor<T> decorateProcessor(
            MessageProcessor<T> processor, BrokerTopic topic, BrokerConsumerConfig config) {

        // If tracing is enabled while no tracing config is present, get throws
        // NoSuchElementException.
        if (config.isTracingEnabled()) {
            processor = new TracingMessageProcessor<>(processor, createKafkaTracing(
                    config.getTracingConfig().get()));
        }

        if (config.isInMemoryRetyingEnabled()) {
            processor = new InMemoryRetyingMessageProcessor<>(processor,
                    config.getInMemoryRetyingBackOff(), config.getInMemoryRetyingRetries());
        }

        if (config.isRetryQueuesEnabled()) {
            processor = new RetryQueueMessageProcessor<>(processor, topic, config);
        }

        if (config.isMetricEnabled()) {
            processor = new MeterMessageProcessor<>(processor, topic, config);
        }

        return processor;
    }

    /**
     * Requires a Mongo to be configured. An absent value throws NoSuchElementException.
     */
    private <T extends TypedMessage> PersistentRetryPolicy<T> buildPersistentRetryPolicy(
            Worker<T> worker, BrokerTopic topic, BrokerConsumerConfig config) {
        // Only the worker handed to the retry policy gets the tracing wrapper; the main chain
        // keeps the plain worker.
        Worker<T> persistentWorker = worker;
        if (config.isTracingEnabled()) {
            persistentWorker = new PersistentRetryTracingWorker<>(worker,
                    tracing(config.getTracingConfig().get()));
        }

        FailedMessagePersistenceStore store = FailedMessagePersistenceStore.create(
                config.getMongoForPersistentRetryPolicy().get());

        String workerName = retryWorkerName(topic, config);
        // Unlike the dead letter processor, an absent dead letter database is allowed here and is
        // passed on as empty.
        Optional<DeadLetterQueueStore> dlqStore = config.getDeadLetterQueueDatabase().map(DeadLetterQueueStore::new);
        return PersistentRetryPolicy.create(store,dlqStore, persistentWorker, workerName, true);
    }

    /**
     * Public and static so other code can derive the same name. For example, consumer name billing
     * on system shop and topic orders gives billing-shop-orders; with no name it is just
     * shop-orders.
     */
    public static String retryWorkerName(BrokerTopic topic, BrokerConsumerConfig config) {
        return config.getConsumerName()
                .map(name -> String.format("%s-%s", name, topic.brokerTopic()))
                .orElse(topic.brokerTopic());
    }

    /**
     * Every topic built here shares this factory's brokers and system.
     */
    private BrokerTopic brokerTopic(String topic) {
        return new BrokerTopic(brokers, system, topic);
    }

    private KafkaTracing createKafkaTracing(TracingConfig tracingConfig) {
        return KafkaTracing.newBuilder(tracing(tracingConfig))
                .build();
    }

    /**
     * Each call builds a new Tracing and asynchronous Zipkin span handler that reports over OkHttp
     * to the configured endpoint; nothing is cached or closed here.
     */
    private MessagingTracing tracing(TracingConfig tracingConfig) {
        AsyncZipkinSpanHandler spanHandler = AsyncZipkinSpanHandler.newBuilder(OkHttpSender.create(
                tracingConfig.getEndpoint()))
                .build();
        return MessagingTracing.newBuilder(Tracing.newBuilder()
                .localServiceName(tracingConfig.getServiceName())
                .addSpanHandler(spanHandler)
                .build())
                .build();
    }
}
