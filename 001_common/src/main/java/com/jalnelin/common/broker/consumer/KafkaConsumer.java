/*
 * Runs a Kafka poll loop on its own thread until stop() is called, handing each polled record to a
 * subclass and running a subclass hook after every poll. run() gets the consumer from the factory,
 * then repeats poll, process, commit and post-poll action for as long as the shared running flag
 * holds. stop() clears that flag and wakes a blocked poll, and run() always closes the consumer on
 * the way out. Exceptions from a single record or from the post-poll hook are logged and
 * swallowed, so one bad record never ends the loop.
 */
package com.jalnelin.common.broker.consumer;

import com.google.common.base.Preconditions;
import com.jalnelin.common.broker.TypedMessage;
import com.jalnelin.common.broker.consumer.processor.record.ProcessingRecord;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.errors.WakeupException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Kafka consumer which will run as long as it's not stopped.
 * @param <T> the polled message type
 */
public abstract class KafkaConsumer<T extends TypedMessage> implements Runnable {

  public static final Duration POLL_TIMEOUT = Duration.ofMillis(500);

  private final Logger log = LoggerFactory.getLogger(getClass());

  /**
   * Shared between the polling thread and the thread calling stop(), and also handed to the
   * factory so that its reconnect retries end once the consumer is stopped.
   */
  private final AtomicBoolean running = new AtomicBoolean(true);
  private final KafkaConsumerFactory<T> consumerFactory;

  /**
   * Stays null until run() has created it, so stop() and closeConsumer() both check for null.
   */
  protected Consumer<String, T> consumer;

  protected KafkaConsumer(KafkaConsumerFactory<T> consumerFactory) {
    this.consumerFactory = Preconditions.checkNotNull(consumerFactory, "consumerFactory");
  }

  protected abstract void doProcessMessage(ProcessingRecord<T> message);

  protected abstract void doPostPollAction();

  public Consumer<String, T> getConsumer() {
    return consumer;
  }

  /**
   * Any exception from the subclass is logged here and not rethrown, so the loop moves on and the
   * record's offset is still committed afterwards.
   */
  protected final void processMessage(ProcessingRecord<T> record) {
    T message = record.getRecord().value();
    try {
      log.info("Processing {}[{}] of {}: {}",
          message.getClass().getSimpleName(),
          message.getMessageId(),
          consumerFactory,
          message);
      doProcessMessage(record);
    } catch (Exception e) {
      log.error("Could not process kafka message {}[{}] of {}: {}",
          message.getClass().getSimpleName(),
          message.getMessageId(),
          consumerFactory,
          message);
    }
  }

  private void postPollAction() {
    try {
      doPostPollAction();
    } catch (Exception e) {
      log.error("Could not execute post poll action on for consumer {}", consumerFactory, e);
    }
  }

  @Override
  public void run() {
    try {
      // The factory keeps retrying while running is true, so a stop() during startup can leave
      // consumer null.
      consumer = consumerFactory.createAndConnect(running::get);
      while (running.get()) {
        pollMessages();
        postPollAction();
      }
    } catch (WakeupException e) {
      // Thrown by a blocked poll after stop() woke the consumer up
    } finally {
      closeConsumer();
    }
  }

  public void stop() {
    running.set(false);
    if (consumer != null) {
      // Only reaches a consumer that already exists; a stop() made before creation relies on the
      // running flag alone.
      consumer.wakeup();
    }
  }

  private void closeConsumer() {
    if (consumer == null) {
      return;
    }
    try {
      // Commits the offsets of the last poll before closing so that records already processed are
      // not delivered again.
      consumer.commitSync();
    } catch (WakeupException e) {
      // A stop() that came while records were processed leaves its wakeup pending until here.
      consumer.commitSync();
    } finally {
      consumer.close();
    }
  }

  /**
   * Polls messages once and delegates their processing to subclasses
   */
  private void pollMessages() {
    try {
      ConsumerRecords<String, T> messages = consumer.poll(POLL_TIMEOUT);
      if (!messages.isEmpty()) {
        log.info("Polled {} messages from {}", messages.count(), consumerFactory);
      }
      // Records are processed one by one on this thread, in the order the poll returned them.
      messages.forEach(record -> processMessage(new ProcessingRecord<>(record, consumer)));
    } catch (WakeupException e) {
      // rethrown so that run() stops polling
      throw e;
    } catch (Exception e) {
      log.error("Could not poll kafka messages from {}", consumerFactory, e);
    } finally {
      // Runs even when a wakeup is being rethrown, so offsets from a partly finished batch are
      // still sent.
      consumer.commitAsync();
    }
  }
}
