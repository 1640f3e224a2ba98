/*
 * Holds the failure state of a consumed record: how many attempts have failed and when the last
 * one did. Instances are immutable. nextFail returns a new copy with one more attempt, and
 * toProcessingMessage hands the record back to ProcessingRecord for another try, keeping the
 * duringRetry flag.
 */
package com.jalnelin.common.broker.consumer.processor.record;

import com.google.common.base.Preconditions;

import java.time.Instant;
import java.util.Objects;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.TopicPartition;

public class UnprocessedRecord<T> {

  private final Consumer<String, T> consumer;

  private final ConsumerRecord<String, T> record;

  /**
   * Starts at 1 when created by ProcessingRecord.toUnprocessedMessage and changes only through
   * nextFail.
   */
  private final long attempts;

  /**
   * Not null-checked, unlike record and consumer.
   */
  private final Instant lastFail;

  private final boolean duringRetry;

  public UnprocessedRecord(ConsumerRecord<String, T> record, Consumer<String, T> consumer, long attempts, Instant lastFail, boolean duringRetry) {
    this.consumer = Preconditions.checkNotNull(consumer, "consumer");
    this.record = Preconditions.checkNotNull(record, "record");
    this.attempts = attempts;
    this.lastFail = lastFail;
    this.duringRetry = duringRetry;
  }

  /**
   * Always marks the record as during retry, so the ProcessingRecord built from it skips pause and
   * resume.
   */
  public static <T> UnprocessedRecord<T> unprocessedRecordDuringRetry(ConsumerRecord<String, T> record, Consumer<String, T> consumer, long attempts, Instant lastFail) {
    return new UnprocessedRecord<>(record, consumer, attempts, lastFail,true);
  }

  public ConsumerRecord<String, T> getRecord() {
    return record;
  }

  public long getAttempts() {
    return attempts;
  }

  public Instant getLastFail() {
    return lastFail;
  }

  public TopicPartition recordKey() {
    return new TopicPartition(record.topic(), record.partition());
  }

  /**
   * For example, attempts 2 becomes 3 and lastFail is reset to now; this instance is left
   * unchanged.
   */
  public UnprocessedRecord<T> nextFail() {
    return new UnprocessedRecord<>(record, consumer, attempts + 1, Instant.now(), duringRetry);
  }

  public ProcessingRecord<T> toProcessingMessage() {
    return new ProcessingRecord<>(record, consumer, duringRetry);
  }

  @Override
  public String toString() {
    return String.format("UnprocessedRecord[%s][attempts=%d@%s]@%s", record.value(), attempts, lastFail, recordKey());
  }

  /**
   * Includes attempts and lastFail, so two failure states of one record are unequal;
   * ProcessingRecord.matches compares by position instead.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof UnprocessedRecord)) return false;
    UnprocessedRecord<?> that = (UnprocessedRecord<?>) o;
    return attempts == that.attempts &&
          Objects.equals(consumer, that.consumer) &&
          Objects.equals(record, that.record) &&
          Objects.equals(lastFail, that.lastFail);
  }

  @Override
  public int hashCode() {
    return Objects.hash(consumer, record, attempts, lastFail);
  }
}
