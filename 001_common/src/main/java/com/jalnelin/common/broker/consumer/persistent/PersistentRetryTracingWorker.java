/*
 * Wraps a Worker so that each message is processed inside its own tracing span named from the
 * message. Any failure is recorded on the span before being rethrown.
 */
package com.jalnelin.common.broker.consumer.persistent;

import brave.Span;
import brave.Tracer;
import brave.messaging.MessagingTracing;

import com.google.common.base.Preconditions;
import com.jalnelin.common.broker.TracingUtils;
import com.jalnelin.common.broker.TypedMessage;
import com.jalnelin.common.queue.RecoverableException;
import com.jalnelin.common.queue.Worker;

public class PersistentRetryTracingWorker<T extends TypedMessage> implements Worker<T>  {

    private final Worker<T> worker;
    private final MessagingTracing tracing;

    public PersistentRetryTracingWorker(Worker<T> worker, MessagingTracing tracing) {
        this.worker = Preconditions.checkNotNull(worker, "worker");
        this.tracing = Preconditions.checkNotNull(tracing, "tracing");
    }

    @Override
    public void process(T message) throws RecoverableException {
        Tracer tracer = tracing.tracing().tracer();
        // The span becomes a child of whatever span is current on this thread, or starts a new
        // trace if there is none.
        Span span = tracer.nextSpan().name(TracingUtils.spanName(message)).start();
        try (Tracer.SpanInScope ignored = tracer.withSpanInScope(span)) {
            worker.process(message);
        } catch (Throwable t) {
            // The same throwable is rethrown unchanged, and finally closes the span on success and
            // failure alike.
            span.error(t);
            throw t;
        } finally {
            span.finish();
        }
    }

}
