package com.jalnelin.common.broker.producer;

import com.jalnelin.common.broker.KafkaUtils;

/**
 * LOW_LATENCY differs from DEFAULT only in lingerMs 0 and a 10-minute delivery timeout.
 * HIGH_THROUGHPUT differs only in bufferMemory 268435456, eight times DEFAULT's 33554432.
 */
public enum BrokerProducerConfigProfile {

  /**
   * HIGH_THROUGHPUT profile favours throughput with a larger buffer memory.
   */
  HIGH_THROUGHPUT(5000, 268435456, KafkaUtils.minutesToMillis(5), KafkaUtils.secsToMillis(30), 16384),
  /**
   * DEFAULT profile tries to balance throughput and latency.
   */
  DEFAULT(5000, 33554432, KafkaUtils.minutesToMillis(5), KafkaUtils.secsToMillis(30), 16384),
  /**
   * LOW_LATENCY profile tends to sacrifice throughput with dedication for low latency.
   */
  LOW_LATENCY(0, 33554432, KafkaUtils.minutesToMillis(10), KafkaUtils.secsToMillis(30), 16384);


  private final int lingerMs;
  private final int bufferMemory;

  private final int batchSizeBytes;
  private final int deliverTimeoutMs;
  private final int requestTimeoutMs;

  /**
   * The argument order differs from the field order: batchSizeBytes comes last, after
   * requestTimeoutMs, so the trailing 16384 is the batch size.
   */
  BrokerProducerConfigProfile(int lingerMs, int bufferMemory, int deliverTimeoutMs, int requestTimeoutMs, int batchSizeBytes) {
    this.lingerMs = lingerMs;
    this.bufferMemory = bufferMemory;
    this.deliverTimeoutMs = deliverTimeoutMs;
    this.batchSizeBytes = batchSizeBytes;
    this.requestTimeoutMs = requestTimeoutMs;
  }

  public int getLingerMs() {
    return lingerMs;
  }

  public int getBufferMemory() {
    return bufferMemory;
  }

  public int getDeliverTimeoutMs() {
    return deliverTimeoutMs;
  }

  public int getRequestTimeoutMs() {
    return requestTimeoutMs;
  }

  public int getBatchSizeBytes() {
    return batchSizeBytes;
  }
}
