/*
 * Checks the wire format of the typed Kafka serializer and deserializer, both typed to the base
 * TypedMessage. A subclass comes back as its own class with id, timestamp and fields intact. Bytes
 * that are not JSON give an UndeserializableTypedMessage holding the topic and raw bytes.
 * WorkerMessageProcessor rejects that with MessageDeserializationException before its worker is
 * called.
 */
package com.jalnelin.common.broker.serialization;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalnelin.common.broker.Ping;
import com.jalnelin.common.broker.TypedMessage;
import com.jalnelin.common.broker.consumer.processor.WorkerMessageProcessor;
import com.jalnelin.common.broker.consumer.processor.record.ProcessingRecord;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.MockConsumer;
import org.junit.jupiter.api.Test;

class WireFormatTest {

    /**
     * Typed to the base class, so the concrete class must be recovered from the bytes alone.
     */
    private final KafkaTypedMessageSerializer<TypedMessage> serializer = new KafkaTypedMessageSerializer<>();
    private final KafkaTypedMessageDeserializer<TypedMessage> deserializer = new KafkaTypedMessageDeserializer<>();

    @Test
    void aSubclassComesBackAsItselfWithItsFields() {
        Ping sent = new Ping("hello");

        TypedMessage received = deserializer.deserialize("t", serializer.serialize("t", sent));

        Ping ping = assertInstanceOf(Ping.class, received);
        assertEquals(sent.getMessageId(), ping.getMessageId());
        assertEquals(sent.getTimestamp(), ping.getTimestamp());
        assertEquals("hello", ping.getText());
    }

    @Test
    void bytesThatAreNoMessageFailProcessingWithoutReachingTheWorker() {
        byte[] garbage = "not json".getBytes(StandardCharsets.UTF_8);
        // Bad input does not throw here; it comes back wrapped.
        TypedMessage received = deserializer.deserialize("t", garbage);

        UndeserializableTypedMessage undeserializable = assertInstanceOf(UndeserializableTypedMessage.class, received);
        assertEquals("t", undeserializable.getTopic());
        assertArrayEquals(garbage, undeserializable.getMessage());

        AtomicInteger calls = new AtomicInteger();
        WorkerMessageProcessor<TypedMessage> processor = new WorkerMessageProcessor<>(message -> calls.incrementAndGet());
        // Topic "t", partition 0, offset 0 and a null key. The MockConsumer is only needed to
        // build the ProcessingRecord.
        ProcessingRecord<TypedMessage> record = new ProcessingRecord<>(
                new ConsumerRecord<>("t", 0, 0L, null, received), new MockConsumer<>("earliest"));
        assertThrows(MessageDeserializationException.class, () -> processor.processMessage(record));
        // The counter stays 0: the worker was never reached.
        assertEquals(0, calls.get());
    }
}
