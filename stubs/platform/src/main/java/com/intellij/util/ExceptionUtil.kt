// Stand-in for the IDE platform's ExceptionUtil.
package com.intellij.util

object ExceptionUtil {
  /** Throws [throwable] as it is (checked ones too). */
  @JvmStatic
  fun rethrow(throwable: Throwable): Nothing = throw throwable
}
