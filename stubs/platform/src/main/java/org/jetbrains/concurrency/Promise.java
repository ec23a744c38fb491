// Stand-in for the IDE platform's Promise: a result that comes later (or an error).
package org.jetbrains.concurrency;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public interface Promise<T> {
  /** Waits for the result; throws ExecutionException when the promise was rejected. */
  T blockingGet(int timeout, TimeUnit timeUnit) throws TimeoutException, ExecutionException;
}
