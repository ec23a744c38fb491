// Stand-in for the IDE platform's ProcessCanceledException: thrown to stop a task's work.
package com.intellij.openapi.progress;

import com.intellij.openapi.diagnostic.ControlFlowException;

public class ProcessCanceledException extends RuntimeException implements ControlFlowException {
}
