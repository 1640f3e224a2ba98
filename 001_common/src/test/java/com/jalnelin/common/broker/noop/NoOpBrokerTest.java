/*
 * Checks the no-op broker. Every way shown of getting a no-op sender accepts a message without
 * error. The no-op consumer runs through start and stop to TERMINATED and does not call its
 * worker.
 */
package com.jalnelin.common.broker.noop;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.common.util.concurrent.Service;
import com.jalnelin.common.broker.NoOpMessageSender;
import com.jalnelin.common.broker.Ping;
import com.jalnelin.common.broker.consumer.BrokerConsumerService;
import com.jalnelin.common.queue.MessageSenders;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class NoOpBrokerTest {

    @Test
    void sendersDropMessagesAndConsumersOnlyStartAndStop() throws Exception {
        NoOpBrokerFactory factory = new NoOpBrokerFactory();
        factory.<Ping>createProducer("any").sendMessage(new Ping("dropped"));
        new NoOpMessageSender<Ping>().sendMessage(new Ping("dropped"));
        // The overload that also takes a byte-array key.
        MessageSenders.<Ping>noopSender().sendMessage(new Ping("dropped"), new byte[] {1});
        // A null second argument is accepted.
        MessageSenders.noopSenderFactory().<Ping>makeMessageSender("any", null).sendMessage(new Ping("dropped"));

        AtomicInteger calls = new AtomicInteger();
        BrokerConsumerService<Ping> service = factory.createConsumer("any", message -> calls.incrementAndGet());
        service.startAsync().awaitRunning();
        service.stopAsync().awaitTerminated();

        // Start and stop still follow the Guava Service lifecycle.
        assertEquals(Service.State.TERMINATED, service.state());
        // The worker was never invoked.
        assertEquals(0, calls.get());
    }
}
