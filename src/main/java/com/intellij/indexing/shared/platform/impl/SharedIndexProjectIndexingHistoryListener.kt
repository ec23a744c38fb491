/*
 * Turns finished scanning and dumb-indexing histories into a possible informational notification
 * for the project. Each override sums per-provider statistics inside lambdas and hands them to
 * check, which evaluates them only after the earlier guards pass. check drops interrupted runs and
 * runs that are small, quick or barely served by infrastructure extensions, then estimates the
 * time those extensions saved.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.ide.nls.NlsMessages
import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.util.indexing.diagnostic.ProjectDumbIndexingHistory
import com.intellij.util.indexing.diagnostic.ProjectIndexingActivityHistoryListener
import com.intellij.util.indexing.diagnostic.ProjectScanningHistory
import java.time.Duration

/** Produces an informational notification after indexing when files fully indexed by infrastructure extensions noticeably saved indexing time */
internal class SharedIndexProjectIndexingHistoryListener : ProjectIndexingActivityHistoryListener {
  /**
   * Here the total adds files queued for indexing to files fully indexed by infrastructure
   * extensions, so the extension count is part of the total.
   */
  override fun onFinishedScanning(history: ProjectScanningHistory) = check(
    history.project,
    history.times.wasInterrupted,
    { history.scanningStatistics.sumOf { it.numberOfFilesForIndexing + it.numberOfFilesFullyIndexedByInfrastructureExtensions } },
    { history.times.totalUpdatingTime },
  ) { history.scanningStatistics.sumOf { it.numberOfFilesFullyIndexedByInfrastructureExtensions } }

  override fun onFinishedDumbIndexing(history: ProjectDumbIndexingHistory) = check(
    history.project,
    history.times.wasInterrupted,
    { history.providerStatistics.sumOf { it.totalNumberOfIndexedFiles } },
    { history.times.totalUpdatingTime },
  ) { history.providerStatistics.sumOf { it.totalNumberOfFilesFullyIndexedByExtensions } }

  /**
   * Each provider is called at most once and only when every earlier guard has passed.
   */
  fun check(
    project: Project,
    wasInterrupted: Boolean,
    totalNumberOfIndexedFilesProvider: () -> Int,
    indexingDurationProvider: () -> Long,
    totalNumberOfFilesFullyIndexedByInfrastructureExtensionsProvider: () -> Int
  ) {
    if (wasInterrupted) return

    // check that index visibly impacted indexing performance
    val totalNumberOfIndexedFiles = totalNumberOfIndexedFilesProvider()
    if (totalNumberOfIndexedFiles < 100) return
    // The provider yields nanoseconds; everything after this works in milliseconds, including the
    // 20-second threshold.
    val indexingDuration = Duration.ofNanos(indexingDurationProvider()).toMillis()
    if (indexingDuration <= Duration.ofSeconds(20).toMillis()) return
    val totalNumberOfFilesFullyIndexedByInfrastructureExtensions = totalNumberOfFilesFullyIndexedByInfrastructureExtensionsProvider()
    if (totalNumberOfFilesFullyIndexedByInfrastructureExtensions < 100) return
    // Integer truncation decides borderline cases: 139 of 700 files gives 19.86, truncated to 19,
    // so no notification is shown.
    val percentage = (totalNumberOfFilesFullyIndexedByInfrastructureExtensions.toDouble() / totalNumberOfIndexedFiles * 100).toInt()
    if (percentage < 20) return

    // show a notification
    val usualIndexingSpeed = (totalNumberOfIndexedFiles - totalNumberOfFilesFullyIndexedByInfrastructureExtensions).toDouble() / indexingDuration
    // Continuing the example, 400 / 0.02 = 20000 ms saved, which is formatted the same way as the
    // indexing duration.
    val savedTime = totalNumberOfFilesFullyIndexedByInfrastructureExtensions / usualIndexingSpeed
    NotificationGroupManager.getInstance()
      .getNotificationGroup("Shared Indexes Log")
      .createNotification(
        SharedIndexesBundle.message(
          "eventLog.indexing.completed",
          NlsMessages.formatDurationApproximate(indexingDuration),
          totalNumberOfFilesFullyIndexedByInfrastructureExtensions,
          totalNumberOfIndexedFiles,
          percentage,
          NlsMessages.formatDurationApproximate(savedTime.toLong())),
        NotificationType.INFORMATION,
      )
      .notify(project)
  }
}
