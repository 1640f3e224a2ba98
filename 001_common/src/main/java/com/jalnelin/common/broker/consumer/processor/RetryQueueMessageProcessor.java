/*
 * Wraps a message processor so that a message whose processing throws is resent to a retry topic,
 * chosen by how many times the message has already failed, and is handed back for another attempt
 * once its backoff has passed. processMessage catches the failure, and a producer sends a copy
 * with updated retry headers. One consumer per distinct retry topic runs on a thread pool, keeps
 * only copies stamped with this processor's group id, queues them by next-attempt time and pauses
 * their partition. unprocessedMessages drains due entries from that queue. A later success or
 * thrown failure of a retried message counts down its partition, so the consumer can resume that
 * partition after a poll.
 */
package com.jalnelin.common.broker.consumer.processor;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.jalnelin.common.broker.BrokerTopic;
import com.jalnelin.common.broker.KafkaUtils;
import com.jalnelin.common.broker.TypedMessage;
import com.jalnelin.common.broker.consumer.BrokerConsumerConfig;
import com.jalnelin.common.broker.consumer.KafkaConsumer;
import com.jalnelin.common.broker.consumer.KafkaConsumerFactory;
import com.jalnelin.common.broker.consumer.KafkaConsumerFactoryImpl;
import com.jalnelin.common.broker.consumer.processor.record.ProcessingRecord;
import com.jalnelin.common.broker.consumer.processor.record.UnprocessedRecord;
import com.jalnelin.common.broker.producer.BrokerProducerConfig;
import com.jalnelin.common.broker.producer.BrokerProducerConfigProfile;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds message retrial to the delegate {@link MessageProcessor}. Failed messages are resent to a retry topic,
 * and after a given particular backoff time (specified in {@code baseTopicConfig.getRetryQueuesBackoffs()} are
 * retried.
 * <p>
 * If a particular {@link Duration} is repeated in {@code baseTopicConfig.getRetryQueuesBackoffs()}, a message that
 * keeps failing is resent again to the same retry topic.
 */
public class RetryQueueMessageProcessor<T extends TypedMessage> extends DelegatingMessageProcessor<T> {

    /**
     * Filled with Duration.toString, which gives ISO-8601 text, so a backoff of five minutes
     * yields the suffix "retry-PT5M"; equal durations therefore map to the same retry topic.
     */
    public static final String RETRY_TOPIC_SUFFIX_PATTERN = "retry-%s";

    /**
     * Number of failures so far, stored as an int; absent on a message that has never been resent,
     * which extractRetryAttempts reads as 0.
     */
    public static final String HEADER_RETRY_ATTEMPTS = "retry_attempts";
    /**
     * The next three headers hold epoch milliseconds as longs; the consumer group header holds
     * this processor's group id as UTF-8 bytes.
     */
    public static final String HEADER_NEXT_RETRY_ATTEMPTS = "next_retry_attempts";
    public static final String HEADER_LAST_FAILED_ATTEMPT = "last_failed_attempt";
    public static final String HEADER_CONSUMER_GROUP_ID = "consumer_group_id";
    public static final String HEADER_CREATED_AT = "created_at";

    /**
     * Sync mode is requested here, and processingFailed also waits on the returned future, so a
     * resend either succeeds before processMessage returns or its failure is rethrown.
     */
    public static final BrokerProducerConfig RETRY_TOPIC_PRODUCER_CONFIG = BrokerProducerConfig.builder()
            .withMode(BrokerProducerConfig.SendingMode.SYNC)
            .withProfile(BrokerProducerConfigProfile.LOW_LATENCY).build();

    private final Logger log = LoggerFactory.getLogger(getClass());

    /**
     * Indexed by the number of failures so far: a message that has failed n times uses
     * durations.get(n) as its backoff, so the list size is the maximum number of resends.
     */
    private final List<Duration> durations;
    /**
     * Parallel to durations and of the same length, so it can contain the same topic more than
     * once when a backoff is repeated.
     */
    private final List<BrokerTopic> retryTopics;
    /**
     * Keyed by distinct retry topic, so a repeated backoff shares one producer.
     */
    private final Map<BrokerTopic, KafkaProducer<String, T>> retryTopicProducers;
    private final Map<BrokerTopic, RetryQueueMessageConsumer> retryTopicConsumers;
    /**
     * Shared by every retry consumer thread, which add to it, and by the caller of
     * messagesReadyForRetrial, which drains it; the head is the record with the earliest
     * next-attempt header. The constructor's size argument is only an initial capacity, since the
     * queue grows as needed.
     */
    private final PriorityBlockingQueue<ProcessingRecord<T>> pendingMessages;
    private final ExecutorService executorService;
    /**
     * Stamped on every resent message so that only this group's consumers take the retry copies
     * back.
     */
    private final String groupId;

    public RetryQueueMessageProcessor(MessageProcessor<T> delegate, BrokerTopic baseTopic, BrokerConsumerConfig baseTopicConfig) {
        super(delegate);
        durations = Preconditions.checkNotNull(baseTopicConfig.getRetryQueuesBackoffs(), "durations");
        groupId = KafkaUtils.groupId(baseTopic, baseTopicConfig);

        // For durations [PT1M, PT5M, PT1M] this yields three topics, the first and third being the
        // same topic.
        retryTopics = durations.stream()
                .map(RetryQueueMessageProcessor::retryTopicSuffix)
                .map(baseTopic::withSuffix)
                .collect(Collectors.toList());

        // distinct() is required because Collectors.toMap throws on duplicate keys, which repeated
        // backoffs would produce.
        retryTopicProducers = retryTopics.stream()
                .distinct()
                .collect(Collectors.toMap(
                        Function.identity(),
                        retryTopic -> new KafkaProducer<>(KafkaUtils.producerProperties(retryTopic, RETRY_TOPIC_PRODUCER_CONFIG))));

        retryTopicConsumers = retryTopics.stream()
                .distinct()
                .collect(Collectors.toMap(
                        Function.identity(),
                        retryTopic -> {
                            // Only the profile and consumer name are carried over from the base
                            // config.
                            KafkaConsumerFactory<T> consumerFactory = new KafkaConsumerFactoryImpl<>(
                                    retryTopic,
                                    BrokerConsumerConfig.builder()
                                            .withProfile(baseTopicConfig.getProfile())
                                            .withConsumerName(baseTopicConfig.getConsumerName())
                                            .build());
                            return new RetryQueueMessageConsumer(consumerFactory);
                        }
                ));

        pendingMessages = new PriorityBlockingQueue<>(durations.size(), Comparator.comparing(RetryQueueMessageProcessor::extractNextAttempt));
        executorService = Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                .setNameFormat(String.format("%s-retry-%%d", baseTopic.brokerTopic()))
                .build());
        // Consumers start polling here, so retry copies can be queued before the first
        // processMessage call.
        retryTopicConsumers.forEach((retryTopic, consumer) -> executorService.submit(consumer));
    }

    public static <T extends TypedMessage> Integer extractRetryAttempts(ConsumerRecord<String, T> message) {
        // Uses the last header with that name, which nextRetryMessageHeaders keeps unique by
        // removing old values before adding.
        return Optional.ofNullable(message.headers().lastHeader(HEADER_RETRY_ATTEMPTS))
                .map(Header::value)
                .map(KafkaUtils::byteArrayToInt)
                .orElse(0);
    }

    private static String extractConsumerGroupIdHeader(ProcessingRecord<?> record) {
        // A missing header yields a fallback that is then compared against this processor's own
        // group id.
        return Optional.ofNullable(record.getRecord().headers().lastHeader(HEADER_CONSUMER_GROUP_ID))
                .map(Header::value)
                .map(KafkaUtils::byteArrayToString)
                .orElse("");
    }

    private static Instant extractNextAttempt(ProcessingRecord<?> record) {
        return extractInstantHeader(record, HEADER_NEXT_RETRY_ATTEMPTS);
    }

    private static Instant extractLastFailedAttempt(ProcessingRecord<?> record) {
        return extractInstantHeader(record, HEADER_LAST_FAILED_ATTEMPT);
    }

    private static DateTime extractCreatedAtHeader(ProcessingRecord<?> record) {
        return extractLongHeader(record, HEADER_CREATED_AT)
                .map(DateTime::new)
                .orElseGet(DateTime::now);
    }

    /**
     * A missing header falls back to the current time, so such a record counts as due at once.
     */
    private static Instant extractInstantHeader(ProcessingRecord<?> record, String headerName) {
        return extractLongHeader(record, headerName)
                .map(Instant::ofEpochMilli)
                .orElseGet(Instant::now);
    }

    private static Optional<Long> extractLongHeader(ProcessingRecord<?> record, String headerName) {
        return Optional.ofNullable(record.getRecord().headers().lastHeader(headerName))
                .map(Header::value)
                .map(KafkaUtils::byteArrayToLong);
    }

    private static String retryTopicSuffix(Duration duration) {
        return String.format(RETRY_TOPIC_SUFFIX_PATTERN, duration);
    }

    @Override
    public boolean processMessage(ProcessingRecord<T> record) {
        // A false result from the delegate is returned unchanged and neither marks the message
        // consumed nor resends it.
        try {
            boolean messageProcessed = super.processMessage(record);
            if (messageProcessed) {
                successfullyFinishedProcessing(record);
            }
            return messageProcessed;
        } catch (RuntimeException e) {
            processingFailed(record, e);
            // Returned only after a successful resend; when retries are used up or the resend
            // fails, processingFailed rethrows instead.
            return false;
        }
    }

    @Override
    public Set<UnprocessedRecord<T>> unprocessedMessages(Set<TopicPartition> partitions) {
        Set<TopicPartition> currentlyProcessedPartitions = currentlyProcessedPartitions();
        // The delegate is also asked about retry partitions that still have messages out, besides
        // the requested partitions.
        Set<TopicPartition> processedPartitions = Sets.union(partitions, currentlyProcessedPartitions);
        // Due retries are taken from the shared queue and merged with the delegate's own
        // unprocessed records.
        return Sets.union(
                messagesReadyForRetrial(partitions),
                super.unprocessedMessages(processedPartitions)
        );
    }

    /**
     * Partitions of any retry consumer whose pending count is above zero.
     */
    private Set<TopicPartition> currentlyProcessedPartitions() {
        return retryTopicConsumers.values().stream()
                .map(RetryQueueMessageConsumer::currentlyProcessedPartitions)
                .flatMap(Collection::stream)
                .collect(Collectors.toSet());
    }

    @Override
    public void close() throws Exception {
        // Each consumer is stopped and the pool is shut down without waiting for the consumer
        // threads to finish; the producers are closed afterwards.
        retryTopicConsumers.values().forEach(KafkaConsumer::stop);
        // Consumers are told to stop and are not interrupted, so they commit and close on their
        // own threads.
        executorService.shutdown();
        retryTopicProducers.values().forEach(KafkaProducer::close);
    }

    private void successfullyFinishedProcessing(ProcessingRecord<T> record) {
        log.info("Successfully finished processing message with {} total retries: {}", extractRetryAttempts(record.getRecord()), record);
        markAsConsumedIfMessageRetried(record, extractRetryAttempts(record.getRecord()));
    }

    /**
     * Only messages read from a retry topic carry a positive count, so consumerFor finds their
     * consumer; first-time messages from the base topic are skipped.
     */
    private void markAsConsumedIfMessageRetried(ProcessingRecord<T> record, Integer retryAttempts) {
        if (retryAttempts > 0) {
            consumerFor(record).messageConsumed(record.recordKey());
        }
    }

    private void processingFailed(ProcessingRecord<T> record, RuntimeException ex) {
        ConsumerRecord<String, T> message = record.getRecord();
        int retryAttempts = extractRetryAttempts(message);
        // The pending count of the retry partition is lowered before any rethrow or resend, so
        // even a message that has failed for the last time lets its partition resume.
        markAsConsumedIfMessageRetried(record, retryAttempts);
        // With durations [PT1M, PT5M]: a first failure (0) goes to the PT1M topic, a second (1)
        // goes to the PT5M topic, and a third (2, equal to the size) is rethrown to the caller.
        if (retryAttempts >= durations.size()) {
            log.error("Failed processing message from topic {} for the {} last time: {}", record.recordKey(), retryAttempts + 1, record.getRecord().value());
            throw ex;
        }
        // The resend goes to the retry topic indexed by the number of earlier failures.
        BrokerTopic retryTopic = retryTopics.get(retryAttempts);
        log.warn("Failed processing message from topic {} for the {} time. Will retry via {}: {}",
                record.recordKey(), retryAttempts + 1, retryTopic, record.getRecord().value(), ex);
        try {
            // The partition is left null, so the producer chooses it from the key; the value and
            // key are resent unchanged.
            retryTopicProducers.get(retryTopic)
                    .send(new ProducerRecord<>(
                            retryTopic.brokerTopic(),
                            null,
                            message.key(),
                            message.value(),
                            nextRetryMessageHeaders(message.headers(), retryAttempts)))
                    .get();
        } catch (Exception sendFailure) {
            // A message that could not be resent is not queued for retry, so the failure goes on.
            ex.addSuppressed(sendFailure);
            throw ex;
        }
    }

    /**
     * The partitions argument is not read; every due message in the queue is returned.
     */
    public Set<UnprocessedRecord<T>> messagesReadyForRetrial(Set<TopicPartition> partitions) {
        Set<UnprocessedRecord<T>> readyForRetrial = new HashSet<>();
        synchronized (pendingMessages) {
            // Because the queue is ordered by next-attempt time, draining stops at the first entry
            // that is not yet due. The lock keeps peek and poll paired when several callers drain
            // at once.
            while (!pendingMessages.isEmpty() && extractNextAttempt(pendingMessages.peek()).isBefore(Instant.now())) {
                readyForRetrial.add(toUnprocessedRecord(pendingMessages.poll()));
            }
        }
        if (!readyForRetrial.isEmpty()) {
            log.info("Messages ready for retrial: {}", readyForRetrial);
        }
        return readyForRetrial;
    }

    /**
     * Matches the record's topic name against the retry topics by linear search and throws for a
     * topic that has no retry consumer, such as the base topic.
     */
    private RetryQueueMessageConsumer consumerFor(ProcessingRecord<T> record) {
        String topic = record.recordKey().topic();
        return retryTopicConsumers.entrySet().stream()
                .filter(e -> e.getKey().brokerTopic().equals(topic))
                .map(Map.Entry::getValue)
                .findFirst()
                .orElseThrow(() -> new IllegalStateException(String.format("Could not find consumer for %s topic", topic)));
    }

    private UnprocessedRecord<T> toUnprocessedRecord(ProcessingRecord<T> message) {
        ConsumerRecord<String, T> record = message.getRecord();
        // Pairs the record with the retry consumer that polled it, so the later commit or seek
        // acts on the retry topic rather than the base topic.
        Consumer<String, T> consumer = consumerFor(message).getConsumer();
        return UnprocessedRecord.unprocessedRecordDuringRetry(
                record,
                consumer,
                extractRetryAttempts(record),
                extractLastFailedAttempt(message));
    }

    private RecordHeaders nextRetryMessageHeaders(Headers oldHeaders, int retryAttempts) {
        Instant now = Instant.now();
        // The backoff comes from the current failure count, and the count written below is one
        // higher, which selects the next topic on a further failure.
        Instant nextAttempt = now.plus(durations.get(retryAttempts));
        RecordHeaders headers = new RecordHeaders(oldHeaders);
        // Removing before adding leaves a single value per header, so lastHeader reads the new
        // value.
        headers.remove(HEADER_RETRY_ATTEMPTS);
        headers.remove(HEADER_NEXT_RETRY_ATTEMPTS);
        headers.remove(HEADER_LAST_FAILED_ATTEMPT);
        headers.remove(HEADER_CONSUMER_GROUP_ID);
        headers.add(HEADER_RETRY_ATTEMPTS, KafkaUtils.intToByteArray(retryAttempts + 1));
        headers.add(HEADER_NEXT_RETRY_ATTEMPTS, KafkaUtils.longToByteArray(nextAttempt.toEpochMilli()));
        headers.add(HEADER_LAST_FAILED_ATTEMPT, KafkaUtils.longToByteArray(now.toEpochMilli()));
        headers.add(HEADER_CONSUMER_GROUP_ID, groupId.getBytes(StandardCharsets.UTF_8));
        // Kept from the first resend onwards and never overwritten by later retries.
        if (headers.lastHeader(HEADER_CREATED_AT) == null) {
            headers.add(HEADER_CREATED_AT, KafkaUtils.longToByteArray(now.toEpochMilli()));
        }
        return headers;
    }

    private class RetryQueueMessageConsumer extends KafkaConsumer<T> {
        /**
         * Per retry partition, the number of queued or in-progress messages polled from it. The
         * count is raised here and lowered by messageConsumed, and an entry at zero or below is
         * resumed and removed after the next poll.
         */
        private final Map<TopicPartition, Integer> pendingMessagesCount = new ConcurrentHashMap<>();

        private RetryQueueMessageConsumer(KafkaConsumerFactory<T> consumerFactory) {
            super(consumerFactory);
        }

        @Override
        protected void doPostPollAction() {
            // Resuming runs on the consumer's own thread, after each poll, instead of inside
            // messageConsumed, which is called from the processing thread.
            resumePartitionsIfNecessary();
        }

        @Override
        protected void doProcessMessage(ProcessingRecord<T> processingRecord) {
            String groupId = extractConsumerGroupIdHeader(processingRecord);
            // Retry topics are named after the base topic only, so they can carry copies from
            // other consumer groups; those copies are skipped here.
            if (!groupId.equals(RetryQueueMessageProcessor.this.groupId)) {
                return;
            }
            TopicPartition recordKey = processingRecord.recordKey();
            // Counted before it is queued, so a retry that is taken and done at once finds the count.
            pendingMessagesCount.merge(recordKey, 1, Integer::sum);
            pendingMessages.add(processingRecord);
            log.info("Polled unprocessed record from {} for {}: {}", recordKey, groupId, processingRecord);
            // Pauses the partition only when this is its first pending message, so polling from it
            // stops until all its queued messages are finished.
            if (pendingMessagesCount.getOrDefault(recordKey, 1) == 1) {
                log.info("Pausing retry consumer for {}", recordKey);
                processingRecord.pauseConsumer();
            }
        }

        private void resumePartitionsIfNecessary() {
            Iterator<Map.Entry<TopicPartition, Integer>> it = pendingMessagesCount.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<TopicPartition, Integer> next = it.next();
                if (next.getValue() > 0) {
                    continue;
                }
                try {
                    log.info("Resuming retry consumer for {}", next.getKey());
                    // Entries at zero or below are resumed and dropped; a partition that is no
                    // longer assigned is dropped too, while any other error keeps the entry so the
                    // resume is tried again after the next poll.
                    consumer.resume(ImmutableSet.of(next.getKey()));
                    it.remove();
                } catch (IllegalStateException e) {
                    log.error("Partitions are not currently assigned to consumer {}", next.getKey(), e);
                    it.remove();
                } catch (Exception e) {
                    log.error("Could not resume consumer for {}. Will retry", next.getKey(), e);
                }
            }
        }

        public void messageConsumed(TopicPartition partition) {
            log.info("Message consumed of {}", partition);
            // For a partition with no entry, merge stores 0 instead of decrementing, so that
            // partition is resumed after the next poll.
            pendingMessagesCount.merge(partition, 0, (oldValue, ignored) -> oldValue - 1);
        }

        public Set<TopicPartition> currentlyProcessedPartitions() {
            return pendingMessagesCount.entrySet().stream()
                    .filter(e -> e.getValue() > 0)
                    .map(Map.Entry::getKey)
                    .collect(Collectors.toSet());
        }
    }
}
