/*
 * Pass-through MessageProcessor that holds one delegate and returns its results unchanged, letting
 * its exceptions propagate.
 */
package com.jalnelin.common.broker.consumer.processor;

import com.google.common.base.Preconditions;
import com.jalnelin.common.broker.consumer.processor.record.ProcessingRecord;
import com.jalnelin.common.broker.consumer.processor.record.UnprocessedRecord;

import java.util.Set;

import org.apache.kafka.common.TopicPartition;

/**
 * Base for decorators. Every call goes to the delegate, so subclasses override only what they add
 * around processing.
 */
public class DelegatingMessageProcessor<T> implements MessageProcessor<T> {

    private final MessageProcessor<T> delegate;

    public DelegatingMessageProcessor(MessageProcessor<T> delegate) {
        // A null delegate fails here with NullPointerException rather than on first use.
        this.delegate = Preconditions.checkNotNull(delegate, "delegate");
    }

    @Override
    public boolean processMessage(ProcessingRecord<T> record) {
        return delegate.processMessage(record);
    }

    @Override
    public Set<UnprocessedRecord<T>> unprocessedMessages(Set<TopicPartition> assignment) {
        return delegate.unprocessedMessages(assignment);
    }

    @Override
    public void close() throws Exception {
        // Forwarding close means that closing the outermost decorator closes the whole chain down
        // to the innermost processor.
        delegate.close();
    }
    
    
}
