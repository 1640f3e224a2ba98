/*
 * Runs a set of consumer workers for one topic under a Guava Service lifecycle. doStart builds one
 * consumer factory from the topic and config, submits one worker per configured consumer to a
 * fixed pool of the same size, then starts the periodic worker. doStop stops the workers and waits
 * for the pool, and only then closes the processor and the periodic worker. All workers share one
 * processor. A JVM shutdown hook registered at construction calls stopAsync.
 */
package com.jalnelin.common.broker.consumer;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.AbstractService;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jalnelin.common.broker.BrokerTopic;
import com.jalnelin.common.broker.TypedMessage;
import com.jalnelin.common.broker.consumer.persistent.PeriodicWorker;
import com.jalnelin.common.broker.consumer.processor.MessageProcessor;

import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaBrokerConsumerService<T extends TypedMessage> extends AbstractService implements BrokerConsumerService<T> {

    private static final int STOP_TIMEOUT_SECS = 60;

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Sized to the consumer count, so each worker holds its own thread for its whole run.
     */
    private final ExecutorService workerExecutor;

    private final MessageProcessor<T> processor;
    private final BrokerTopic topic;
    private final BrokerConsumerConfig config;
    /**
     * Filled in doStart and read in doStop to reach each worker.
     */
    private final Set<BrokerConsumerWorker<T>> consumerWorkers = Sets.newHashSet();
    private final PeriodicWorker periodicWorker;

    public KafkaBrokerConsumerService(
            BrokerTopic topic,
            BrokerConsumerConfig config,
            MessageProcessor<T> processor,
            PeriodicWorker periodicWorker
    ) {
        this.topic = Preconditions.checkNotNull(topic, "topic");
        this.config = Preconditions.checkNotNull(config, "config");
        // Must come after the topic and config assignments, since createWorkerExecutor reads both.
        this.workerExecutor = createWorkerExecutor();
        this.processor = Preconditions.checkNotNull(processor, "processor");
        this.periodicWorker = Preconditions.checkNotNull(periodicWorker, "periodicWorker");

        // Each instance adds its own hook, so the service is asked to stop when the JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(this::stopAsync));
    }

    @Override
    protected void doStart() {
        try {
            log.info("Starting {}x {} consumers on {}", config.getConsumersCount(), config.getConsumerType(), topic);

            KafkaConsumerFactory<T> consumerFactory = new KafkaConsumerFactoryImpl<>(topic, config);

            // Every worker gets the same factory: with a count of 3, three workers run on the
            // pool's three threads.
            for(int i = 0; i < config.getConsumersCount(); i++){
                workerExecutor.submit(newConsumerWorker(consumerFactory));
            }
            // Started after the workers are submitted, while they may still be connecting.
            periodicWorker.start();

            notifyStarted();
        } catch (Throwable e) {
            log.warn("Could not start broker {}", topic, e);
            notifyFailed(e);
        }
    }

    @Override
    protected void doStop() {
        try {
            log.info("Stopping all consumers on {}", topic);

            // Workers are stopped by flag and wakeup, and not interrupted, so they leave through
            // their own commit-and-close path.
            consumerWorkers.forEach(BrokerConsumerWorker::stop);
            workerExecutor.shutdown();

            // Waits up to 60 seconds; a timeout is not treated as failure and notifyStopped is
            // still called. The processor is closed only then, so no worker still uses it.
            workerExecutor.awaitTermination(STOP_TIMEOUT_SECS, TimeUnit.SECONDS);
            processor.close();
            periodicWorker.close();

            notifyStopped();
        } catch (Throwable e) {
            log.warn("Could not terminate consumer threads", e);
            notifyFailed(e);
        }
    }

    private BrokerConsumerWorker<T> newConsumerWorker(KafkaConsumerFactory<T> consumerFactory) {
        BrokerConsumerWorker<T> worker = new BrokerConsumerWorker<>(processor, consumerFactory);
        consumerWorkers.add(worker);
        return worker;
    }

    private ExecutorService createWorkerExecutor() {
        // Thread names come from the topic: String.format turns %%d into %d, so a brokerTopic() of
        // orders gives orders-0, orders-1 and so on.
        return Executors.newFixedThreadPool(config.getConsumersCount(), new ThreadFactoryBuilder()
            .setNameFormat(String.format("%s-%%d", topic.brokerTopic()))
            .setUncaughtExceptionHandler(this::handleUncaughtException)
            .build());
    }

    /**
     * Only logs the error; it neither restarts a worker nor changes the service state.
     */
    private void handleUncaughtException(Thread thread, Throwable throwable) {
        log.error("Could not consume message on worker {}", thread.getName(), throwable);
    }
}
