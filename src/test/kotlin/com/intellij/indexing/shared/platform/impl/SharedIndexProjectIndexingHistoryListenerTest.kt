/*
 * Opens a project, collects the content of every "Shared Indexes Log" notification and publishes
 * four finished dumb indexing runs on ProjectIndexingActivityHistoryListener.TOPIC. Only the first
 * run, 600 of 800 files from shared indexes in 30 s, may produce a notice. The other three, an
 * interrupted run, a run with 150 of 800 files and a 20 s run, must produce none.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.notification.Notification
import com.intellij.notification.Notifications
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.ex.ProjectManagerEx
import com.intellij.util.indexing.diagnostic.DumbIndexingTimes
import com.intellij.util.indexing.diagnostic.JsonFileProviderIndexStatistics
import com.intellij.util.indexing.diagnostic.ProjectDumbIndexingHistory
import com.intellij.util.indexing.diagnostic.ProjectIndexingActivityHistoryListener
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SharedIndexProjectIndexingHistoryListenerTest {
  @Test
  fun `an indexing run that shared indexes sped up noticeably ends with the saved-time notice`(@TempDir dir: Path) {
    val project = runBlocking { ProjectManagerEx.getInstanceEx().openProjectAsync(dir) }!!
    val notices = mutableListOf<String>()
    // connect(project) ties the subscription to the project, so closing the project disposes it.
    val connection = ApplicationManager.getApplication().messageBus.connect(project)
    connection.subscribe(Notifications.TOPIC, object : Notifications {
      override fun notify(notification: Notification) {
        if (notification.groupId == "Shared Indexes Log") notices.add(notification.content)
      }
    })
    try {
      // syncPublisher calls the listeners on this thread, so every notice has arrived by the time
      // the assertion runs.
      val publisher = ApplicationManager.getApplication().messageBus.syncPublisher(ProjectIndexingActivityHistoryListener.TOPIC)
      // Each run has one provider, "content", with its total file count and the share that came
      // from shared indexes; the seconds are converted to nanoseconds for DumbIndexingTimes.
      fun indexing(seconds: Long, files: Int, fromSharedIndexes: Int, interrupted: Boolean = false) =
        ProjectDumbIndexingHistory(project, DumbIndexingTimes(TimeUnit.SECONDS.toNanos(seconds), interrupted),
                                   listOf(JsonFileProviderIndexStatistics("content", files, fromSharedIndexes)))
      publisher.onFinishedDumbIndexing(indexing(30, 800, 600))
      publisher.onFinishedDumbIndexing(indexing(30, 800, 600, interrupted = true))
      publisher.onFinishedDumbIndexing(indexing(30, 800, 150))
      publisher.onFinishedDumbIndexing(indexing(20, 800, 600))
    }
    finally {
      // The project is closed in finally, so a failing publish doesn't leave it open.
      ProjectManagerEx.getInstanceEx().forceCloseProject(project)
    }
    // 600 / 800 is 75%. The 1 min 30 s is 90 s, the same as 30 s × 600 / 200, in the form
    // formatDurationApproximate gives for 90 000 ms.
    assertEquals(listOf("Indexing completed in 30 s: 600 of 800 files (75%) came from shared indexes, which saved about 1 min 30 s"), notices)
  }
}
