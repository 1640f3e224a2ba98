/*
 * Decorator that retries failed messages in memory. On a first failure it pauses the record's
 * consumer, stores the record under its partition and reports the message as not finished. Once
 * the back-off has passed, the stored record is returned through unprocessedMessages. Each further
 * failure of that record raises its attempt count until the limit is reached. At that point the
 * entry is dropped, the consumer resumed and the exception rethrown. A success for a partition
 * with a stored entry clears the entry and resumes the consumer.
 */
package com.jalnelin.common.broker.consumer.processor;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.jalnelin.common.broker.consumer.processor.record.ProcessingRecord;
import com.jalnelin.common.broker.consumer.processor.record.UnprocessedRecord;

import java.time.Duration;
import java.time.Instant;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.stream.Collectors;

import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InMemoryRetyingMessageProcessor<T> extends DelegatingMessageProcessor<T> {

    private final Logger log = LoggerFactory.getLogger(this.getClass());

    /**
     * Keyed by partition, so at most one failing record per partition is held. An entry is created
     * together with a pause and removed together with a resume.
     */
    private final ConcurrentMap<TopicPartition, UnprocessedRecord<T>> failedMessages = Maps.newConcurrentMap();
    private final Duration backOff;
    private final int retries;

    public InMemoryRetyingMessageProcessor(MessageProcessor<T> delegate, Duration backOff, int inMemoryRetyingRetries) {
        super(delegate);
        this.backOff = Preconditions.checkNotNull(backOff, "backOff");
        this.retries = inMemoryRetyingRetries;
    }

    @Override
    public boolean processMessage(ProcessingRecord<T> record) {
        try {
            boolean processingFinished =  super.processMessage(record);
            messageProcessedSuccessfully(record);
            return processingFinished;
        } catch (RuntimeException e) {
            // When record.isDuringRetry() is true, the failure propagates unchanged and skips the
            // in-memory bookkeeping.
            if (record.isDuringRetry()) {
                throw e;
            }
            processingFailed(record, e);
            // False tells callers the message is not finished, because a retry is pending.
            return false;
        }
    }

    @Override
    public Set<UnprocessedRecord<T>> unprocessedMessages(Set<TopicPartition> partitions) {
        // Sets.union gives an unmodifiable view over both sets rather than a copy.
        return Sets.union(messagesReadyForRetrial(partitions), super.unprocessedMessages(partitions));
    }

    public Set<UnprocessedRecord<T>> messagesReadyForRetrial(Set<TopicPartition> assignedPartitions) {
        return assignedPartitions.stream()
                .map(failedMessages::get).filter(Objects::nonNull)
                .filter(this::shouldRetry).collect(Collectors.toSet());
    }

    private void processingFailed(ProcessingRecord<T> record, RuntimeException e) {
        // Only a stored entry that matches this record counts as a repeated failure. Otherwise the
        // record is treated as new, and put replaces any other entry for the partition.
        if (record.matches(failedMessages.get(record.recordKey()))) {
            processingRetrialFailed(record, failedMessages.get(record.recordKey()), e);
        } else {
            log.warn("Failed processing message for the first time. Will retry: {}",
                    record, e);
            record.pauseConsumer();
            failedMessages.put(record.recordKey(), record.toUnprocessedMessage());
        }
    }

    private void processingRetrialFailed(ProcessingRecord<T> record,
                                 UnprocessedRecord<T> failed,
                                 RuntimeException e) {
        long attempts = failed.getAttempts();
        // With retries set to 3, a stored entry reporting 3 attempts makes this failure final,
        // while one reporting 2 is replaced by nextFail() and tried again.
        if (attempts >= retries) {
            log.error("Failed processing message from topic {} for the {} last time: {}",
                    record.recordKey(), attempts + 1, record.getRecord().value());
            messageProcessingFailedDefinitely(record, e);
        } else {
            UnprocessedRecord<T> nextFailed = failed.nextFail();
            log.warn("Failed processing message from topic {} for the {} time. Will retry: {}",
                    record.recordKey(), nextFailed.getAttempts(), record.getRecord().value(),
                    e);
            failedMessages.put(record.recordKey(), nextFailed);
        }
    }

    private void messageProcessingFailedDefinitely(ProcessingRecord<T> record, RuntimeException e) {
        TopicPartition recordKey = record.recordKey();
        // Resume before removing and rethrowing, so the partition is not left paused once the
        // record is given up.
        record.resumeConsumer();
        failedMessages.remove(recordKey);
        throw e;
    }

    private void messageProcessedSuccessfully(ProcessingRecord<T> record) {
        TopicPartition recordKey = record.recordKey();
        if (failedMessages.containsKey(recordKey)) {
            log.info("Successfully finished processing message: {}", record);
            record.resumeConsumer();
            failedMessages.remove(recordKey);
        }
    }

    private boolean shouldRetry(UnprocessedRecord<T> failedMessage) {
        // A record is ready once now reaches lastFail plus backOff, inclusive: with a failure at
        // 100 seconds and a 5 second back-off, it qualifies from 105 seconds on.
        return !Instant.now().isBefore(failedMessage.getLastFail().plus(backOff));
    }
}
