// Stand-in for the IDE platform's ControlFlowException: marks exceptions that steer control flow
// (cancellation) and are to be rethrown, not logged.
package com.intellij.openapi.diagnostic;

public interface ControlFlowException {
}
