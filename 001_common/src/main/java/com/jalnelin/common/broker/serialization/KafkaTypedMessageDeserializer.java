/*
 * Turns the raw bytes of a Kafka record into a TypedMessage using the shared JSON mapper. A record
 * that cannot be read does not throw: it is logged and replaced by an UndeserializableTypedMessage
 * that keeps the topic and the original bytes, so the consumer still gets a value for it.
 */
package com.jalnelin.common.broker.serialization;

import com.jalnelin.common.broker.KafkaUtils;
import com.jalnelin.common.broker.TypedMessage;

import java.util.Map;

import org.apache.kafka.common.serialization.Deserializer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Deserializes JSON strings into TypedMessage objects */
public class KafkaTypedMessageDeserializer<T extends TypedMessage> implements Deserializer<T> {

    private final Logger log = LoggerFactory.getLogger(getClass());

    @Override
    public void configure(Map<String, ?> configs, boolean isKey) { }
    
    @Override
    public T deserialize(String topic, byte[] data) {
        try {
            // The cast to T is unchecked, so a record holding a different TypedMessage subtype
            // only fails later, where the caller uses it as T.
            return (T) TypedMessageJsonSerializer.deserialize(KafkaUtils.stringOf(data));
        } catch (Exception e) {
            log.error("Could not deserialize message received on {}: {}", topic, new String(data), e);
            // The placeholder is cast to T as well, so callers must check for this type before
            // using the value as T.
            return (T) new UndeserializableTypedMessage(topic, data);
        }
    }

    @Override
    public void close() { }
}
