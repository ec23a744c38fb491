// Stand-in for the IDE platform's ApplicationNamesInfo: the names of the installed IDE; its launcher
// script is bin/<scriptName>.sh.
package com.intellij.openapi.application

class ApplicationNamesInfo private constructor() {
  val scriptName: String = "idea"

  companion object {
    private val instance = ApplicationNamesInfo()

    @JvmStatic
    fun getInstance(): ApplicationNamesInfo = instance
  }
}
