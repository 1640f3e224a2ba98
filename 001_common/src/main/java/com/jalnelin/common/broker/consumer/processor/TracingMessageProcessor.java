/*
 * Decorator that wraps each processing attempt in a tracing span created from the Kafka record,
 * named from the message value and tagged with the record's small headers. The span is current
 * while the delegate runs, records any thrown error and is finished on every path. So each call,
 * including each retry attempt, yields its own span.
 */
package com.jalnelin.common.broker.consumer.processor;

import brave.Span;
import brave.Tracer;
import brave.kafka.clients.KafkaTracing;

import com.jalnelin.common.broker.KafkaUtils;
import com.jalnelin.common.broker.TracingUtils;
import com.jalnelin.common.broker.consumer.processor.record.ProcessingRecord;

import java.util.stream.StreamSupport;

import org.apache.kafka.clients.consumer.ConsumerRecord;

public class TracingMessageProcessor<T> extends DelegatingMessageProcessor<T> {

    /**
     * Header values of this many bytes or more are left untagged.
     */
    private static final int MAX_SIZE_OF_TAGGED_HEADER_BYTES = 512;
    private final KafkaTracing kafkaTracing;

    public TracingMessageProcessor(MessageProcessor<T> delegate, KafkaTracing kafkaTracing) {
        super(delegate);
        this.kafkaTracing = kafkaTracing;
    }

    @Override
    public boolean processMessage(ProcessingRecord<T> record) {
        Span span = kafkaTracing.nextSpan(record.getRecord()).name(TracingUtils.spanName(record.getRecord().value())).start();
        tagHeaders(record.getRecord(), span);

        boolean didProcessMessage;
        // Putting the span in scope makes any span the delegate creates its child.
        try (Tracer.SpanInScope ignored = kafkaTracing.messagingTracing().tracing().tracer().withSpanInScope(span)) {
            didProcessMessage = super.processMessage(record);
        } catch (Throwable t) {
            // The error is recorded and the same throwable rethrown; finally finishes the span
            // after the scope has closed.
            span.error(t);
            throw t;
        } finally {
            span.finish();
        }

        return didProcessMessage;
    }

    private void tagHeaders(ConsumerRecord<String, T> record, Span span) {
        // Headers without a value, or of 512 bytes or more, are skipped to keep span size bounded.
        // Smaller ones are tagged as strings.
        StreamSupport.stream(record.headers().spliterator(), false)
                .filter(h -> h.value() != null && h.value().length < MAX_SIZE_OF_TAGGED_HEADER_BYTES)
                .forEach(header -> span.tag(header.key(), KafkaUtils.stringOf(header.value())));
    }
}
