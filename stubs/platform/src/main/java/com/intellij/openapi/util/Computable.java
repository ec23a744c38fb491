// Stand-in for the IDE platform's Computable: a value-producing callback.
package com.intellij.openapi.util;

@FunctionalInterface
public interface Computable<T> {
  T compute();
}
