// Stand-in for the IDE platform's AppExecutorUtil: the application's thread pools (daemon threads).
package com.intellij.util.concurrency

import java.util.concurrent.Executor
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object AppExecutorUtil {
  /** A pool of at most [maxThreads] threads (the stand-in runs them itself rather than on [backendExecutor]). */
  @JvmStatic
  fun createBoundedApplicationPoolExecutor(name: String, backendExecutor: Executor, maxThreads: Int): ExecutorService =
    Executors.newFixedThreadPool(maxThreads, daemon(name))

  internal fun daemon(name: String) = java.util.concurrent.ThreadFactory { runnable -> Thread(runnable, name).apply { isDaemon = true } }
}

object SequentialTaskExecutor {
  /** Runs its tasks one at a time, in order. */
  @JvmStatic
  fun createSequentialApplicationPoolExecutor(name: String): ExecutorService = Executors.newSingleThreadExecutor(AppExecutorUtil.daemon(name))
}
