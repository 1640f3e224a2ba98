/*
 * Starts MainTemp.main on a daemon thread so it cannot keep the JVM alive after the test. It then
 * waits up to 60 seconds for one record on the topic "newsystem-" + MainTemp.PREFIX + forward.
 */
package com.jalnelin.common.broker;

import static com.jalnelin.common.broker.KafkaTestSupport.BROKERS;
import static com.jalnelin.common.broker.KafkaTestSupport.readAll;
import static com.jalnelin.common.broker.KafkaTestSupport.uniqueTopic;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;

class MainTempTest {

    @Test
    void messagesSentToTheReceivedTopicAreForwardedToThePassThroughTopic() {
        String ping = uniqueTopic();
        String forward = uniqueTopic();
        // Any code that reads kafka.brokers now sees the same broker as the test.
        System.setProperty("kafka.brokers", BROKERS);
        Thread program = new Thread(() -> {
            try {
                MainTemp.main(new String[] {"svc", ping, ping, forward, "-"});
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        program.setDaemon(true);
        program.start();

        List<ConsumerRecord<String, TypedMessage>> forwarded = readAll("newsystem-" + MainTemp.PREFIX + forward, 1);

        // The check is for the exact class, so a subclass of TypedMessage would fail it.
        assertEquals(TypedMessage.class, forwarded.get(0).value().getClass());
    }
}
