/*
 * Sets OS flags once from case-insensitive substring matches on the os.name property.
 */
package com.intellij.extras.common

object SystemInfo {
  val isWindows = System.getProperty("os.name").contains("windows", true)
  val isLinux = System.getProperty("os.name").contains("linux", true)
  val isMac = System.getProperty("os.name").contains("os x", true)
}
