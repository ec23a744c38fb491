package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.components.Service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressManager
import com.intellij.openapi.progress.Task
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * What a download task gets: its progress [indicator], follow-up tasks and the switch that shows its progress.
 */
interface DownloadTaskContext {
  val indicator: ProgressIndicator

  /** Runs [task] after the current task, in the same turn of the executor. */
  fun queueChildTask(task: () -> Unit)

  /** Shows the task's progress (lookups stay silent until a download is due). */
  fun ensureBackgroundableProgressShown()
}

/**
 * Runs the download service's tasks one at a time, each as a background task with its own progress.
 */
@Service
class SharedIndexDownloadExecutor {
  private val lock = Any()

  fun submitPreProgressSync(project: Project?, task: DownloadTaskContext.() -> Unit) {
    ProgressManager.getInstance().run(object : Task.Backgroundable(project, SharedIndexesBundle.message("progress.text.resolving.shared.indexes.requests")) {
      override fun run(indicator: ProgressIndicator) {
        synchronized(lock) {
          val context = Context(indicator)
          context.task()
          while (context.children.isNotEmpty()) {
            context.children.removeFirst().invoke()
          }
        }
      }
    })
  }

  private class Context(override val indicator: ProgressIndicator) : DownloadTaskContext {
    val children = ArrayDeque<() -> Unit>()

    override fun queueChildTask(task: () -> Unit) {
      children.addLast(task)
    }

    override fun ensureBackgroundableProgressShown() {
      downloadLogger.info("Shared indexes: ${indicator.text}")
    }
  }
}

/**
 * The newest rescan of a project wins: registering a task expires the one registered before it.
 */
internal object SharedIndexPerProjectTaskExpiration {
  private val generations = ConcurrentHashMap<Project, AtomicInteger>()

  fun registerNewTask(project: Project): TaskExpiration {
    val generation = generations.computeIfAbsent(project) { AtomicInteger() }
    val mine = generation.incrementAndGet()
    return object : TaskExpiration {
      override val isExpired: Boolean
        get() = project.isDisposed || generation.get() != mine
    }
  }

  interface TaskExpiration {
    val isExpired: Boolean
  }
}
