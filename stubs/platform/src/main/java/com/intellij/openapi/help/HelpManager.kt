// Stand-in for the IDE platform's HelpManager: the stand-in host has no help pages; it logs the topic asked for.
package com.intellij.openapi.help

import com.intellij.openapi.diagnostic.Logger

class HelpManager private constructor() {
  fun invokeHelp(id: String?) = Logger.getInstance(HelpManager::class.java).info("Help topic asked for: $id")

  companion object {
    private val instance = HelpManager()

    @JvmStatic
    fun getInstance(): HelpManager = instance
  }
}
