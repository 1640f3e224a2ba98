/*
 * Builds span names from the runtime class; for example, an OrderPlaced message gives processing
 * OrderPlaced.
 */
package com.jalnelin.common.broker;

public class TracingUtils {
    public static <T> String spanName(T message) {
        return String.format("processing %s", message.getClass().getSimpleName());
    }
}
