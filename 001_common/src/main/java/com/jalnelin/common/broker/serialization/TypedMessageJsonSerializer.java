/*
 * Holds the single Jackson mapper used to turn TypedMessage objects into JSON strings and back. A
 * static block configures the mapper once: it registers modules for java.time, JDK 8, parameter
 * names, Guava and Joda types, and binds a creator to Timestamp. It also keeps time zones in date
 * values, ignores unknown fields and writes type ids for polymorphic values. Serializing and
 * deserializing both go through this mapper and wrap Jackson failures in UncheckedIOException.
 */
package com.jalnelin.common.broker.serialization;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.jsontype.BasicPolymorphicTypeValidator;
import com.fasterxml.jackson.datatype.guava.GuavaModule;
import com.fasterxml.jackson.datatype.jdk8.Jdk8Module;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;
import com.fasterxml.jackson.module.paranamer.ParanamerModule;
import com.jalnelin.common.broker.TypedMessage;
import com.jalnelin.common.time.Timestamp;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

public class TypedMessageJsonSerializer {

  /**
   * The mapper is shared by every call and configured only in the static block below, so changing
   * its settings changes the wire format for all producers and consumers.
   */
  private static final ObjectMapper MAPPER = new ObjectMapper();
  static {
    MAPPER.registerModule(new JavaTimeModule());
    MAPPER.registerModule(new Jdk8Module());
    MAPPER.registerModule(new ParanamerModule());
    MAPPER.registerModule(new GuavaModule());
    MAPPER.registerModule(new JodaModule());

    // The mixin gives Timestamp a JSON creator that takes one long of milliseconds, so a Timestamp
    // can be read back from a plain number.
    MAPPER.addMixIn(Timestamp.class, TimestampMixIn.class);

    // Enable ZonedDateTime (and similar) to (de)serialize timezones
    // Disable converting to/from GMT unix timestamps
    MAPPER.enable(SerializationFeature.WRITE_DATES_WITH_ZONE_ID);
    MAPPER.disable(SerializationFeature.WRITE_DATES_AS_TIMESTAMPS);
    MAPPER.disable(DeserializationFeature.ADJUST_DATES_TO_CONTEXT_TIME_ZONE);

    // Fields the receiving class does not declare are skipped, so a reader does not fail when the
    // sender's class has extra properties.
    MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    // A collection or map exposed only by a getter is not filled through that getter, so it must
    // be set by a constructor or setter.
    MAPPER.disable(MapperFeature.USE_GETTERS_AS_SETTERS);

    // Type ids are read only for the kinds of values a message holds, never for any other class
    MAPPER.activateDefaultTyping(BasicPolymorphicTypeValidator.builder()
            .allowIfSubType(TypedMessage.class)
            .allowIfSubType(Collection.class)
            .allowIfSubType(Map.class)
            .allowIfSubType(Number.class)
            .allowIfSubType("java.time.")
            .allowIfSubType("org.joda.time.")
            .allowIfSubType("com.google.common.collect.")
            .allowIfSubType(Pattern.compile(Pattern.quote(Object[].class.getName())))
            .build(), ObjectMapper.DefaultTyping.NON_CONCRETE_AND_ARRAYS, JsonTypeInfo.As.PROPERTY);
  }

  /**
   * Failures come back as UncheckedIOException naming the runtime class of the message.
   */
  public static String serialize(TypedMessage message) {
    try {
        return MAPPER.writeValueAsString(message);
    } catch (JsonProcessingException e) {
        throw new UncheckedIOException(String.format("Could not serialize instance of class %s", message.getClass().getName()), e);
    }
  }

  /**
   * The target is TypedMessage itself, so the concrete class has to come from type information in
   * the JSON, and that class must pass the validator above.
   */
  public static TypedMessage deserialize(String json) {
    try {
        return MAPPER.readValue(json, TypedMessage.class);
    } catch (IOException e) {
        throw new UncheckedIOException(String.format("Could not deserialize instance of class %s", TypedMessage.class.getName()), e);
    }
  }

  /**
   * clazz.cast throws ClassCastException when the JSON decodes to a different TypedMessage
   * subtype.
   */
  public static <T extends TypedMessage> T deserialize(String json, Class<T> clazz) {
      return clazz.cast(deserialize(json));
  }
}
