// Stand-in for the IDE platform's ProcessOutputTypes: which stream of a process a line came from.
package com.intellij.execution.process;

import com.intellij.openapi.util.Key;

public final class ProcessOutputTypes {
  public static final Key<?> STDOUT = Key.create("stdout");
  public static final Key<?> STDERR = Key.create("stderr");
}
