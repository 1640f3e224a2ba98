/*
 * Extends the failed-message model with the error text that made processing fail, and takes part
 * in its generic builder. The error is included in equals, hashCode and toString on top of the
 * base fields. The builder can start empty, from any failed message (which leaves the error
 * unset), or from another dead-letter message, which copies the error too.
 */
package com.jalnelin.common.broker.consumer.dlq;

import com.jalnelin.common.persistent.FailedMessageBase;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Models a failed message together with the error that made it fail.
 */
public class DeadLetterMessage extends FailedMessageBase {

  private final String error;

  public DeadLetterMessage(Builder builder) {
    super(builder);
    this.error = builder.error;
  }

  public static Builder builder() {
    return new Builder();
  }

  @Override
  public Builder toBuilder() {
    return new Builder(this);
  }

  public String getError() {
    return error;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    DeadLetterMessage that = (DeadLetterMessage) o;
    return Objects.equals(error, that.error);
  }

  @Override
  public int hashCode() {
    return Objects.hash(super.hashCode(), error);
  }

  @Override
  protected ToStringBuilder toStringBuilder() {
    return super.toStringBuilder()
        .append("error", error);
  }

  public static class Builder extends FailedMessageBase.Builder<Builder> {

    private String error;

    Builder() {
    }

    /**
     * Copies only the base fields, so error stays null until withError is called.
     */
    public Builder(FailedMessageBase message) {
      super(message);
    }

    /**
     * Used by toBuilder, so a rebuilt message keeps its error along with the base fields.
     */
    Builder(DeadLetterMessage message) {
      this((FailedMessageBase) message);
      this.error = message.error;
    }

    @Override
    protected Builder self() {
      return this;
    }

    public Builder withError(String error) {
      this.error = error;
      return this;
    }

    @Override
    public DeadLetterMessage build() {
      return new DeadLetterMessage(this);
    }
  }
}
