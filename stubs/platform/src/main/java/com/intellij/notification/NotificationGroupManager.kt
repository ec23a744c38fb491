// Stand-in for the IDE platform's NotificationGroupManager: the notification groups that plugin.xml
// registers (`<notificationGroup id=…/>`); asking for an unregistered id is an error.
package com.intellij.notification

import com.intellij.ide.plugins.PluginManagerCore

class NotificationGroupManager private constructor() {
  fun getNotificationGroup(groupId: String): NotificationGroup {
    check(PluginManagerCore.getExtensionDescriptors("com.intellij.notificationGroup").any { it.attributes["id"] == groupId }) {
      "Notification group $groupId is not registered"
    }
    return NotificationGroup(groupId)
  }

  companion object {
    private val instance = NotificationGroupManager()

    @JvmStatic
    fun getInstance(): NotificationGroupManager = instance
  }
}
