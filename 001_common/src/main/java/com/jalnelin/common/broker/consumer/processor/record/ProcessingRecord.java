/*
 * Wraps a consumed Kafka record together with the consumer that fetched it, so a processor can
 * pause or resume that record's partition, check that its value was deserialized, and turn it into
 * an UnprocessedRecord when processing fails. The conversion goes both ways with
 * UnprocessedRecord.toProcessingMessage, and the duringRetry flag is carried across, so a record
 * being retried never pauses or resumes the partition itself.
 */
package com.jalnelin.common.broker.consumer.processor.record;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.jalnelin.common.broker.serialization.MessageDeserializationException;
import com.jalnelin.common.broker.serialization.UndeserializableTypedMessage;

import java.time.Instant;
import java.util.Objects;

import javax.annotation.Nullable;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessingRecord<T> {

  private final Logger log = LoggerFactory.getLogger(getClass());

  private final ConsumerRecord<String, T> record;

  private final Consumer<String, T> consumer;

  /**
   * Set to true only through the package-private constructor, which UnprocessedRecord uses; while
   * true, pauseConsumer and resumeConsumer do nothing.
   */
  private final boolean duringRetry;

  /**
   * Public entry point, so a freshly polled record is always a non-retry record.
   */
  public ProcessingRecord(ConsumerRecord<String, T> record, Consumer<String, T> consumer) {
    this(record, consumer, false);
  }

  ProcessingRecord(ConsumerRecord<String, T> record, Consumer<String, T> consumer, boolean duringRetry) {
    this.record = Preconditions.checkNotNull(record, "record");
    this.consumer = Preconditions.checkNotNull(consumer, "consumer");
    this.duringRetry = duringRetry;
  }

  public boolean isDuringRetry() {
    return duringRetry;
  }

  public ConsumerRecord<String, T> getRecord() {
    return record;
  }

  /**
   * Pauses only this record's topic-partition. Exceptions are logged and swallowed, so callers
   * never see a pause failure.
   */
  public void pauseConsumer() {
    try {
      if(!duringRetry) {
        consumer.pause(ImmutableSet.of(recordKey()));
      }
    } catch (Exception e) {
      // brokers might be failing over and rebalancing, so let's ignore rare exceptions
      log.warn("Could not pause partition {}. Probably it was rebalanced. Ignoring exception.", recordKey(), e);
    }
  }

  /**
   * Mirrors pauseConsumer: it resumes only this record's partition, does nothing during a retry,
   * and logs instead of throwing.
   */
  public void resumeConsumer() {
    try {
      if(!duringRetry) {
        consumer.resume(ImmutableSet.of(recordKey()));
      }
    } catch (Exception e) {
      // brokers might be failing over and rebalancing, so let's ignore rare exceptions
      log.warn("Could not resume partition {}. Probably it was rebalanced. Ignoring exception.", recordKey(), e);
    }
  }

  /**
   * Builds a new value object on each call; matches relies on TopicPartition value equality, not
   * identity.
   */
  public TopicPartition recordKey() {
    return new TopicPartition(record.topic(), record.partition());
  }

  /**
   * Records the first failure, with attempts = 1 and lastFail = now, and keeps the retry flag.
   */
  public UnprocessedRecord<T> toUnprocessedMessage() {
    return new UnprocessedRecord<>(record, consumer, 1, Instant.now(), duringRetry);
  }

  /**
   * Throws only when the deserializer left an UndeserializableTypedMessage in place of the value;
   * a null value passes, because instanceof is false for null.
   */
  public void verifyDeserializedSuccessfully() {
    if(record.value() instanceof UndeserializableTypedMessage) {
      throw new MessageDeserializationException((UndeserializableTypedMessage) record.value());
    }
  }

  /**
   * Identifies the same record by offset plus topic-partition, not by equals. For example, offset
   * 42 on partition 3 of one topic matches an UnprocessedRecord at offset 42 on that partition
   * whatever its attempts or lastFail.
   */
  public boolean matches(@Nullable UnprocessedRecord<T> compare) {
    if (compare == null) {
      return false;
    }
    return record.offset() == compare.getRecord().offset() && recordKey().equals(compare.recordKey());
  }

  @Override
  public String toString() {
    return String.format("ProcessingMessage[%s]@%s", record.value(), recordKey());
  }

  /**
   * Compares only the record and the consumer; duringRetry is not part of equality.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof ProcessingRecord)) return false;
    ProcessingRecord<?> that = (ProcessingRecord<?>) o;
    return Objects.equals(record, that.record) && Objects.equals(consumer, that.consumer);
  }

  @Override
  public int hashCode() {
    return Objects.hash(record, consumer);
  }
}
