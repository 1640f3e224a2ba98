/*
 * Stores a message that a worker failed to process, with its retry state. It adds a retryable flag
 * and a status to the fields kept by FailedMessageBase. Instances are immutable and built through
 * Builder. The static create method builds the first failure record, and each later retry makes a
 * new copy with attempts increased by one, a new last-retry time and a succeeded or failed status.
 */
package com.jalnelin.common.queue.kafka.retry;

import com.google.common.base.Preconditions;
import com.jalnelin.common.persistent.FailedMessageBase;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class FailedMessage extends FailedMessageBase {

    public enum Status {
        /**
         * The lowercase strings are the values stored outside the object, for example in the
         * database, and fromStatus maps them back.
         */
        SUCCEEDED("succeeded"), FAILED("failed"), ACKNOWLEDGED("acknowledged");

        private final String status;

        Status(String status) {
            this.status = Preconditions.checkNotNull(status);
        }

        /**
         * The match is exact and case-sensitive: "failed" returns FAILED, while "FAILED" or null
         * throws IllegalArgumentException.
         */
        public static Status fromStatus(String status) {
            for (Status statusEnum : values()) {
                if (statusEnum.getStatus().equals(status)) {
                    return statusEnum;
                }
            }
            throw new IllegalArgumentException("Invalid status string: " + status);
        }

        public String getStatus() {
            return status;
        }
    }

    private final Boolean retryable;
    private final Status status;

    /**
     * Both fields are required, so a Builder with no retryable flag or no status fails here with
     * NullPointerException.
     */
    FailedMessage(Builder builder) {
        super(builder);
        this.retryable = Preconditions.checkNotNull(builder.retryable);
        this.status = Preconditions.checkNotNull(builder.status);
    }

    public static Builder builder() { return new Builder(); }

    @Override
    public Builder toBuilder() {
        return new Builder(this);
    }

    /**
     * A new record starts at 1 attempt with status FAILED, and the last-retry time is the current
     * UTC time, not the creation date passed in.
     */
    public static FailedMessage create(String workerName, byte[] messageKey, byte[] message, boolean retryable, DateTime creationDate) {
        DateTime lastRetryDate = DateTime.now(DateTimeZone.UTC);
        return builder()
                .withRetryable(retryable)
                .withFailure()
                .withCreationDate(creationDate)
                .withLastRetryDate(lastRetryDate)
                .withAttempts(1)
                .withWorkerName(workerName)
                .withMessageKey(messageKey)
                .withMessage(message)
                .build();
    }

    public Boolean getRetryable() {
        return retryable;
    }

    public Status getStatus() {
        return status;
    }

    /**
     * new Builder(this) is the same as toBuilder(), so every other field is copied. For example, a
     * record at 2 attempts becomes a SUCCEEDED record at 3 attempts.
     */
    public FailedMessage copyWithSuccessfulAttempt() {
        return new Builder(this)
                .withSuccess()
                .withAttempts(getAttempts() + 1)
                .withLastRetryDate(DateTime.now(DateTimeZone.UTC))
                .build();
    }

    /**
     * Same as the successful copy except that the status is FAILED.
     */
    public FailedMessage copyWithFailedAttempt() {
        return toBuilder()
                .withFailure()
                .withAttempts(getAttempts() + 1)
                .withLastRetryDate(DateTime.now(DateTimeZone.UTC))
                .build();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // The base comparison runs first, so the inherited fields must also match before retryable
        // and status are checked.
        if (!super.equals(o)) return false;
        FailedMessage that = (FailedMessage) o;
        return Objects.equals(retryable, that.retryable) &&
                status == that.status;
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), retryable, status);
    }

    @Override
    protected ToStringBuilder toStringBuilder() {
        return super.toStringBuilder()
                .append("retryable", retryable)
                .append("status", status);

    }

    /**
     * The base builder's self() returns this subclass, so the inherited with-methods can be
     * chained with the methods below.
     */
    public static class Builder extends FailedMessageBase.Builder<Builder> {
        private Boolean retryable;
        private Status status;

        Builder() {

        }

        /**
         * Only the base fields are copied, so retryable and status must be set before build().
         */
        Builder(FailedMessageBase message) {
            super(message);
        }
        /**
         * The base fields are copied first, then retryable and status, so a copy starts equal to
         * the source record.
         */
        Builder(FailedMessage message) {
            this((FailedMessageBase) message);
            this.retryable = message.retryable;
            this.status = message.status;
        }

        @Override
        protected Builder self() {
            return this;
        }

        public Builder withRetryable(Boolean retryable) {
            this.retryable = retryable;
            return this;
        }

        public Builder withSuccess() {
            this.status = Status.SUCCEEDED;
            return this;
        }

        public Builder withFailure() {
            this.status = Status.FAILED;
            return this;
        }

        public Builder withStatus(Status status) {
            this.status = status;
            return this;
        }

        @Override
        public FailedMessage build() {
            return new FailedMessage(this);
        }
    }
}
