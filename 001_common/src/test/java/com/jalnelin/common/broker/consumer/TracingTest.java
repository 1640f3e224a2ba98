/*
 * Checks tracing across producer and consumer. A JDK HttpServer on a free local port serves as the
 * Zipkin v2 span endpoint and collects every reported span. Producer and consumer share one
 * TracingConfig; after a single message, the test waits for a "send" and a "processing ping" span.
 * A raw record with a value-less header then shows processing goes on. Finally, both spans must
 * share a trace id and every span must carry the configured service name.
 */
package com.jalnelin.common.broker.consumer;

import static com.jalnelin.common.broker.KafkaTestSupport.BROKERS;
import static com.jalnelin.common.broker.KafkaTestSupport.FAST;
import static com.jalnelin.common.broker.KafkaTestSupport.SYSTEM;
import static com.jalnelin.common.broker.KafkaTestSupport.awaitPositioned;
import static com.jalnelin.common.broker.KafkaTestSupport.uniqueTopic;
import static org.awaitility.Awaitility.await;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.jalnelin.common.broker.KafkaBrokerFactory;
import com.jalnelin.common.broker.Ping;
import com.jalnelin.common.broker.producer.BrokerProducerConfig;
import com.jalnelin.common.broker.serialization.KafkaTypedMessageSerializer;
import com.jalnelin.common.queue.MessageSender;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.StringSerializer;
import org.junit.jupiter.api.Test;

class TracingTest {

    /**
     * Filled by the HTTP handler thread and read by the test thread.
     */
    private final List<JsonNode> spans = new CopyOnWriteArrayList<>();

    @Test
    void producerAndConsumerReportSpansOfOneTraceToTheZipkinEndpoint() throws Exception {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        HttpServer zipkin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        zipkin.createContext("/api/v2/spans", exchange -> {
            // Span reports may arrive gzip-compressed; the body is unpacked only when the
            // Content-Encoding header says so.
            InputStream body = "gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))
                    ? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody();
            // The body is a JSON array of spans; each element is kept.
            new ObjectMapper().readTree(body).forEach(spans::add);
            // 202 with length −1 answers with no body.
            exchange.sendResponseHeaders(202, -1);
            exchange.close();
        });
        zipkin.start();
        // The URL uses the port chosen above, and "tracing-test" is the service name every span
        // must report.
        TracingConfig tracing = new TracingConfig("tracing-test",
                "http://127.0.0.1:" + zipkin.getAddress().getPort() + "/api/v2/spans");
        KafkaBrokerFactory factory = new KafkaBrokerFactory(BROKERS, SYSTEM);
        String topic = uniqueTopic();
        BrokerConsumerConfig config = BrokerConsumerConfig.builder().withConsumersCount(1).withTracingConfig(tracing).build();
        List<String> received = new CopyOnWriteArrayList<>();
        BrokerConsumerService<Ping> service = factory.createConsumer(topic, message -> received.add(message.getText()), config);
        service.startAsync().awaitRunning();
        awaitPositioned(topic, config);

        // The producer keeps the FAST profile and adds tracing.
        try (MessageSender<Ping> sender = factory.createProducer(topic, BrokerProducerConfig.builder()
                .withProfile(FAST.getProfile()).withTracing(tracing).build())) {
            sender.sendMessage(new Ping("traced"));
        }
        // span() compares names ignoring case.
        await().atMost(Duration.ofSeconds(30)).until(() -> span("processing ping").isPresent() && span("send").isPresent());
        // a header without a value, which the broker allows, is not tagged and does not stop processing
        try (KafkaProducer<String, Ping> producer = new KafkaProducer<>(Map.of(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, BROKERS),
                new StringSerializer(), new KafkaTypedMessageSerializer<>())) {
            // Written past MessageSender straight to SYSTEM-topic, the broker topic name the
            // factory uses, so the header value can be null.
            producer.send(new ProducerRecord<>(SYSTEM + "-" + topic, null, "k", new Ping("no header value"),
                    new RecordHeaders().add("empty", null))).get();
        }
        // The consumer still delivered the record to the worker.
        await().atMost(Duration.ofSeconds(30)).until(() -> received.contains("no header value"));
        service.stopAsync().awaitTerminated();
        // A delay of 0 closes the server at once.
        zipkin.stop(0);

        JsonNode consumerSpan = span("processing ping").get();
        // The consumer span joins the trace the producer started.
        assertEquals(span("send").get().get("traceId"), consumerSpan.get("traceId"));
        // Every collected span, not only the two named ones, must carry the service name.
        spans.forEach(span -> assertEquals("tracing-test", span.get("localEndpoint").get("serviceName").asText()));
    }

    /**
     * Finds the first span whose name matches, ignoring case. path() yields an empty text for a
     * span with no name, so such spans are skipped rather than throwing.
     */
    private Optional<JsonNode> span(String name) {
        return spans.stream().filter(span -> name.equalsIgnoreCase(span.path("name").asText())).findFirst();
    }
}
