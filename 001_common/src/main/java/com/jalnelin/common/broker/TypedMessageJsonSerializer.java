/*
 * Converts TypedMessage objects to and from JSON strings through one static Jackson ObjectMapper,
 * which both Kafka serializer classes use. The mapper is set up once in the static initializer
 * before any call runs. Jackson processing errors are rethrown as UncheckedIOException with the
 * class name in the message.
 */
package com.jalnelin.common.broker;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paranamer.ParanamerModule;

import java.io.UncheckedIOException;

public class TypedMessageJsonSerializer {

    /**
     * One mapper serves all calls; an ObjectMapper is thread-safe once configured, so all
     * configuration stays in the static block.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    static {
        MAPPER.registerModule(new JavaTimeModule());
        MAPPER.registerModule(new Jdk8Module());
        MAPPER.registerModule(new ParanamerModule());
        MAPPER.registerModule(new GuavaModule());
        MAPPER.registerModule(new JodaModule());
        // Dates are written as ISO text with zone IDs rather than numeric timestamps, and when
        // read, the zone in the text is kept instead of being shifted to the context zone.
        MAPPER.configure(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS, false);
        MAPPER.configure(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE, false);
        MAPPER.configure(SerializationFeature.WRITE_DATES_WITH_ZONE_ID, true);
        // JSON properties with no matching field are ignored instead of failing the read.
        MAPPER.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    public static String serialize(TypedMessage message) {
        try {
            return MAPPER.writeValueAsString(message);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(String.format("Could not serialize instance of class %s",
                    message.getClass().getName()), e);
        }
    }

    public static TypedMessage deserialize(String json) {
        try {
            // Reads against the TypedMessage base type; the Kafka deserializer then casts the
            // result to its own type parameter.
            return MAPPER.readValue(json, TypedMessage.class);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(String.format("Could not deserialize instance of class %s",
                    TypedMessage.class.getName()), e);
        }
    }
}
