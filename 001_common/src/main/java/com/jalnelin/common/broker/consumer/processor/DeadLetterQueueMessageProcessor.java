/*
 * Wraps another message processor and records a dead-letter entry each time that processor throws
 * a runtime exception. After recording, it rethrows the same exception, so the failure still
 * reaches the caller. The entry holds the serialized message, its id as bytes, the original
 * timestamp, the current time as the last retry date, the retry count from the record and the
 * stack trace.
 */
package com.jalnelin.common.broker.consumer.processor;

import com.jalnelin.common.broker.KafkaUtils;
import com.jalnelin.common.broker.TypedMessage;
import com.jalnelin.common.broker.consumer.dlq.DeadLetterMessage;
import com.jalnelin.common.broker.consumer.dlq.DeadLetterQueueStore;
import com.jalnelin.common.broker.consumer.dlq.PersistentUtils;
import com.jalnelin.common.broker.consumer.processor.record.ProcessingRecord;
import com.jalnelin.common.broker.serialization.KafkaTypedMessageSerializer;

import org.joda.time.DateTime;

/**
 * Stores the messages that permanently failed.
 *
 * @param <T> the polled message type
 */
public class DeadLetterQueueMessageProcessor<T extends TypedMessage> extends DelegatingMessageProcessor<T> {

  private final String workerName;
  private final DeadLetterQueueStore dlqStore;
  private final KafkaTypedMessageSerializer<T> serializer;

  public DeadLetterQueueMessageProcessor(
      MessageProcessor<T> delegate,
      String workerName,
      DeadLetterQueueStore dlqStore) {
    super(delegate);
    this.serializer = new KafkaTypedMessageSerializer<>();
    this.workerName = workerName;
    this.dlqStore = dlqStore;
  }

  @Override
  public boolean processMessage(ProcessingRecord<T> message) {
    try {
      return super.processMessage(message);
    } catch (RuntimeException ex) {
      processingFailed(message, ex);
      throw ex;
    }
  }

  private void processingFailed(ProcessingRecord<T> message, RuntimeException ex) {

    // The message's own timestamp, converted to UTC, is kept as the creation date, while the last
    // retry date is the moment of failure.
    DateTime creationDate = message.getRecord().value().getTimestamp().toDateTimeUTC();
    dlqStore.store(
        DeadLetterMessage.builder()
            .withWorkerName(workerName)
            .withMessageKey(KafkaUtils.bytesOf(message.getRecord().value().getMessageId()))
            .withMessage(serializer.serialize(null, message.getRecord().value()))
            .withCreationDate(creationDate)
            .withLastRetryDate(DateTime.now())
            .withAttempts(RetryQueueMessageProcessor.extractRetryAttempts(message.getRecord()))
            .withError(PersistentUtils.getErrorMessage(ex))
            .build());
  }
}
