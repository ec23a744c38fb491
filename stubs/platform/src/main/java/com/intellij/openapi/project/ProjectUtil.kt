// Stand-in for the IDE platform's ProjectUtil.
package com.intellij.openapi.project

object ProjectUtil {
  /** Whether notifications for [project] are to be held back: always in the headless stand-in host. */
  @JvmStatic
  fun isNotificationSilentMode(project: Project?): Boolean = true
}
