package com.intellij.extras.common.process

/**
 * Thrown when a process does not finish within its timeout; the process has been killed by then.
 */
class ProcessTimeoutException(message: String, cause: Throwable? = null) : RuntimeException(message, cause)
