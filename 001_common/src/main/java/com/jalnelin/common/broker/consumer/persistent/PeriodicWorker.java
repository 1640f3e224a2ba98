package com.jalnelin.common.broker.consumer.persistent;

/**
 * A task runner that is started once and stopped through AutoCloseable close.
 */
public interface PeriodicWorker extends AutoCloseable {

    /**
     * Starts periodically executing some task.
     */
    void start();
}
