/*
 * Holds a Kafka consumer's settings, each kept as an Optional so that a value never set can be
 * told apart from one set to its default. Configs are made through the nested builder or the two
 * one-setting factories, and are layered with merge, which yields a new instance field by field.
 * Defaults are applied only when a getter reads a value: count, type, profile, back-offs and flags
 * fall back to the class constants. Settings with no default, such as the Mongo handles, tracing
 * and metrics, are returned as Optionals or turned into presence checks. Fields are final, and
 * merge changes neither instance.
 */
package com.jalnelin.common.broker.consumer;

import com.codahale.metrics.MetricRegistry;
import com.jalnelin.common.persistence.mongo.DatabasedMongo;

import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.kafka.common.serialization.Deserializer;

import static com.jalnelin.common.broker.utils.MergingUtils.optionalOr;

public class BrokerConsumerConfig {
    
    /**
     * Fallback for getConsumersCount; when no count is set, it also sizes the service's worker
     * thread pool.
     */
    static final int DEFAULT_CONSUMERS_COUNT = 10;
    static final BrokerConsumerConfigProfiles DEFAULT_PROFILE = BrokerConsumerConfigProfiles.DEFAULT;
    static final ConsumerType DEFAULT_CONSUMER_TYPE = ConsumerType.QUEUE;
    public static final Duration DEFAULT_IN_MEMORY_RETYING_BACK_OFF = Duration.ofSeconds(1);
    public static final Integer DEFAULT_IN_MEMORY_RETYING_RETRIES = 3;
    /**
     * getPersistentRetyingBackOff falls back to this whether or not a Mongo handle is present.
     */
    static final Duration DEFAULT_PERSISTENT_RETYING_BACK_OFF = Duration.ofMinutes(15);
    public static final boolean DEFAULT_IN_MEMORY_RETYING_ENABLED = true;
    /**
     * Dead-letter handling stays off unless withDeadLetterQueueEnabled(true) is called.
     */
    public static final boolean DEFAULT_DEAD_LETTER_QUEUE_ENABLED = false;

    /**
     * Every field is empty when not set. merge relies on that to know which side supplied a value.
     */
    private final Optional<String> consumerName;
    private final Optional<String> consumerSystem;
    private final Optional<Integer> consumersCount;
    private final Optional<TracingConfig> tracingConfig;
    private final Optional<MetricRegistry> metricRegistry;
    private final Optional<BrokerConsumerConfigProfiles> profile;
    private final Optional<ConsumerType> consumerType;
    private final Optional<Class<? extends Deserializer>> deserializer;
    /**
     * In-memory retry settings: enabled defaults to true, back-off to 1 second and retries to 3.
     */
    private final Optional<Boolean> inMemoryRetyingEnabled;
    private final Optional<Duration> inMemoryRetyingBackOff;
    private final Optional<Integer> inMemoryRetyingRetries;
    /**
     * The presence of this handle alone turns on the persistent retry policy; see
     * isPersistentRetryPolicyAllowRetry.
     */
    private final Optional<DatabasedMongo> mongoForPersistentRetryPolicy;
    private final Optional<Duration> persistentRetyingBackOff;
    /**
     * Ordered back-offs, one per retry topic. An empty list and an absent one both read as
     * disabled.
     */
    private final Optional<List<Duration>> retryQueuesBackoffs;
    private final Optional<Boolean> deadLetterQueueEnabled;
    private final Optional<DatabasedMongo> deadLetterQueueDatabase;

    /**
     * Every setting starts empty, so build() with no setters yields a config that reads all
     * defaults.
     */
    public static BrokerConsumerConfigBuilder builder() {
        return new BrokerConsumerConfigBuilder();
    }

    /**
     * Shortcut with only the count set; every other setting reads as its default or empty.
     */
    public static BrokerConsumerConfig withConsumers(int consumersCount) {
        return builder().withConsumersCount(consumersCount).build();
    }

    public static BrokerConsumerConfig withConsumerName(String consumerName) {
        return builder().withConsumerName(consumerName).build();
    }

    /**
     * Takes the Optionals as given, with no null or range checks; a null in place of
     * Optional.empty() makes the getters throw NullPointerException. The parameter order differs
     * from the field order, with type before profile and tracing after the persistent back-off, so
     * callers must follow this order.
     */
    public BrokerConsumerConfig(
            Optional<String> consumerName, 
            Optional<String> consumerSystem, 
            Optional<Integer> consumersCount, 
            Optional<ConsumerType> consumerType,
            Optional<BrokerConsumerConfigProfiles> profile, 
            Optional<Boolean> inMemoryRetyingEnabled,
            Optional<Duration> inMemoryRetyingBackOff,
            Optional<Integer> inMemoryRetyingRetries,
            Optional<DatabasedMongo> mongoForPersistentRetryPolicy,
            Optional<Duration> persistentRetyingBackOff, 
            Optional<TracingConfig> tracingConfig, 
            Optional<MetricRegistry> metricRegistry, 
            Optional<Class<? extends Deserializer>> deserializer,
            Optional<List<Duration>> retryQueuesBackoffs,
            Optional<Boolean> deadLetterQueueEnabled,
            Optional<DatabasedMongo> deadLetterQueueDatabase) {
        this.consumerName = consumerName;
        this.consumerSystem = consumerSystem;
        this.consumersCount = consumersCount;
        this.tracingConfig = tracingConfig;
        this.profile = profile;
        this.consumerType = consumerType;
        this.mongoForPersistentRetryPolicy = mongoForPersistentRetryPolicy;
        this.persistentRetyingBackOff = persistentRetyingBackOff;
        this.metricRegistry = metricRegistry;
        this.inMemoryRetyingEnabled = inMemoryRetyingEnabled;
        this.inMemoryRetyingBackOff = inMemoryRetyingBackOff;
        this.inMemoryRetyingRetries = inMemoryRetyingRetries;
        this.deserializer = deserializer;
        this.retryQueuesBackoffs = retryQueuesBackoffs;
        this.deadLetterQueueEnabled = deadLetterQueueEnabled;
        this.deadLetterQueueDatabase = deadLetterQueueDatabase;
    }

    /**
     * Builds a new config by combining each field with optionalOr, passing the joinee's value
     * first and this config's second. Because unset fields stay empty, a joinee made with
     * withConsumers(4) carries only the count, and its other fields are empty.
     */
    public BrokerConsumerConfig merge(BrokerConsumerConfig joinee) {
        return new BrokerConsumerConfig(
                optionalOr(joinee.consumerName, consumerName),
                optionalOr(joinee.consumerSystem, consumerSystem),
                optionalOr(joinee.consumersCount, consumersCount),
                optionalOr(joinee.consumerType, consumerType),
                optionalOr(joinee.profile, profile),
                optionalOr(joinee.inMemoryRetyingEnabled, inMemoryRetyingEnabled),
                optionalOr(joinee.inMemoryRetyingBackOff, inMemoryRetyingBackOff),
                optionalOr(joinee.inMemoryRetyingRetries, inMemoryRetyingRetries),
                optionalOr(joinee.mongoForPersistentRetryPolicy, mongoForPersistentRetryPolicy),
                optionalOr(joinee.persistentRetyingBackOff, persistentRetyingBackOff),
                optionalOr(joinee.tracingConfig, tracingConfig),
                optionalOr(joinee.metricRegistry, metricRegistry),
                optionalOr(joinee.deserializer, deserializer),
                optionalOr(joinee.retryQueuesBackoffs, retryQueuesBackoffs),
                optionalOr(joinee.deadLetterQueueEnabled, deadLetterQueueEnabled),
                optionalOr(joinee.deadLetterQueueDatabase, deadLetterQueueDatabase)
        );
    }

    public Optional<String> getConsumerName() {
        return consumerName;
    }

    public Optional<String> getConsumerSystem() {
        return consumerSystem;
    }

    /**
     * No range check: 0 or a negative count is returned as is, and the service then throws
     * IllegalArgumentException when it sizes its fixed thread pool with it.
     */
    public int getConsumersCount() {
        return consumersCount.orElse(DEFAULT_CONSUMERS_COUNT);
    }

    /**
     * Tracing is on exactly when a TracingConfig was supplied; there is no separate flag.
     */
    public boolean isTracingEnabled() {
        return tracingConfig.isPresent();
    }

    public Optional<TracingConfig> getTracingConfig() {
        return tracingConfig;
    }

    /**
     * As with tracing, the registry's presence switches metrics on.
     */
    public boolean isMetricEnabled() {
        return metricRegistry.isPresent();
    }

    /**
     * Defaults to true, so in-memory retrying must be turned off explicitly.
     */
    public boolean isInMemoryRetyingEnabled() {
        return inMemoryRetyingEnabled.orElse(DEFAULT_IN_MEMORY_RETYING_ENABLED);
    }

    public Duration getInMemoryRetyingBackOff() {
        return inMemoryRetyingBackOff.orElse(DEFAULT_IN_MEMORY_RETYING_BACK_OFF);
    }

    /**
     * Returns a boxed Integer, with 3 when unset.
     */
    public Integer getInMemoryRetyingRetries() {
        return inMemoryRetyingRetries.orElse(DEFAULT_IN_MEMORY_RETYING_RETRIES);
    }

    public ConsumerType getConsumerType() {
        return consumerType.orElse(DEFAULT_CONSUMER_TYPE);
    }

    public Optional<DatabasedMongo> getMongoForPersistentRetryPolicy() {
        return mongoForPersistentRetryPolicy;
    }

    /**
     * Returns a boxed Boolean that is never null: true exactly when a Mongo handle for persistent
     * retries was given.
     */
    public Boolean isPersistentRetryPolicyAllowRetry() {
        return mongoForPersistentRetryPolicy.isPresent();
    }

    /**
     * Falls back to 15 minutes, and returns a value even when no Mongo handle is set.
     */
    public Duration getPersistentRetyingBackOff() {
        return persistentRetyingBackOff.orElse(DEFAULT_PERSISTENT_RETYING_BACK_OFF);
    }

    /**
     * Unset means the DEFAULT profile: a 1-byte fetch minimum and 500 records per poll.
     */
    public BrokerConsumerConfigProfiles getProfile() {
        return profile.orElse(DEFAULT_PROFILE);
    }

    public Optional<MetricRegistry> getMetricRegistry() {
        return metricRegistry;
    }

    public Optional<Class<? extends Deserializer>> getDeserializer() {
        return deserializer;
    }

    /**
     * One retry topic per back-off, in the order the failures go through them; empty when unset.
     */
    public List<Duration> getRetryQueuesBackoffs() {
        return retryQueuesBackoffs.orElse(Collections.emptyList());
    }

    /**
     * Retry topics are on exactly when at least one back-off was set.
     */
    public boolean isRetryQueuesEnabled() {
        return !getRetryQueuesBackoffs().isEmpty();
    }

    /**
     * Independent of getDeadLetterQueueDatabase: the flag can be true with no database, and a
     * database can be set while the flag is false.
     */
    public boolean isDeadLetterQueueEnabled() {
        return deadLetterQueueEnabled.orElse(DEFAULT_DEAD_LETTER_QUEUE_ENABLED);
    }

    public Optional<DatabasedMongo> getDeadLetterQueueDatabase() {
        return deadLetterQueueDatabase;
    }

    /**
     * Each with-method overwrites its field and returns the same builder, so the last call for a
     * setting wins. Overloads that take a plain value wrap it with Optional.of and so throw
     * NullPointerException on null. The Optional overloads accept empty, which clears an earlier
     * value.
     */
    public static class BrokerConsumerConfigBuilder {
        private Optional<String> consumerName = Optional.empty();
        private Optional<String> consumerSystem = Optional.empty();
        private Optional<Integer> consumersCount = Optional.empty();
        private Optional<BrokerConsumerConfigProfiles> profile = Optional.empty();
        private Optional<ConsumerType> consumerType = Optional.empty();
        private Optional<TracingConfig> tracingConfig = Optional.empty();
        private Optional<MetricRegistry> metricRegistry = Optional.empty();
        private Optional<Boolean> inMemoryRetyingEnabled = Optional.empty();
        private Optional<Duration> inMemoryRetyingBackOff = Optional.empty();
        private Optional<Integer> inMemoryRetyingRetries = Optional.empty();
        private Optional<DatabasedMongo> mongoForPersistentRetryPolicy = Optional.empty();
        private Optional<Duration> persistentRetyingBackOff = Optional.empty();
        private Optional<Class<? extends Deserializer>> deserializer = Optional.empty();
        private Optional<List<Duration>> retryQueuesBackoffs = Optional.empty();
        private Optional<Boolean> deadLetterQueueEnabled = Optional.empty();
        private Optional<DatabasedMongo> deadLetterQueueDatabase = Optional.empty();

        public BrokerConsumerConfigBuilder withConsumerName(String consumerName) {
            this.consumerName = Optional.of(consumerName);
            return this;
        }

        /**
         * Passes through an Optional the caller already holds; Optional.empty() clears a name set
         * earlier.
         */
        public BrokerConsumerConfigBuilder withConsumerName(Optional<String> consumerName) {
            this.consumerName = consumerName;
            return this;
        }

        public BrokerConsumerConfigBuilder withConsumerSystem(String consumerSystem) {
            this.consumerSystem = Optional.of(consumerSystem);
            return this;
        }

        /**
         * Stored as given; see getConsumersCount for what a 0 or negative count leads to.
         */
        public BrokerConsumerConfigBuilder withConsumersCount(int consumersCount) {
            this.consumersCount = Optional.of(consumersCount);
            return this;
        }

        public BrokerConsumerConfigBuilder withProfile(BrokerConsumerConfigProfiles profile) {
            this.profile = Optional.of(profile);
            return this;
        }

        public BrokerConsumerConfigBuilder withConsumerType(ConsumerType consumerType) {
            this.consumerType = Optional.of(consumerType);
            return this;
        }

        public BrokerConsumerConfigBuilder withTracingConfig(TracingConfig config) {
            tracingConfig = Optional.of(config);
            return this;
        }

        public BrokerConsumerConfigBuilder withTracingConfig(Optional<TracingConfig> config) {
            tracingConfig = config;
            return this;
        }

        public BrokerConsumerConfigBuilder withMetricRegistry(MetricRegistry metricRegistry) {
            // Delegates to the Optional overload after Optional.of, so a null registry throws
            // here.
            return withMetricRegistry(Optional.of(metricRegistry));
        }

        public BrokerConsumerConfigBuilder withMetricRegistry(Optional<MetricRegistry> metricRegistry) {
            this.metricRegistry = metricRegistry;
            return this;
        }

        /**
         * Setting this handle also makes isPersistentRetryPolicyAllowRetry return true.
         */
        public BrokerConsumerConfigBuilder withMongoForPersistentRetryPolicy(DatabasedMongo mongoDb) {
            mongoForPersistentRetryPolicy = Optional.of(mongoDb);
            return this;
        }

        public BrokerConsumerConfigBuilder withInMemoryRetyingEnabled(boolean inMemoryRetyingEnabled) {
            this.inMemoryRetyingEnabled = Optional.of(inMemoryRetyingEnabled);
            return this;
        }

        public BrokerConsumerConfigBuilder withInMemoryRetyingBackOff(Duration inMemoryRetyingBackOff) {
            this.inMemoryRetyingBackOff = Optional.of(inMemoryRetyingBackOff);
            return this;
        }

        public BrokerConsumerConfigBuilder withPersistentRetyingBackOff(Duration persistentRetyingBackOff) {
            this.persistentRetyingBackOff = Optional.of(persistentRetyingBackOff);
            return this;
        }

        public BrokerConsumerConfigBuilder withDeserializer(Class<? extends Deserializer> deserializer) {
            this.deserializer = Optional.of(deserializer);
            return this;
        }

        /**
         * List.copyOf stores an unmodifiable snapshot, so later changes to the caller's list are
         * not seen; a null list or null element throws NullPointerException. An empty list is
         * stored as present but still reads as retry topics disabled.
         */
        public BrokerConsumerConfigBuilder withRetryQueuesBackoffs(List<Duration> retryQueuesBackoffs) {
            this.retryQueuesBackoffs = Optional.of(List.copyOf(retryQueuesBackoffs));
            return this;
        }

        public BrokerConsumerConfigBuilder withDeadLetterQueueEnabled(boolean deadLetterQueueEnabled) {
            this.deadLetterQueueEnabled = Optional.of(deadLetterQueueEnabled);
            return this;
        }

        public BrokerConsumerConfigBuilder withDeadLetterQueueDatabase(DatabasedMongo deadLetterQueueDatabase) {
            this.deadLetterQueueDatabase = Optional.of(deadLetterQueueDatabase);
            return this;
        }

        /**
         * Passes the fields in the constructor's parameter order, not the order they are declared
         * here. Each call makes a new instance and leaves the builder as it was, so it can be
         * changed and built again.
         */
        public BrokerConsumerConfig build() {
            return new BrokerConsumerConfig(
                consumerName, 
                consumerSystem, 
                consumersCount, 
                consumerType, 
                profile, 
                inMemoryRetyingEnabled, 
                inMemoryRetyingBackOff, 
                inMemoryRetyingRetries, 
                mongoForPersistentRetryPolicy, 
                persistentRetyingBackOff, 
                tracingConfig, 
                metricRegistry, deserializer,
                retryQueuesBackoffs,
                deadLetterQueueEnabled,
                deadLetterQueueDatabase);
        }

    }

}
