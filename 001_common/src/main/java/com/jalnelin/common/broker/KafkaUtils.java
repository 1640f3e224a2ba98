/*
 * Static helpers that turn a topic plus a producer or consumer config into Kafka client
 * Properties, along with small conversions between strings, numbers and bytes. Consumer properties
 * are built in two steps: consumerGroupProperties sets the values shared by a group, then
 * consumerThreadProperties copies them and adds a per-thread client id, so the group properties
 * must exist first. Names follow one pattern, parts joined by a hyphen, which group ids and client
 * ids reuse.
 */
package com.jalnelin.common.broker;

import com.jalnelin.common.broker.consumer.BrokerConsumerConfig;
import com.jalnelin.common.broker.consumer.BrokerConsumerConfigProfiles;
import com.jalnelin.common.broker.consumer.ConsumerType;
import com.jalnelin.common.broker.producer.BrokerProducerConfig;
import com.jalnelin.common.broker.producer.BrokerProducerConfigProfile;
import com.jalnelin.common.broker.serialization.KafkaTypedMessageDeserializer;
import com.jalnelin.common.broker.serialization.KafkaTypedMessageSerializer;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.RandomStringUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.serialization.StringDeserializer;
import org.apache.kafka.common.serialization.StringSerializer;

public interface KafkaUtils {

    static Properties producerProperties(
            BrokerTopic topic, BrokerProducerConfig producerConfig) {
        Properties properties = new Properties();
        // For example, topic shop-orders on host web1 gives a client id like
        // shop-orders-producer-web1-ab3, with a random suffix on each call.
        properties.put(ProducerConfig.CLIENT_ID_CONFIG,
                String.format("%s-producer-%s", topic.brokerTopic(), clientIdentifier()));
        properties.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, topic.getBrokers());
        //Wait for all in-sync replicas to acknowledge each message to maximise its durability.
        //This does not guarantee a message is delivered only once, so consumers must still
        //handle messages idempotently.
        properties.put(ProducerConfig.ACKS_CONFIG, "all");
        properties.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class.getName());
        // A serializer class from the config wins; otherwise the typed message serializer is used.
        properties.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG,
                producerConfig.getSerializer()
                        .orElse(KafkaTypedMessageSerializer.class)
                        .getName());
        // All remaining producer tuning comes from the config's profile, with no defaults filled
        // in here.
        BrokerProducerConfigProfile profile = producerConfig.getProfile();
        properties.put(ProducerConfig.BUFFER_MEMORY_CONFIG, profile.getBufferMemory());
        properties.put(ProducerConfig.LINGER_MS_CONFIG, profile.getLingerMs());
        properties.put(ProducerConfig.DELIVERY_TIMEOUT_MS_CONFIG, profile.getDeliverTimeoutMs());
        properties.put(ProducerConfig.REQUEST_TIMEOUT_MS_CONFIG,profile.getRequestTimeoutMs());
        properties.put(ProducerConfig.BATCH_SIZE_CONFIG, profile.getBatchSizeBytes());

        return properties;
    }

    static Properties consumerGroupProperties(
            BrokerTopic topic, BrokerConsumerConfig consumerConfig) {
        Properties properties = new Properties();
        String groupId = groupId(topic, consumerConfig);

        // QUEUE consumers share one stable group id, so instances split partitions, and a new
        // group starts from the newest messages. TOPIC consumers get a random seven-character
        // suffix, so each instance forms its own group, sees every message and starts from the
        // earliest offset. Any other type leaves group id and offset reset unset.
        if (ConsumerType.QUEUE == consumerConfig.getConsumerType()) {
            properties.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);
            properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest");
        } else if (ConsumerType.TOPIC == consumerConfig.getConsumerType()) {
            properties.put(ConsumerConfig.GROUP_ID_CONFIG,
                    String.format("%s-%s", groupId, RandomStringUtils.randomAlphanumeric(7)));
            properties.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        }

        properties.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, topic.getBrokers());
        properties.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class.getName());
        // As with producers, a configured deserializer class overrides the typed message
        // deserializer.
        properties.put(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG,
                consumerConfig.getDeserializer()
                        .orElse(KafkaTypedMessageDeserializer.class)
                        .getName());

        BrokerConsumerConfigProfiles profile = consumerConfig.getProfile();

        //Offsets are committed automatically at periodic intervals, so messages processed
        //but not yet committed when a consumer fails may be processed again.
        properties.put(
                ConsumerConfig.AUTO_COMMIT_INTERVAL_MS_CONFIG, profile.getAutoCommitIntervalMs());

        properties.put(ConsumerConfig.FETCH_MIN_BYTES_CONFIG, profile.getFetchMinBytes());
        properties.put(ConsumerConfig.FETCH_MAX_WAIT_MS_CONFIG, profile.getFetchMaxWaitMs());
        properties.put(ConsumerConfig.MAX_POLL_RECORDS_CONFIG, profile.getMaxPollRecords());
        properties.put(ConsumerConfig.MAX_POLL_INTERVAL_MS_CONFIG, profile.getMaxPollIntervalMs());

        // Kafka requires the heartbeat interval to be lower than the session timeout, so these two
        // profile values must be kept consistent.
        properties.put(ConsumerConfig.SESSION_TIMEOUT_MS_CONFIG, profile.getSessionTimeoutMs());
        properties.put(ConsumerConfig.HEARTBEAT_INTERVAL_MS_CONFIG, profile.getHeartbeatIntervalMs());
        return properties;
    }

    static Properties consumerThreadProperties(
            Properties groupProperties, String consumerIdentifier, int threadId) {
        Properties properties = new Properties();
        // Copies the group settings so the shared Properties object stays unchanged across
        // threads.
        properties.putAll(groupProperties);

        // Reads the group id exactly as consumerGroupProperties set it, including any random
        // suffix; it is null if no group id was set.
        String groupId = groupProperties.getProperty(ConsumerConfig.GROUP_ID_CONFIG);
        //Client ids are made unique per consumer and thread
        properties.put(ConsumerConfig.CLIENT_ID_CONFIG,
                String.format("%s-consumer-%s-%d", groupId, consumerIdentifier, threadId));
        return properties;
    }

    static String stringOf(byte[] v) {
        return new String(v, StandardCharsets.UTF_8);
    }

    static byte[] bytesOf(String v) {
        return v.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Converts through a long, then narrows to int. Values above 2,147,483 seconds, about 24.8
     * days of milliseconds, wrap around.
     */
    static int secsToMillis(int secs) {
        return Long.valueOf(Duration.ofSeconds(secs).toMillis()).intValue();
    }

    /**
     * Uses the same narrowing as secsToMillis, so any value above 35,791 minutes overflows int.
     */
    static int minutesToMillis(int minutes) {
        return Long.valueOf(Duration.ofMinutes(minutes).toMillis()).intValue();
    }

    static String brokerTopic(String system, String topic) {
        return String.format("%s-%s", system, topic);
    }

    /**
     * The consumer system replaces the topic's system only when a consumer name is present. For
     * example, system shop with name billing gives shop-billing; with no name the group is the
     * topic name, such as shop-orders.
     */
    static String groupId(BrokerTopic topic, BrokerConsumerConfig config) {
        String system = config.getConsumerSystem()
                .orElse(topic.getSystem());
        return config.getConsumerName()
                .map(name -> String.format("%s-%s", system, name))
                .orElse(topic.brokerTopic());
    }


    /**
     * Derives the value from the ByteBuffer content hash, which can be negative; a null key gives
     * null.
     */
    static Integer convertPartition(byte[] partitionKey) {
        return partitionKey == null ? null : ByteBuffer.wrap(partitionKey).hashCode();
    }

    /**
     * Uses the trimmed HOSTNAME environment variable plus three random characters. If HOSTNAME is
     * unset or blank, seven random alphanumerics are used instead.
     */
    static String clientIdentifier() {
        return Optional.ofNullable(System.getenv("HOSTNAME"))
                .map(StringUtils::trimToNull)
                .map(name -> String.format("%s-%s", name, RandomStringUtils.randomAlphanumeric(3)))
                .orElseGet(() -> RandomStringUtils.randomAlphanumeric(7));
    }

    /**
     * Reads big-endian, ByteBuffer's default order, which matches intToByteArray. Arrays shorter
     * than four bytes throw BufferUnderflowException, and extra bytes are ignored.
     */
    static int byteArrayToInt(byte b[]) {
        return ByteBuffer.wrap(b).getInt();
    }

    static byte[] intToByteArray(int value) {
        return ByteBuffer.allocate(Integer.BYTES).putInt(value).array();
    }

    static long byteArrayToLong(byte b[]) {
        return ByteBuffer.wrap(b).getLong();
    }

    static byte[] longToByteArray(long value) {
        return ByteBuffer.allocate(Long.BYTES).putLong(value).array();
    }

    static String byteArrayToString(byte b[]) {
        return new String(b, StandardCharsets.UTF_8);
    }
}
