// Stand-in for the IDE platform's Notifications: the listener of shown notifications, on the application
// message bus topic TOPIC.
package com.intellij.notification

import com.intellij.util.messages.Topic

interface Notifications {
  fun notify(notification: Notification)

  companion object {
    @JvmField
    val TOPIC: Topic<Notifications> = Topic(Notifications::class.java)
  }
}
