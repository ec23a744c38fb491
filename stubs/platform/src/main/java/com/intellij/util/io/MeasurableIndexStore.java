// Stand-in for the IDE platform's MeasurableIndexStore: an index store that can tell its size.
package com.intellij.util.io;

public interface MeasurableIndexStore {
  int keysCountApproximately();
}
