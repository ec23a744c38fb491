// Stand-in for the IDE platform's ThrowableComputable: a value-producing callback that may throw E.
package com.intellij.openapi.util;

@FunctionalInterface
public interface ThrowableComputable<T, E extends Throwable> {
  T compute() throws E;
}
