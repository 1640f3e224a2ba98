package com.jalnelin.common.broker.serialization;

import com.fasterxml.jackson.annotation.JsonCreator;

/**
 * Tell Jackson that Timestamp has a constructor (but it's private) so
 * that instances can be deserialized correctly.
 */
public class TimestampMixIn {

  /**
   * Lets Jackson bind a single JSON number to Timestamp's private long constructor.
   */
  @JsonCreator
  private TimestampMixIn(long millis) { }
}
