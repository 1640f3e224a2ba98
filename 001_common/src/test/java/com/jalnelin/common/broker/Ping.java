package com.jalnelin.common.broker;

/**
 * A message of the tests, with a field of its own.
 */
public class Ping extends TypedMessage {

    private String text;

    /**
     * A no-argument constructor for reading back from JSON, after which the text comes from the
     * record.
     */
    public Ping() {
    }

    public Ping(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
