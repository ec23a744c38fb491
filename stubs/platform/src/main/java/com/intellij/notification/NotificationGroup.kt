// Stand-in for the IDE platform's NotificationGroup: notifications of one kind (a `<notificationGroup id=…/>`
// in plugin.xml).
package com.intellij.notification

class NotificationGroup(private val displayId: String) {
  fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, content, type)
}
