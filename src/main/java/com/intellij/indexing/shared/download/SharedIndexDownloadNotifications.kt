/*
 * Two services tell the user about shared indexes through one notification group.
 * SharedIndexDownloadNotifications posts a single information notification that totals the
 * installed kinds, sizes and download times. IndexDownloadConsentService posts a notification
 * listing the kind and url pairs that still have no consent decision.
 */
package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.text.StringUtil

/** One installed shared index: what was suggested, its size and how long the download took. */
data class SharedIndexDownloadInfo(val suggestions: List<SharedIndexSuggestion>, val size: Long, val downloadTimeMs: Long)

/**
 * Tells the user which shared indexes were installed.
 */
@Service
class SharedIndexDownloadNotifications {
  fun notifySharedIndexInstalled(project: Project?, infos: List<SharedIndexDownloadInfo>) {
    // An empty list posts nothing, so callers may pass it unconditionally.
    if (infos.isEmpty()) return
    // Kinds from all infos are deduplicated in order of first appearance; kinds jdk, project, jdk
    // become "jdk, project".
    val kinds = infos.flatMap { info -> info.suggestions.map { it.sharedIndexId.kind } }.distinct().joinToString()
    // Sizes and download times are summed over all infos, so infos of 10 and 5 bytes show one
    // total of 15 bytes.
    NotificationGroupManager.getInstance().getNotificationGroup(NOTIFICATION_GROUP)
      .createNotification(SharedIndexesBundle.message("notification.content.shared.indexes.installed", kinds,
                                                      StringUtil.formatFileSize(infos.sumOf { it.size }),
                                                      StringUtil.formatDuration(infos.sumOf { it.downloadTimeMs })),
                          NotificationType.INFORMATION)
      .notify(project)
  }

  companion object {
    const val NOTIFICATION_GROUP: String = "Shared Indexes"
  }
}

/**
 * Asks the user for the decisions that suggested shared indexes still lack.
 */
@Service(Service.Level.PROJECT)
class IndexDownloadConsentService {
  fun askForMoreDownloads(suggestions: List<SharedIndexSuggestion>, project: Project) {
    val store = service<SharedIndexDownloadConsentStore>()
    // Keys are deduplicated first, so suggestions sharing a kind and url appear once. A
    // project-level decision counts as decided, because decisionFor returns it before the stored
    // one.
    val undecided = suggestions.map { it.toKey() }.distinct().filter { store.decisionFor(it, project) == IndexDownloadConsentDecision.UNKNOWN }
    if (undecided.isEmpty()) return
    // The notification only lists the undecided keys and records no decision itself.
    NotificationGroupManager.getInstance().getNotificationGroup(SharedIndexDownloadNotifications.NOTIFICATION_GROUP)
      .createNotification(SharedIndexesBundle.message("notification.content.shared.indexes.consent", undecided.joinToString { "${it.kind} (${it.url})" }),
                          NotificationType.INFORMATION)
      .notify(project)
  }
}
