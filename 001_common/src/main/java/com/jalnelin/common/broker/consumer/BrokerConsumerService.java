package com.jalnelin.common.broker.consumer;

import com.google.common.util.concurrent.Service;
import com.jalnelin.common.broker.TypedMessage;

/**
 *  A consumer service that consumes messages from the broker.
 *
 *  Consumers should be able to deal with "duplicate"/repeat messages, as a message might occasionally be
 *  processed more than once.
 */
public interface BrokerConsumerService<T extends TypedMessage> extends Service {}
