// Stand-in for the IDE platform's Promises.
package org.jetbrains.concurrency;

import com.intellij.openapi.util.ActionCallback;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

public final class Promises {
  /** A promise fulfilled (with null) when the callback is done, rejected with its error message when it is rejected. */
  public static Promise<Object> toPromise(ActionCallback callback) {
    CompletableFuture<Object> future = new CompletableFuture<>();
    callback.doWhenDone(() -> future.complete(null));
    callback.doWhenRejected(error -> future.completeExceptionally(new IllegalStateException(error)));
    return (timeout, timeUnit) -> {
      try {
        return future.get(timeout, timeUnit);
      }
      catch (InterruptedException e) {
        throw new ExecutionException(e);
      }
    };
  }
}
