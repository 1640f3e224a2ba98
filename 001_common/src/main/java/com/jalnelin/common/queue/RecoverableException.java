package com.jalnelin.common.queue;

/**
 * Thrown by a worker that could succeed if the same message were retried later.
 */
public class RecoverableException extends Exception {
}
