// Stand-in for the IDE platform's SystemInfo: the operating system the host runs on.
package com.intellij.openapi.util

import com.intellij.util.system.OS

object SystemInfo {
  @JvmField
  val isWindows: Boolean = OS.CURRENT == OS.Windows

  @JvmField
  val isMac: Boolean = OS.CURRENT == OS.macOS
}
