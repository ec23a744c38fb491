// Stand-in for the IDE platform's Notification: a balloon message of a notification group. The stand-in
// host shows it by writing it to idea.log and publishing it on Notifications.TOPIC.
package com.intellij.notification

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project

class Notification(val groupId: String, val content: String, private val type: NotificationType) {
  fun notify(project: Project?) {
    Logger.getInstance(Notification::class.java).info("Notification [$groupId] $type: $content")
    ApplicationManager.getApplication().messageBus.syncPublisher(Notifications.TOPIC).notify(this)
  }
}
