// Stand-in for the IDE platform's NotificationGroup: notifications of one kind (a `<notificationGroup id=…/>`
// in plugin.xml).
package com.intellij.notification

class NotificationGroup(val displayId: String) {
  fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, "", content, type)

  fun createNotification(title: String, content: String, type: NotificationType): Notification = Notification(displayId, title, content, type)
}
