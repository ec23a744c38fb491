// Stand-in for the IDE platform's ProgressIndicatorUtils: waits that stop when the indicator is
// cancelled.
package com.intellij.openapi.progress.util

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.util.ThrowableComputable
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

object ProgressIndicatorUtils {
  /** The future's value; checks [indicator] (or the thread's) for cancellation while waiting. */
  @JvmStatic
  fun <T> awaitWithCheckCanceled(future: Future<T>, indicator: ProgressIndicator?): T {
    while (true) {
      indicator?.checkCanceled() ?: ProgressManager.checkCanceled()
      try {
        return future.get(10, TimeUnit.MILLISECONDS)
      }
      catch (e: TimeoutException) {
        continue
      }
      catch (e: ExecutionException) {
        throw e.cause ?: e
      }
    }
  }

  /** Polls [waiter] until it says true, checking the thread's indicator for cancellation. */
  @JvmStatic
  fun awaitWithCheckCanceled(waiter: ThrowableComputable<Boolean, out Exception>) {
    while (!waiter.compute()) {
      ProgressManager.checkCanceled()
      Thread.sleep(10)
    }
  }
}
