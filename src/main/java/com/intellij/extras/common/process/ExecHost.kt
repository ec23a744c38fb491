/*
 * Declares one suspending operation that takes an ExecParams describing a process to run.
 */
package com.intellij.extras.common.process

interface ExecHost {
  suspend fun exec(params: ExecParams)
}
