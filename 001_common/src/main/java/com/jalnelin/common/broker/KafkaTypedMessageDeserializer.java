/*
 * Kafka deserializer that rebuilds a TypedMessage from record bytes using the shared JSON mapper;
 * configure and close do nothing.
 */
package com.jalnelin.common.broker;

import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;

public class KafkaTypedMessageDeserializer<T extends TypedMessage> implements Deserializer<T> {

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) {
    }

    @SuppressWarnings("unchecked")
	@Override
    public T deserialize(String topic, byte[] data) {
        // The cast to T is erased, so a wrong subtype fails only later, where the caller uses the
        // result.
        return (T) TypedMessageJsonSerializer.deserialize(KafkaUtils.stringOf(data));
    }

    @Override
    public void close() {
    }
}
