// Stand-in for the IDE platform's application: headless and command-line; read and write actions run
// the action directly (no lock); invokeLater/invokeAndWait use the AWT event thread; pooled threads
// come from a cached pool. Unit-test mode is the system property `idea.is.unit.test`.
package com.intellij.openapi.application.impl

import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Computable
import com.intellij.openapi.util.ThrowableComputable
import com.intellij.serviceContainer.ComponentManagerImpl
import java.awt.EventQueue
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

class ApplicationImpl : ComponentManagerImpl(Service.Level.APP, null), ApplicationEx {
  private var saveAllowed = true

  val pooledThreads: ExecutorService = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "ApplicationImpl pooled thread").apply { isDaemon = true }
  }

  override fun isUnitTestMode() = System.getProperty("idea.is.unit.test").toBoolean()

  override fun isHeadlessEnvironment() = true

  override fun isCommandLine() = true

  override fun isInternal() = false

  override fun isDispatchThread() = EventQueue.isDispatchThread()

  override fun isReadAccessAllowed() = true

  override fun isWriteAccessAllowed() = true

  override fun isSaveAllowed() = saveAllowed

  override fun setSaveAllowed(value: Boolean) {
    saveAllowed = value
  }

  override fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  override fun invokeAndWait(runnable: Runnable) = if (isDispatchThread) runnable.run() else EventQueue.invokeAndWait(runnable)

  override fun runReadAction(action: Runnable) = action.run()

  override fun <T> runReadAction(computation: Computable<T>): T = computation.compute()

  override fun <T, E : Throwable> runReadAction(computation: ThrowableComputable<T, E>): T = computation.compute()

  override fun runWriteAction(action: Runnable) = action.run()

  override fun <T> runWriteAction(computation: Computable<T>): T = computation.compute()

  override fun executeOnPooledThread(action: Runnable): Future<*> = pooledThreads.submit(action)

  override fun <T> executeOnPooledThread(action: Callable<T>): Future<T> = pooledThreads.submit(action)

  override fun assertIsDispatchThread() = check(isDispatchThread) { "Access is allowed from the event dispatch thread only" }

  override fun assertReadAccessAllowed() {}

  override fun dispose() {
    super.dispose()
    pooledThreads.shutdownNow()
  }

  override fun toString() = "Application"
}
