/*
 * An immutable value naming a topic on a broker list within a system. It rejects null parts when
 * built, derives the combined topic name from system and topic, and compares by all three fields,
 * so it can key maps and sets.
 */
package com.jalnelin.common.broker;

import com.google.common.base.Preconditions;

import java.util.Objects;

public class BrokerTopic {

    private final String brokers;
    private final String system;
    private final String topic;

    /**
     * Each argument is checked for null and fails fast with a NullPointerException that carries
     * the argument name.
     */
    public BrokerTopic(String brokers, String system, String topic) {
        this.brokers = Preconditions.checkNotNull(brokers, "brokers");
        this.system = Preconditions.checkNotNull(system, "system");
        this.topic = Preconditions.checkNotNull(topic, "topic");
    }

    public String getBrokers() {
        return brokers;
    }

    public String getSystem() {
        return system;
    }

    public String getTopic() {
        return topic;
    }

    public String brokerTopic() {
        return KafkaUtils.brokerTopic(system, topic);
    }

    /**
     * Returns a new instance with brokers and system unchanged; for example, topic orders with
     * suffix retry becomes orders-retry.
     */
    public BrokerTopic withSuffix(String topicSuffix) {
        return new BrokerTopic(brokers, system, String.format("%s-%s", topic, topicSuffix));
    }

    @Override
    public String toString() {
        return String.format("BrokerQueue(topic=%s, brokers=%s)", brokerTopic(), brokers);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;
        BrokerTopic that = (BrokerTopic) o;
        return Objects.equals(brokers, that.brokers) && Objects.equals(
                system, that.system)
                && Objects.equals(topic, that.topic);
    }

    @Override
    public int hashCode() {
        return Objects.hash(brokers, system, topic);
    }

}
