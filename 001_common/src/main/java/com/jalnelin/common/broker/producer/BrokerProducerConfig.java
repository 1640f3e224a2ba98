/*
 * Holds optional producer settings, filled in by a builder. Unset fields stay empty Optionals
 * rather than defaults, so merge can tell set from unset. Only getProfile and getMode apply
 * defaults, DEFAULT and ASYNC; the other getters return the raw Optionals. merge builds a new
 * config from two others field by field.
 */
package com.jalnelin.common.broker.producer;

import com.codahale.metrics.MetricRegistry;
import com.jalnelin.common.broker.consumer.TracingConfig;
import com.jalnelin.common.broker.utils.MergingUtils;

import java.util.Optional;

import org.apache.kafka.common.serialization.Serializer;

public class BrokerProducerConfig {

  /**
   * Empty means unset; getProfile substitutes DEFAULT_PROFILE.
   */
  private final Optional<BrokerProducerConfigProfile> profile;

  private final Optional<TracingConfig> tracingConfig;

  private final Optional<MetricRegistry> metricRegistry;

  private final Optional<Class<? extends Serializer>> serializer;

  private final Optional<SendingMode> mode;

  public static final BrokerProducerConfigProfile DEFAULT_PROFILE = BrokerProducerConfigProfile.DEFAULT;
  public static final SendingMode DEFAULT_MODE = SendingMode.ASYNC;

  public enum SendingMode {
    SYNC,
    ASYNC
  }

  public static BrokerProducerConfigBuilder builder() {
    return new BrokerProducerConfigBuilder();
  }

  /**
   * Shortcut in which only the mode is set; every other field stays empty.
   */
  public static BrokerProducerConfig sync() {
    return new BrokerProducerConfigBuilder().withMode(SendingMode.SYNC).build();
  }

  private BrokerProducerConfig(Optional<BrokerProducerConfigProfile> profile,
                               Optional<TracingConfig> tracingConfig,
                               Optional<MetricRegistry> metricRegistry,
                               Optional<Class<? extends Serializer>> serializer,
                               Optional<SendingMode> mode) {
    this.profile = profile;
    this.tracingConfig = tracingConfig;
    this.metricRegistry = metricRegistry;
    this.serializer = serializer;
    this.mode = mode;
  }

  /**
   * Each field is combined by MergingUtils.optionalOr, with the joinee's value first and this
   * config's value second. A new config is returned and neither input is changed.
   */
  public BrokerProducerConfig merge(BrokerProducerConfig joinee){
    return new BrokerProducerConfig(
      MergingUtils.optionalOr(joinee.profile, profile),
      MergingUtils.optionalOr(joinee.tracingConfig, tracingConfig),
      MergingUtils.optionalOr(joinee.metricRegistry, metricRegistry),
      MergingUtils.optionalOr(joinee.serializer, serializer),
      MergingUtils.optionalOr(joinee.mode, mode));
  }

  public BrokerProducerConfigProfile getProfile() {
    return profile.orElse(DEFAULT_PROFILE);
  }

  public Optional<TracingConfig> getTracingConfig() {
    return tracingConfig;
  }

  public Optional<MetricRegistry> getMetricRegistry() {
    return metricRegistry;
  }

  public Optional<Class<? extends Serializer>> getSerializer() {
    return serializer;
  }

  /**
   * An unset mode means ASYNC, so BrokerProducer does not block on sends.
   */
  public SendingMode getMode() {
    return mode.orElse(DEFAULT_MODE);
  }

  /**
   * Mutable builder: all fields start empty, and each with-method wraps its value with
   * Optional.of, which throws on null.
   */
  public static class BrokerProducerConfigBuilder {
    private Optional<BrokerProducerConfigProfile> profile = Optional.empty();
    private Optional<TracingConfig> tracingConfig = Optional.empty();
    private Optional<MetricRegistry> metricRegistry = Optional.empty();
    private Optional<Class<? extends Serializer>> serializer = Optional.empty();
    private Optional<SendingMode> mode = Optional.empty();

    public BrokerProducerConfigBuilder withProfile(BrokerProducerConfigProfile profile) {
      this.profile = Optional.of(profile);
      return this;
    }

    public BrokerProducerConfigBuilder withTracing(TracingConfig tracingConfig) {
      this.tracingConfig = Optional.of(tracingConfig);
      return this;
    }

    public BrokerProducerConfigBuilder withMetricsRegistry(MetricRegistry metricRegistry) {
      this.metricRegistry = Optional.of(metricRegistry);
      return this;
    }

    public BrokerProducerConfigBuilder withMode(SendingMode mode) {
      this.mode = Optional.of(mode);
      return this;
    }

    public BrokerProducerConfigBuilder withSerializer(Class<? extends Serializer> serializer) {
      this.serializer = Optional.of(serializer);
      return this;
    }

    /**
     * Copies the builder's current values, so later with-calls do not affect configs already
     * built.
     */
    public BrokerProducerConfig build() {
      return new BrokerProducerConfig(profile, tracingConfig, metricRegistry, serializer, mode);
    }

  }
}
