/*
 * Lets a retried action fail at once, with no further attempts.
 */
package com.intellij.indexing.shared.cdn

interface RetryWithTimeoutScope {
  fun error(message: String): Nothing
}
