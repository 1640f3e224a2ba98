/*
 * Kafka serializer that writes a TypedMessage as JSON text through the shared mapper and returns
 * the bytes of that text.
 */
package com.jalnelin.common.broker.serialization;

import com.jalnelin.common.broker.KafkaUtils;
import com.jalnelin.common.broker.TypedMessage;

import org.apache.kafka.common.serialization.Serializer;

/** Serializes TypedMessage objects into JSON strings */
public class KafkaTypedMessageSerializer<T extends TypedMessage> implements Serializer<T> {

    @Override
    public byte[] serialize(String topic, T data) {
        return KafkaUtils.bytesOf(TypedMessageJsonSerializer.serialize(data));
    }
}
