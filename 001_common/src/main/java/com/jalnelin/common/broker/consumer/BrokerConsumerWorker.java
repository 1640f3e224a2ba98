/*
 * Runs one Kafka consumer on the calling thread. It creates the consumer through the supplied
 * factory, retrying every second, then loops. Each pass polls and hands each record to the
 * processor, then asks the processor for earlier unprocessed records of the partitions assigned to
 * it. stop() may be called from another thread: it clears the running flag and wakes the consumer,
 * and the resulting WakeupException ends run. run then commits and closes the consumer if one was
 * created. Processing errors are logged per record and never end the loop.
 */
package com.jalnelin.common.broker.consumer;

import com.google.common.base.Preconditions;
import com.jalnelin.common.broker.TypedMessage;
import com.jalnelin.common.broker.consumer.processor.MessageProcessor;
import com.jalnelin.common.broker.consumer.processor.record.ProcessingRecord;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BrokerConsumerWorker<T extends TypedMessage> implements Runnable {

    /**
     * Upper bound on each poll. With no records arriving, it also bounds the wait before the next
     * unprocessed-message retry.
     */
    public static final int POLL_TIMEOUT_MILLIS = 500;
    public static final int RECONNECT_RETRY_PAUSE_MILLIS = 1000;

    private final Logger log = LoggerFactory.getLogger(getClass());

    private final MessageProcessor<T> processor;
    private final Supplier<Consumer<String, T>> consumerFactory;
    /**
     * Starts true. Only stop() sets it false and no code sets it back, so a worker runs once.
     */
    private final AtomicBoolean running = new AtomicBoolean(true);

    /**
     * Set by connect on the worker's thread and used only there, apart from stop()'s wakeup, the
     * one consumer method Kafka allows from another thread.
     */
    private Consumer<String, T> consumer;

    public BrokerConsumerWorker(MessageProcessor<T> processor, Supplier<Consumer<String, T>> consumerFactory) {
        this.processor = Preconditions.checkNotNull(processor, "processor");
        this.consumerFactory = Preconditions.checkNotNull(consumerFactory, "consumerFactory");
    }

    @Override
    public void run() {
        try {
            connect();

            while(running.get()) {
                //pollMessages only rethrows wakeups and errors
                pollMessages();
                retryAvailableUnprocessedMessages();
            }
        } catch (WakeupException e) {
            // Woken up by stop()
        } finally {
            closeConsumer();
        }
    }

    /**
     * If called before connect has created a consumer, only the flag stops the worker, since
     * connect's loop and the poll loop both check it.
     */
    public void stop() {
        running.set(false);
        if (consumer != null) {
            consumer.wakeup();
        }
    }

    /**
     * Offsets are committed synchronously before close, and close still runs if the commit throws.
     * A wakeup from a stop() that came while records were processed is still pending here; it
     * ends the first commit, which is then made again.
     */
    private void closeConsumer() {
        if(consumer == null) {
            return;
        }
        try {
            consumer.commitSync();
        } catch (WakeupException e) {
            consumer.commitSync();
        } finally {
            consumer.close();
        }
    }

    private void pollMessages() {
        try {
            ConsumerRecords<String, T> messages = consumer.poll(Duration.ofMillis(POLL_TIMEOUT_MILLIS));
            if (!messages.isEmpty()) {
                log.info("Polled {} messages", messages.count());
            }
            // processMessage catches every Throwable, so one bad record does not stop the rest of
            // the batch. A partition paused by a failed record stops here and is rewound to the
            // next record, which is fetched again once the failed one is done.
            for (TopicPartition partition : messages.partitions()) {
                for (ConsumerRecord<String, T> record : messages.records(partition)) {
                    if (consumer.paused().contains(partition)) {
                        consumer.seek(partition, record.offset());
                        break;
                    }
                    processMessage(record);
                }
            }
        } catch (WakeupException e) {
            // Rethrown so that the wakeup from stop() reaches run and ends the loop. Any other
            // exception is only logged, and the loop polls again.
            throw e;
        } catch (Exception e){
            log.error("Could not poll kafka messages", e);
        } finally {
            //Commit offsets of the polled messages
            consumer.commitAsync();
        }
    }

    /**
     * Runs after every poll, whether or not records arrived. A failure to list or convert messages
     * is logged, and the worker goes on polling.
     */
    private void retryAvailableUnprocessedMessages() {
        try {
            processor.unprocessedMessages(consumer.assignment())
            .stream()
            .map(message -> message.toProcessingMessage())
            .forEach(this::processMessage);
        } catch (Exception e) {
            log.error("Could not retry messages", e);
        }
    }

    private void processMessage(ConsumerRecord<String, T> record) {
        // Passes this worker's own consumer along with each record to the processor.
        processMessage(new ProcessingRecord<>(record, consumer));
    }

    private void processMessage(ProcessingRecord<T> record) {
        try {
            // A null value makes message.getClass() throw; like any other Throwable, it is only
            // logged.
            T message = record.getRecord().value();
            log.info("Processing {}[{}]: {}",
                    message.getClass().getSimpleName(),
                    message.getMessageId(),
                    message);
            processor.processMessage(record);
        } catch (Throwable e) {
            log.error("Could not process kafka message {}", record, e);
        }
    }

    private void connect() {
        // Loops until the factory returns a consumer or stop() clears the flag. In the second case
        // consumer stays null, and closeConsumer skips the commit.
        while(consumer == null && running.get()) {
            try {
                consumer = consumerFactory.get();
            } catch (Exception e) {
                log.warn("Could not create consumer on {}. Will retry in {} ms", consumerFactory, RECONNECT_RETRY_PAUSE_MILLIS, e);
                sleepBeforeReconnect();
            }
        }

        log.info("Successfully created broker consumer on {}", consumerFactory);
    }

    private void sleepBeforeReconnect() {
        try {
            Thread.sleep(RECONNECT_RETRY_PAUSE_MILLIS);
        } catch (InterruptedException ex) {
            // An interrupt during the pause leaves run as a RuntimeException. The finally block
            // still runs, with no consumer to close.
            throw new RuntimeException("Thread interrupted while waiting for consumer broker to reconnect", ex);
        }
    }
}
