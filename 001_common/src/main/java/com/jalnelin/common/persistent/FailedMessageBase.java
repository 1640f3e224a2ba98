/*
 * Holds an immutable record of a failed message: id, creation and last-retry times, attempt count,
 * worker name, and raw key and payload bytes. Instances are made only through the self-typed
 * Builder, which concrete subclasses extend. The constructor requires every field except id to be
 * non-null. Byte arrays are copied when they go into the builder and again when getters return
 * them, so callers never share the stored arrays. copyWithId relies on the subclass's toBuilder to
 * produce a builder preloaded with the current values.
 */
package com.jalnelin.common.persistent;

import static com.google.common.base.Preconditions.checkNotNull;

import java.util.Arrays;
import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.joda.time.DateTime;

public abstract class FailedMessageBase {

    private final Long id;
    private final DateTime creationDate;
    private final DateTime lastRetryDate;
    private final Integer attempts;
    private final String workerName;
    private final byte[] messageKey;
    private final byte[] message;

    /**
     * checkNotNull throws NullPointerException for any missing field except id, which may stay
     * null.
     */
    protected FailedMessageBase(Builder<?> builder) {
        this.id = builder.id;
        this.creationDate = checkNotNull(builder.creationDate);
        this.lastRetryDate = checkNotNull(builder.lastRetryDate);
        this.attempts = checkNotNull(builder.attempts);
        this.workerName = checkNotNull(builder.workerName);
        this.messageKey = checkNotNull(builder.messageKey);
        this.message = checkNotNull(builder.message);
    }

    /**
     * Subclasses return a builder seeded from this instance; the caller's context determines T.
     */
    public abstract <T extends Builder<T>> T toBuilder();

    public Long getId() { return this.id; }
    public DateTime getCreationDate() { return this.creationDate; }
    public DateTime getLastRetryDate() { return this.lastRetryDate; }
    public Integer getAttempts() { return this.attempts; }
    public String getWorkerName() { return this.workerName; }
    /**
     * A fresh copy is made on each call, so changing the returned array cannot alter this object.
     */
    public byte[] getMessageKey() { return Arrays.copyOf(messageKey, messageKey.length); }
    public byte[] getMessage() { return Arrays.copyOf(message, message.length); }

    /**
     * Class.cast throws ClassCastException if c does not match the runtime class that toBuilder
     * builds.
     */
    public <T extends FailedMessageBase> T copyWithId(Long id, Class<T> c) { return c.cast(copyWithId(id)); }
    /**
     * Only the id differs; every other field comes from toBuilder's copy of this instance.
     */
    public FailedMessageBase copyWithId(Long id) { return this.toBuilder().withId(id).build(); }

    @Override
    public String toString() {
        return toStringBuilder().toString();
    }

    /**
     * This is protected so subclasses can append their own fields before toString renders the
     * result.
     */
    protected ToStringBuilder toStringBuilder() {
        return new ToStringBuilder(this)
                .append("id", id)
                .append("creationDate", creationDate)
                .append("lastRetryDate", lastRetryDate)
                .append("attempts", attempts)
                .append("workerName", workerName)
                .append("messageKey", messageKey)
                .append("message", message);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Comparing getClass means two different subclasses are never equal, even when their
        // shared fields match.
        if (o == null || getClass() != o.getClass()) return false;
        FailedMessageBase that = (FailedMessageBase) o;
        return Objects.equals(id, that.id) &&
                Objects.equals(creationDate, that.creationDate) &&
                Objects.equals(lastRetryDate, that.lastRetryDate) &&
                Objects.equals(attempts, that.attempts) &&
                Objects.equals(workerName, that.workerName) &&
                Arrays.equals(messageKey, that.messageKey) &&
                Arrays.equals(message, that.message);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(id, creationDate, lastRetryDate, attempts, workerName);
        // Arrays are hashed by their contents to match the Arrays.equals checks in equals.
        result = 31 * result + Arrays.hashCode(messageKey);
        result = 31 * result + Arrays.hashCode(message);
        return result;
    }

    /**
     * T is the concrete builder type, so each with* call returns the subclass builder and chains
     * keep its extra setters.
     */
    public static abstract class Builder<T extends Builder<T>> {

        protected Long id;
        protected DateTime creationDate;
        protected DateTime lastRetryDate;
        protected Integer attempts;
        protected String workerName;
        protected byte[] messageKey;
        protected byte[] message;

        protected Builder() {}

        /**
         * The getters already copy the arrays, so this builder owns its own key and payload
         * arrays.
         */
        protected Builder(FailedMessageBase message) {
            this.id = message.getId();
            this.creationDate = message.getCreationDate();
            this.lastRetryDate = message.getLastRetryDate();
            this.attempts = message.getAttempts();
            this.workerName = message.getWorkerName();
            this.messageKey = message.getMessageKey();
            this.message = message.getMessage();
        }

        protected abstract T self();
        public abstract FailedMessageBase build();

        public T withId(Long id) {
            this.id = id;
            return self();
        }

        public T withCreationDate(DateTime date) {
            this.creationDate = date;
            return self();
        }

        public T withLastRetryDate(DateTime date) {
            this.lastRetryDate = date;
            return self();
        }

        public T withAttempts(Integer attempts) {
            this.attempts = attempts;
            return self();
        }

        public T withWorkerName(String workerName) {
            this.workerName = workerName;
            return self();
        }

        /**
         * Arrays.copyOf throws NullPointerException on a null key, so a null is rejected here
         * rather than at build time.
         */
        public T withMessageKey(byte[] key) {
            this.messageKey = Arrays.copyOf(key, key.length);
            return self();
        }

        /**
         * The payload is copied, so later changes to the caller's array do not reach the built
         * message.
         */
        public T withMessage(byte[] message) {
            this.message = Arrays.copyOf(message, message.length);
            return self();
        }
    }
}
