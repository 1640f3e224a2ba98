/*
 * A consumer service that consumes nothing: starting and stopping just move the Guava service
 * lifecycle straight to running or terminated.
 */
package com.jalnelin.common.broker.noop;

import com.google.common.util.concurrent.AbstractService;
import com.jalnelin.common.broker.TypedMessage;
import com.jalnelin.common.broker.consumer.BrokerConsumerService;

public class NoOpBrokerConsumerService<T extends TypedMessage> extends AbstractService implements BrokerConsumerService<T> {

  public static <T extends TypedMessage> NoOpBrokerConsumerService<T> noOpBrokerConsumerService() {
    return new NoOpBrokerConsumerService<>();
  }

  /**
   * Private, so instances come only from the static factory.
   */
  private NoOpBrokerConsumerService() {}

  @Override
  protected void doStart() {
    notifyStarted();
  }

  @Override
  protected void doStop() {
    notifyStopped();
  }
}
