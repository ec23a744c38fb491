// Stand-in for the IDE platform's Processors.
package com.intellij.util;

import com.intellij.openapi.progress.ProgressManager;

import java.util.Collection;

public final class Processors {
  /** Adds each value to the collection, checking for cancellation. */
  public static <T> Processor<T> cancelableCollectProcessor(Collection<T> collection) {
    return t -> {
      ProgressManager.checkCanceled();
      return collection.add(t) || true;
    };
  }
}
