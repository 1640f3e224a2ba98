/*
 * Innermost processor that checks the record deserialized, passes its value to the worker's
 * processSafely and reports the message as finished.
 */
package com.jalnelin.common.broker.consumer.processor;

import com.google.common.base.Preconditions;
import com.jalnelin.common.broker.TypedMessage;
import com.jalnelin.common.broker.consumer.processor.record.ProcessingRecord;
import com.jalnelin.common.queue.Worker;

public class WorkerMessageProcessor<T extends TypedMessage> implements MessageProcessor<T> {

    private final Worker<T> worker;

    public WorkerMessageProcessor(Worker<T> worker) {
        this.worker = Preconditions.checkNotNull(worker, "worker");
    }

    @Override
    public boolean processMessage(ProcessingRecord<T> record) {
        record.verifyDeserializedSuccessfully();
        worker.processSafely(record.getRecord().value());
        // False is never returned here, so outer decorators see a failure only as an exception
        // from the check or the worker.
        return true;
    }
}
