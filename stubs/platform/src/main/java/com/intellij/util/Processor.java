// Stand-in for the IDE platform's Processor: takes values one by one; false stops.
package com.intellij.util;

@FunctionalInterface
public interface Processor<T> {
  boolean process(T t);
}
