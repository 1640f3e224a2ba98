package com.jalnelin.common.broker.consumer.processor;

import com.jalnelin.common.broker.consumer.processor.record.ProcessingRecord;
import com.jalnelin.common.broker.consumer.processor.record.UnprocessedRecord;

import java.util.Collections;
import java.util.Set;

import org.apache.kafka.common.TopicPartition;

public interface MessageProcessor<T> extends AutoCloseable {

    /**
     * Returns <code>true</code> if the message has finished processing, either
     * successfully or unsuccessfully where no retrial is needed or possible
     */
    boolean processMessage(ProcessingRecord<T> record);

    /**
     * Records still awaiting processing for the given partitions. Processors that never defer
     * anything return an empty set.
     */
    default Set<UnprocessedRecord<T>> unprocessedMessages(Set<TopicPartition> partitions) {
        return Collections.emptySet();
    }

    @Override
    default void close() throws Exception {

    }
}
