/*
 * Two consumer kinds; BrokerConsumerConfig defaults to QUEUE.
 */
package com.jalnelin.common.broker.consumer;

public enum  ConsumerType {

    QUEUE,
    TOPIC
}
