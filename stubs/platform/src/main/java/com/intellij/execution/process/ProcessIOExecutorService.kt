// Stand-in for the IDE platform's ProcessIOExecutorService: the pool for blocking I/O work.
package com.intellij.execution.process

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

object ProcessIOExecutorService {
  @JvmField
  val INSTANCE: ExecutorService = Executors.newCachedThreadPool { runnable -> Thread(runnable, "I/O pool").apply { isDaemon = true } }
}
