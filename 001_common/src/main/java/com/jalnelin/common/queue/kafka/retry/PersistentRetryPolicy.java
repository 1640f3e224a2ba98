/*
 * Records messages that a worker failed to process and replays them later for the same worker.
 * handleFailure serializes the message and stores it as a FailedMessage with the worker name, key
 * bytes, the retry flag and a UTC timestamp. retryFailedMessages loads this worker's stored
 * messages, deserializes each one and gives it to the worker again. On success it stores a copy
 * that records the successful attempt. On failure it stores a copy with the failed attempt
 * recorded, until the attempt limit is reached; then the message goes to the dead letter store if
 * one is configured and is flagged as not retryable. Exceptions are logged, never rethrown.
 */
package com.jalnelin.common.queue.kafka.retry;

import com.google.common.base.Preconditions;
import com.jalnelin.common.broker.KafkaUtils;
import com.jalnelin.common.broker.TypedMessage;
import com.jalnelin.common.broker.consumer.dlq.DeadLetterMessage;
import com.jalnelin.common.broker.consumer.dlq.DeadLetterQueueStore;
import com.jalnelin.common.broker.consumer.dlq.PersistentUtils;
import com.jalnelin.common.broker.serialization.KafkaTypedMessageDeserializer;
import com.jalnelin.common.broker.serialization.KafkaTypedMessageSerializer;
import com.jalnelin.common.queue.Worker;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PersistentRetryPolicy<T extends TypedMessage> {

    /**
     * Used both as the limit passed to the retry query and as the cut-off in retry. A failed copy
     * that reports 5 attempts fails the 5 < 5 test and leaves the retry cycle.
     */
    public static final Integer MAX_RETRY_ATTEMPTS = 5;

    private static final Logger log = LoggerFactory.getLogger(PersistentRetryPolicy.class);

    private final FailedMessagePersistenceStore store;
    private final Optional<DeadLetterQueueStore> dlqStore;
    private final Worker<? super T> worker;
    private final String workerName;
    /**
     * Copied onto every FailedMessage that handleFailure stores.
     */
    private final boolean allowRetry;
    private final KafkaTypedMessageSerializer<T> serializer = new KafkaTypedMessageSerializer<>();
    private final KafkaTypedMessageDeserializer<T> deserializer = new KafkaTypedMessageDeserializer<>();

    private PersistentRetryPolicy(
            FailedMessagePersistenceStore store,
            Optional<DeadLetterQueueStore> dlqStore,
            Worker<? super T> worker,
            String workerName,
            boolean allowRetry) {

        this.store = Preconditions.checkNotNull(store);
        // Not null-checked; an empty Optional means exhausted messages are only flagged, not
        // handed to a dead letter store.
        this.dlqStore = dlqStore;
        this.worker = Preconditions.checkNotNull(worker);
        this.workerName = Preconditions.checkNotNull(workerName);
        this.allowRetry = allowRetry;
    }

    public static <T extends TypedMessage> PersistentRetryPolicy<T> create(FailedMessagePersistenceStore store,
                                                                           Optional<DeadLetterQueueStore> dlqStore,
                                                                           Worker<T> worker,
                                                                           String workerName,
                                                                           boolean allowRetry) {
        return new PersistentRetryPolicy<>(store, dlqStore, worker, workerName, allowRetry);
    }

    public void handleFailure(String key, T value) {
        try {
            // The topic argument is null; these bytes are what retry later deserializes and hands
            // to the worker.
            byte[] serialized = serializer.serialize(null, value);
            FailedMessage failedMessage = FailedMessage.create(
                    workerName,
                    KafkaUtils.bytesOf(key),
                    serialized, allowRetry,
                    value.getTimestamp().toDateTimeUTC());
            store.store(failedMessage);
        } catch (Exception e) {
            log.warn("Error while handling failed message", e);
        }
    }

    public void retryFailedMessages() {
        try {
            Iterable<FailedMessage> messagesToRetry = store.getMessagesToRetry(workerName, MAX_RETRY_ATTEMPTS);
            // Each message is isolated by retry's own catch. A failure in the query or cursor is
            // caught below and ends this pass early.
            for (FailedMessage failedMessage : messagesToRetry) {
                retry(failedMessage);
            }
        } catch (Exception e) {
            log.warn("Error while retrying failed messages", e);
        }
    }

    private void retry(FailedMessage message) {
        try {
            worker.process(deserializer.deserialize(null, message.getMessage()));
            FailedMessage succeededMessage = message.copyWithSuccessfulAttempt();
            // Goes through the same store path as a failure: the audit is updated, a new copy is
            // saved, and the document it came from is flagged as not retryable.
            store.store(succeededMessage);
        } catch (Exception e) {
            // The exception is passed after the placeholders' arguments, so SLF4J logs it as the
            // throwable with its stack trace.
            log.debug("Error while retrying message id={}, worker={}, creationDate={}, lastRetryDate={}, attempts={}",
                    message.getId(), message.getWorkerName(), message.getCreationDate(),
                    message.getLastRetryDate(), message.getAttempts(), e);
            FailedMessage failedMessage = message.copyWithFailedAttempt();
            if (failedMessage.getAttempts() < MAX_RETRY_ATTEMPTS) {
                store.store(failedMessage);
            } else {
                // out of attempts: hand over to the dead letter queue, if any, and stop retrying
                dlqStore.ifPresent(s -> s.store(
                        new DeadLetterMessage.Builder(failedMessage)
                                .withError(PersistentUtils.getErrorMessage(e))
                                .build()));
                // No new copy is saved in this branch, so the document under the failed copy's id
                // is flagged directly.
                store.markNonRetryable(failedMessage.getId());
            }
        }
    }
}
