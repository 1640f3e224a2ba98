/*
 * Produces to a live broker, then reads the prefixed topic back with readAll. The tests check
 * record keys, the restored subclass and how synchronous and asynchronous sends react to a broker
 * failure.
 */
package com.jalnelin.common.broker;

import static com.jalnelin.common.broker.KafkaTestSupport.BROKERS;
import static com.jalnelin.common.broker.KafkaTestSupport.FAST;
import static com.jalnelin.common.broker.KafkaTestSupport.SYSTEM;
import static com.jalnelin.common.broker.KafkaTestSupport.readAll;
import static com.jalnelin.common.broker.KafkaTestSupport.uniqueTopic;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.jalnelin.common.broker.producer.BrokerProducerConfig;
import com.jalnelin.common.broker.producer.SendingFailedException;
import com.jalnelin.common.queue.MessageSender;

import java.util.List;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.common.errors.RecordTooLargeException;
import org.junit.jupiter.api.Test;

class ProduceTest {

    private final KafkaBrokerFactory factory = new KafkaBrokerFactory(BROKERS, SYSTEM);

    @Test
    void messagesReachTheSystemTopicKeyedByOrderKeyPartitionOrPartitionKey() throws Exception {
        String topic = uniqueTopic();
        Ping first = new Ping("first");
        byte[] partitionKey = {1, 2, 3};
        // Uses the factory's default producer settings, not FAST.
        try (MessageSender<Ping> sender = factory.createProducer(topic)) {
            sender.sendMessage(first);
            sender.sendMessage(new Ping("second"), 3);
            sender.sendMessage(new Ping("third"), partitionKey);
        }

        // The index checks assume the three records come back in send order.
        List<ConsumerRecord<String, Ping>> records = readAll(SYSTEM + "-" + topic, 3);

        // A plain send is keyed by the message's order key, which is its message id.
        assertEquals(first.getOrderKey(), records.get(0).key());
        assertEquals(first.getMessageId(), records.get(0).value().getMessageId());
        assertEquals("first", assertInstanceOf(Ping.class, records.get(0).value()).getText());
        // A partition given as int 3 becomes the key "3".
        assertEquals("3", records.get(1).key());
        // A byte-array partition key becomes the decimal text of KafkaUtils.convertPartition's
        // result.
        assertEquals(String.valueOf(KafkaUtils.convertPartition(partitionKey)), records.get(2).key());
    }

    @Test
    void syncSendingThrowsWhenTheBrokerRefusesTheMessageAndAsyncDoesNot() throws Exception {
        // 2 MiB of text, larger than the Kafka producer's default request size limit of 1 MiB.
        Ping tooLarge = new Ping("x".repeat(2 * 1024 * 1024));
        // Synchronous mode merged onto the low-latency profile, so only the sending mode differs
        // from async.
        try (MessageSender<Ping> sync = factory.createProducer(uniqueTopic(), FAST.merge(BrokerProducerConfig.sync()));
                MessageSender<Ping> async = factory.createProducer(uniqueTopic(), FAST)) {
            SendingFailedException e = assertThrows(SendingFailedException.class, () -> sync.sendMessage(tooLarge));
            // The broker's RecordTooLargeException sits two causes below the
            // SendingFailedException.
            assertInstanceOf(RecordTooLargeException.class, e.getCause().getCause());

            // An asynchronous send of the same message returns without throwing, so the caller
            // never sees the failure.
            async.sendMessage(tooLarge);
        }
    }
}
