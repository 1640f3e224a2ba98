/*
 * Decorator that catches any exception from the delegate and hands the message and its id to the
 * persistent retry policy. It then logs a warning and reports the message as not finished instead
 * of rethrowing.
 */
package com.jalnelin.common.broker.consumer.processor;

import com.google.common.base.Preconditions;
import com.jalnelin.common.broker.TypedMessage;
import com.jalnelin.common.broker.consumer.processor.record.ProcessingRecord;
import com.jalnelin.common.queue.kafka.retry.PersistentRetryPolicy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentRetryingMessageProcessor<T extends TypedMessage> extends DelegatingMessageProcessor<T> {

    private final Logger log = LoggerFactory.getLogger(this.getClass());
    private final PersistentRetryPolicy<T> persistentRetryPolicy;

    public PersistentRetryingMessageProcessor(MessageProcessor<T> delegate,
            PersistentRetryPolicy<T> persistentRetryPolicy) {
        super(delegate);
        this.persistentRetryPolicy = Preconditions.checkNotNull(persistentRetryPolicy, "persistentRetryPolicy");
    }

    @Override
    public boolean processMessage(ProcessingRecord<T> record) {
        try {
            // Only thrown exceptions are caught; a false result from the delegate passes through
            // as it is.
            return super.processMessage(record);
        } catch (Exception e) {
            String messageId = record.getRecord().value().getMessageId();
            persistentRetryPolicy.handleFailure(messageId, record.getRecord().value());
            log.warn("Failed processing message {}. Storing in persistent memory for future retrial", record, e);
            // The exception ends here, so callers see false instead of a failure.
            return false;
        }
    }
}
