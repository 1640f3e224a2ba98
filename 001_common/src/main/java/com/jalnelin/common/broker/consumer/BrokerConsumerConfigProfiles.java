/*
 * Fixed consumer tuning presets, each holding six integers in constructor order: minimum fetch
 * bytes, maximum fetch wait ms, maximum records per poll, session timeout ms, maximum poll
 * interval ms and auto-commit interval ms. The heartbeat interval is not stored but derived from
 * the session timeout.
 */
package com.jalnelin.common.broker.consumer;

import com.jalnelin.common.broker.KafkaUtils;

public enum BrokerConsumerConfigProfiles {

    /**
     * Waits for at least 1024 bytes and takes up to 1000 records per poll, with a 1-minute poll
     * interval and a 10-second auto-commit interval.
     */
    HIGH_THROUGHPUT(
        1024, 500, 1000, KafkaUtils.secsToMillis(10), KafkaUtils.minutesToMillis(1),
        KafkaUtils.secsToMillis(10)
    ),
    DEFAULT(
        1, 500, 500, KafkaUtils.secsToMillis(10),
        KafkaUtils.minutesToMillis(5), KafkaUtils.secsToMillis(1)
    ),
    LOW_LATENCY(
        1, 250, 100, KafkaUtils.secsToMillis(10),
        KafkaUtils.minutesToMillis(5), KafkaUtils.secsToMillis(1)
    ),
    /**
     * One record per poll and a 10-minute poll interval, the largest of the four presets.
     */
    HEAVY_PROCESSING(
        1, 250, 1, KafkaUtils.secsToMillis(10),
        KafkaUtils.minutesToMillis(10), KafkaUtils.secsToMillis(1)
    );

    private final int fetchMinBytes;
    private final int fetchMaxWaitMs;
    private final int maxPollRecords;
    private final int sessionTimeoutMs;
    private final int maxPollIntervalMs;
    private final int autoCommitIntervalMs;

    BrokerConsumerConfigProfiles(
            int fetchMinBytes, int fetchMaxWaitMs, int maxPollRecords, int sessionTimeoutMs, 
            int maxPollIntervalMs, int autoCommitIntervalMs
    ) {
        this.fetchMinBytes = fetchMinBytes;
        this.fetchMaxWaitMs = fetchMaxWaitMs;
        this.maxPollRecords = maxPollRecords;
        this.sessionTimeoutMs = sessionTimeoutMs;
        this.maxPollIntervalMs = maxPollIntervalMs;
        this.autoCommitIntervalMs = autoCommitIntervalMs;
    }

    public int getFetchMinBytes() {
        return fetchMinBytes;
    }

    public int getFetchMaxWaitMs() {
        return fetchMaxWaitMs;
    }

    public int getMaxPollRecords() {
        return maxPollRecords;
    }

    public int getSessionTimeoutMs() {
        return sessionTimeoutMs;
    }

    /**
     * A third of the session timeout, using integer division: a timeout of 10000 ms gives 3333 ms.
     */
    public int getHeartbeatIntervalMs() {
        return sessionTimeoutMs / 3;
    }

    public int getMaxPollIntervalMs() {
        return maxPollIntervalMs;
    }

    public int getAutoCommitIntervalMs() {
        return autoCommitIntervalMs;
    }
}
