// Stand-in for the IDE platform's application: headless and command-line; read actions run the action
// directly (no lock); invokeLater uses the AWT event thread; pooled threads come from a cached pool.
package com.intellij.openapi.application.impl

import com.intellij.openapi.application.ex.ApplicationEx
import com.intellij.openapi.components.Service
import com.intellij.openapi.util.Computable
import com.intellij.serviceContainer.ComponentManagerImpl
import java.awt.EventQueue
import java.util.concurrent.Executors
import java.util.concurrent.Future

class ApplicationImpl : ComponentManagerImpl(Service.Level.APP, null), ApplicationEx {
  private var saveAllowed = true

  private val pooledThreads = Executors.newCachedThreadPool { runnable ->
    Thread(runnable, "ApplicationImpl pooled thread").apply { isDaemon = true }
  }

  override fun isSaveAllowed() = saveAllowed

  override fun setSaveAllowed(value: Boolean) {
    saveAllowed = value
  }

  override fun invokeLater(runnable: Runnable) = EventQueue.invokeLater(runnable)

  override fun <T> runReadAction(computation: Computable<T>): T = computation.compute()

  override fun executeOnPooledThread(action: Runnable): Future<*> = pooledThreads.submit(action)

  override fun dispose() {
    super.dispose()
    pooledThreads.shutdownNow()
  }

  override fun toString() = "Application"
}
