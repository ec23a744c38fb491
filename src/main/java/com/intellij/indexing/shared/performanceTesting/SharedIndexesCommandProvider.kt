/*
 * Registers one playback command: the CheckSharedIndices prefix maps to a factory, the constructor
 * reference, which builds a CheckSharedIndices each time.
 */
package com.intellij.indexing.shared.performanceTesting

import com.jetbrains.performancePlugin.CommandProvider
import com.jetbrains.performancePlugin.CreateCommand

/**
 * The playback commands of shared indexes: `%checkSharedIndices`.
 */
internal class SharedIndexesCommandProvider : CommandProvider {
  override fun getCommands(): Map<String, CreateCommand> = mapOf(CheckSharedIndices.PREFIX to CreateCommand(::CheckSharedIndices))
}
