/*
 * Decorator that records consumer metrics under a prefix built from the broker topic and consumer
 * group: a received meter, an execution timer and a failure meter. The received meter and the
 * timer start on the first attempt for a partition. The timer stays open across attempts that
 * return false and stops once processing finishes or throws. It therefore measures the time from
 * first attempt to final outcome.
 */
package com.jalnelin.common.broker.consumer.processor;

import com.codahale.metrics.Meter;
import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.Timer;
import com.google.common.collect.Maps;
import com.jalnelin.common.broker.BrokerTopic;
import com.jalnelin.common.broker.KafkaUtils;
import com.jalnelin.common.broker.consumer.BrokerConsumerConfig;
import com.jalnelin.common.broker.consumer.processor.record.ProcessingRecord;

import java.util.concurrent.ConcurrentMap;

import org.apache.kafka.common.TopicPartition;

public class MeterMessageProcessor<T> extends DelegatingMessageProcessor<T> {

    private final Timer executionTimer;
    private final Meter messageReceivedMeter;
    private final Meter failureMeter;
    /**
     * Holds one open timer per partition, from the first attempt until the final outcome.
     */
    private final ConcurrentMap<TopicPartition, Timer.Context> ongoingTimers;

    public MeterMessageProcessor(MessageProcessor<T> delegate, BrokerTopic topic,
            BrokerConsumerConfig config) {
        super(delegate);
        this.ongoingTimers = Maps.newConcurrentMap();
        String groupId = KafkaUtils.groupId(topic, config);
        // A config without a metric registry makes construction fail with
        // IllegalArgumentException.
        MetricRegistry registry = config.getMetricRegistry()
                .orElseThrow(() -> new IllegalArgumentException(String.format(
                "Required metrics registry for topic=[%s] consumer=[%s]",
                topic, groupId
        )));
        // For broker topic orders and group g1, the execution timer is named
        // messaging.consumer.orders.g1.timer.execution.
        String metricsPrefix = String.format("messaging.consumer.%s.%s.",
                topic.brokerTopic(), groupId);
        this.executionTimer = registry.timer(metricsPrefix + "timer.execution");
        this.messageReceivedMeter = registry.meter(metricsPrefix + "meter.received");
        this.failureMeter = registry.meter(metricsPrefix + "meter.failure");
    }

    @Override
    public boolean processMessage(ProcessingRecord<T> record) {
        startMetrics(record);
        try {
            boolean processingFinished = super.processMessage(record);
            if (processingFinished) {
                finishOngoingMetrics(record);
            }
            return processingFinished;
        } catch (Exception e) {
            failureMeter.mark();
            finishOngoingMetrics(record);
            throw e;
        }
    }
    private void startMetrics(ProcessingRecord<T> record) {
        // computeIfAbsent marks received and starts the timer only when no timer is open for the
        // partition, so retries of a pending record are not counted again.
        this.ongoingTimers.computeIfAbsent(record.recordKey(), tp -> {
            this.messageReceivedMeter.mark();
            return this.executionTimer.time();
        });
    }

    private void finishOngoingMetrics(ProcessingRecord<T> record) {
        this.ongoingTimers.computeIfPresent(record.recordKey(), (key, timer) -> {
            timer.stop();
            // Returning null removes the entry, which lets the next record on the partition start
            // a fresh timer.
            return null;
        });
    }
}
