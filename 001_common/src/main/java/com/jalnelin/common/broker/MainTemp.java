/*
 * Command-line harness that sets up Kafka producers and a consumer from five topic arguments, each
 * with PREFIX added in front. A scheduled task can send a new TypedMessage every second. A
 * consumer can log each message it receives and forward it to up to two pass-through topics. The
 * main thread then waits up to a minute.
 */
package com.jalnelin.common.broker;

import com.google.common.util.concurrent.Service;
import com.jalnelin.common.broker.consumer.BrokerConsumerConfig;
import com.jalnelin.common.persistence.MongoTestHelper;
import com.jalnelin.common.persistence.mongo.DatabasedMongo;
import com.jalnelin.common.queue.MessageSender;

import java.util.Objects;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.RandomUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MainTemp {

	public static final Logger log = LoggerFactory.getLogger(MainTemp.class);
	public static String PREFIX = "dupa_";
	public static String SERVICE_NAME = "dupa";
	
	public static void main(String[] args) throws InterruptedException {
		
		// Needs at least five arguments; with fewer, an ArrayIndexOutOfBoundsException is thrown
		// before any broker work starts.
		SERVICE_NAME = PREFIX + args[0];
		
		String periodicSendTopic = PREFIX + args[1];
		String receiverTopic = PREFIX + args[2];
		String passThroughTopic = PREFIX + args[3];
		String passThroughTopic2 = PREFIX + args[4];
		
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(4);
		
		
		BrokerFactory bf = new KafkaBrokerFactory(System.getProperty("kafka.brokers", "broker-kafka.example:9092"), "newsystem");
		
		if(isTopicSet(periodicSendTopic)) {
			MessageSender<TypedMessage> periodicSender = bf.createProducer(periodicSendTopic);
			
			// The first send is one second after scheduling; every Throwable is caught because a
			// task that throws would stop all later fixed-rate runs.
			executor.scheduleAtFixedRate(() -> {
				try {
					TypedMessage msg = new TypedMessage();
					periodicSender.sendMessage(msg);
					log.info("Sent {} {}", periodicSendTopic, msg.getMessageId());
				} catch (Throwable e) {
					e.printStackTrace();
				}
				
			}, 1, 1, TimeUnit.SECONDS);
		}
		
		if (isTopicSet(receiverTopic)) {

			MessageSender<TypedMessage> passThroughProducer = isTopicSet(passThroughTopic)
					? bf.createProducer(passThroughTopic)
					: null;

			MessageSender<TypedMessage> passThroughProducer2 = isTopicSet(passThroughTopic2)
					? bf.createProducer(passThroughTopic2)
					: null;

			DatabasedMongo databasedMongo = MongoTestHelper.anEmptyTestDatabase();

			Service service = bf.createConsumer(receiverTopic, msg -> {

				// nextInt(0, 16) yields 0 to 15, so the eight values 0 to 7, half of all draws,
				// throw before logging or forwarding.
				if (RandomUtils.nextInt(0, 16) < 8) {
					throw new RuntimeException("Bad luck");
				}

				try {
					log.info("Received msg: {}", msg.getMessageId());

					if (passThroughProducer != null) {
						passThroughProducer.sendMessage(msg);
					}

					if (passThroughProducer2 != null) {
						passThroughProducer2.sendMessage(msg);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

			}, BrokerConsumerConfig
					.builder()
					.withMongoForPersistentRetryPolicy(databasedMongo)
					.build())
					.startAsync();
			
				// Blocks until the consumer service is RUNNING, or throws if it fails to start.
				service.awaitRunning();
		}
		
		// Nothing here shuts the executor down, so this returns only after the one-minute timeout.
		executor.awaitTermination(1, TimeUnit.MINUTES);
	}

	/**
	 * A topic counts as unset when blank or when its argument was "-"; for example, args[3] = "-"
	 * gives PREFIX + "-", so no pass-through producer is created.
	 */
	private static boolean isTopicSet(String topic) {
		return StringUtils.isNotBlank(topic) && !Objects.equals(topic, PREFIX + "-");
	}
}
