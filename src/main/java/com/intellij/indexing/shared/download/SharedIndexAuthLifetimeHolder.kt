/*
 * Keeps a single live "login lifetime" disposable per application or per project service instance.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.util.concurrent.atomic.AtomicReference

@Service(Service.Level.APP, Service.Level.PROJECT)
class SharedIndexAuthLifetimeHolder : Disposable {
  companion object {
    /**
     * The new disposable is registered under the service and, when a project is given, under the
     * project too, so either one's disposal ends it. getAndSet swaps it in atomically and disposes
     * the one it replaces, so each call ends the previous lifetime.
     */
    fun getNextDisposable(project: Project?): Disposable {
      val app = ApplicationManager.getApplication()

      val service = (project ?: app).getService(SharedIndexAuthLifetimeHolder::class.java)

      val newDispose = Disposer.newDisposable("Shared Indexes login lifetime")

      listOfNotNull(service, project).forEach {
        Disposer.register(it, newDispose)
      }

      service!!.currentLifetime.getAndSet(newDispose)?.also {
        Disposer.dispose(it)
      }

      return newDispose
    }
  }

  private val currentLifetime = AtomicReference<Disposable?>(null)

  override fun dispose() {

  }
}
