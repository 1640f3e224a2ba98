/*
 * Immutable value holding one worker's failed-message audit for one date. It stores counts of
 * messages by number of attempts: one count each for one to four attempts and a shared count for
 * five or more. Instances come only from create, which passes every value straight to the private
 * constructor without checks.
 */
package com.jalnelin.common.queue.kafka.retry;

import org.joda.time.LocalDate;

public class FailedMessagesAuditEntry {

    /**
     * Together with workerName, this is the pair that getFailedMessagesAuditEntry uses to look up
     * an entry.
     */
    private final LocalDate date;
    private final String workerName;
    /**
     * Boxed Long, so a count can be null. Callers that unbox it to a long would throw on a missing
     * value.
     */
    private final Long numOfMessagesWithAttempts1;
    private final Long numOfMessagesWithAttempts2;
    private final Long numOfMessagesWithAttempts3;
    private final Long numOfMessagesWithAttempts4;
    /**
     * Single bucket for every attempt count from five upward, so it cannot tell five attempts from
     * ten.
     */
    private final Long numOfMessagesWithAttempts5OrMore;

    private FailedMessagesAuditEntry(
            LocalDate date,
            String workerName,
            Long numOfMessagesWithAttempts1,
            Long numOfMessagesWithAttempts2,
            Long numOfMessagesWithAttempts3,
            Long numOfMessagesWithAttempts4,
            Long numOfMessagesWithAttempts5OrMore
    ) {
        this.date = date;
        this.workerName = workerName;
        this.numOfMessagesWithAttempts1 = numOfMessagesWithAttempts1;
        this.numOfMessagesWithAttempts2 = numOfMessagesWithAttempts2;
        this.numOfMessagesWithAttempts3 = numOfMessagesWithAttempts3;
        this.numOfMessagesWithAttempts4 = numOfMessagesWithAttempts4;
        this.numOfMessagesWithAttempts5OrMore = numOfMessagesWithAttempts5OrMore;
    }

    /**
     * No validation: null dates, names or counts are accepted and returned unchanged by the
     * getters.
     */
    public static FailedMessagesAuditEntry create(
            LocalDate date,
            String workerName,
            Long numOfMessagesWithAttempts1,
            Long numOfMessagesWithAttempts2,
            Long numOfMessagesWithAttempts3,
            Long numOfMessagesWithAttempts4,
            Long numOfMessagesWithAttempts5OrMore
    ) {
        return new FailedMessagesAuditEntry(
                date,
                workerName,
                numOfMessagesWithAttempts1,
                numOfMessagesWithAttempts2,
                numOfMessagesWithAttempts3,
                numOfMessagesWithAttempts4,
                numOfMessagesWithAttempts5OrMore
        );
    }

    public LocalDate getDate() {
        return date;
    }

    public String getWorkerName() {
        return workerName;
    }

    public Long getNumOfMessagesWithAttempts1() {
        return numOfMessagesWithAttempts1;
    }

    public Long getNumOfMessagesWithAttempts2() {
        return numOfMessagesWithAttempts2;
    }

    public Long getNumOfMessagesWithAttempts3() {
        return numOfMessagesWithAttempts3;
    }

    public Long getNumOfMessagesWithAttempts4() {
        return numOfMessagesWithAttempts4;
    }

    public Long getNumOfMessagesWithAttempts5OrMore() {
        return numOfMessagesWithAttempts5OrMore;
    }

}
