package com.jalnelin.common.persistence.translator;

import com.mongodb.DBObject;

import java.util.Date;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;

/**
 * Writes fields of a DBObject and reads them back. Dates are stored as Mongo dates and read back in
 * UTC; numbers are read from whatever numeric type Mongo returns; local dates are read from
 * yyyy-MM-dd text. A missing field reads as null.
 */
public final class TranslatorUtils {

    private TranslatorUtils() {
    }

    public static void from(DBObject dbObject, String key, Object value) {
        dbObject.put(key, value);
    }

    public static void fromDateTime(DBObject dbObject, String key, DateTime value) {
        // Stored as java.util.Date, so the zone is dropped. toDateTime reads the value back in
        // UTC.
        dbObject.put(key, value == null ? null : value.toDate());
    }

    public static Long toLong(DBObject dbObject, String key) {
        // A field of a non-numeric type throws ClassCastException rather than reading as null.
        Number value = (Number) dbObject.get(key);
        return value == null ? null : value.longValue();
    }

    public static Integer toInteger(DBObject dbObject, String key) {
        Number value = (Number) dbObject.get(key);
        // intValue keeps only the low 32 bits, e.g. a stored 2^32 + 5 reads as 5.
        return value == null ? null : value.intValue();
    }

    public static Boolean toBoolean(DBObject dbObject, String key) {
        // A stored non-boolean throws ClassCastException.
        return (Boolean) dbObject.get(key);
    }

    public static String toString(DBObject dbObject, String key) {
        Object value = dbObject.get(key);
        return value == null ? null : value.toString();
    }

    public static DateTime toDateTime(DBObject dbObject, String key) {
        Date value = (Date) dbObject.get(key);
        return value == null ? null : new DateTime(value, DateTimeZone.UTC);
    }

    public static LocalDate toLocalDate(DBObject dbObject, String key) {
        String value = toString(dbObject, key);
        // Text that Joda cannot parse as a local date throws IllegalArgumentException, not null.
        return value == null ? null : LocalDate.parse(value);
    }
}
