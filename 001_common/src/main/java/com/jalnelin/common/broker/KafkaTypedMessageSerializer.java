/*
 * Kafka serializer that writes a TypedMessage as JSON text and then bytes, the counterpart of
 * KafkaTypedMessageDeserializer.
 */
package com.jalnelin.common.broker;

import org.apache.kafka.common.serialization.Serializer;

public class KafkaTypedMessageSerializer<T extends TypedMessage> implements Serializer<T> {

    @Override
    public byte[] serialize(String topic, T data) {
        return  KafkaUtils.bytesOf(TypedMessageJsonSerializer.serialize(data));
    }
}
