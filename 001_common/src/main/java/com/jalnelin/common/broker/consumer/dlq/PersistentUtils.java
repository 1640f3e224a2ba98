/*
 * Formats an exception as its full stack trace text, including the chain of causes.
 */
package com.jalnelin.common.broker.consumer.dlq;

import com.google.common.base.Throwables;

public class PersistentUtils {

  public static String getErrorMessage(Exception e) {
    return Throwables.getStackTraceAsString(e);
  }
}
