/*
 * Stateless PeriodicWorker whose start and close do nothing, shared as one instance by consumers
 * that have no periodic task to run.
 */
package com.jalnelin.common.broker.consumer.persistent;

/**
 * Noop implementation of PeriodicWorker.
 */
public class NoOpPeriodicWorker implements PeriodicWorker {

    private static final NoOpPeriodicWorker INSTANCE = new NoOpPeriodicWorker();

    public static NoOpPeriodicWorker instance() {
        return INSTANCE;
    }

    private NoOpPeriodicWorker() {}

    @Override
    public void start() {
    }

    @Override
    public void close() throws Exception {
    }
}
