/*
 * Immutable instant whose only source is now(). Equality and hash use the millisecond value alone.
 */
package com.jalnelin.common.time;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * An instant in epoch milliseconds.
 */
public final class Timestamp {

    private final long millis;

    private Timestamp(long millis) {
        this.millis = millis;
    }

    public static Timestamp now() {
        return new Timestamp(System.currentTimeMillis());
    }

    public long getMillis() {
        return millis;
    }

    /**
     * The same instant in UTC, whatever the JVM's default time zone is.
     */
    public DateTime toDateTimeUTC() {
        return new DateTime(millis, DateTimeZone.UTC);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Timestamp && ((Timestamp) o).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }
}
