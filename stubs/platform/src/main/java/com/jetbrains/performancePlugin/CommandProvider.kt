// Stand-in for the Performance Testing plugin's CommandProvider (EP
// `com.jetbrains.performancePlugin.commandProvider`): the playback commands a plugin adds, by prefix.
package com.jetbrains.performancePlugin

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.ui.playback.commands.AbstractCommand

fun interface CreateCommand {
  fun invoke(text: String, line: Int): AbstractCommand
}

interface CommandProvider {
  fun getCommands(): Map<String, CreateCommand>

  companion object {
    @JvmField
    val EP_NAME: ExtensionPointName<CommandProvider> = ExtensionPointName("com.jetbrains.performancePlugin.commandProvider")
  }
}

/** The Performance Testing plugin's texts. */
object PerformanceTestingBundle {
  private val messages = mapOf(
    "checking.shared.indexes" to "Checking shared indexes",
    "checking.shared.indexes.collecting.shared.files" to "Collecting the files of shared indexes",
  )

  @JvmStatic
  fun message(key: String): String = messages[key] ?: key
}
