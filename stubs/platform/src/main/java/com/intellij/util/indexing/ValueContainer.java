// Stand-in for the IDE platform's ValueContainer: the inputs (file ids) of an index key with their values.
package com.intellij.util.indexing;

public abstract class ValueContainer<Value> {
  @FunctionalInterface
  public interface ContainerAction<T> {
    boolean perform(int id, T value);
  }

  /** Passes each input with its value to the action; false when the action stopped. */
  public abstract boolean forEach(ContainerAction<? super Value> action);
}
