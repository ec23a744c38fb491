package com.intellij.indexing.shared.generator

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.platform.util.ArgsParser

/**
 * A sub-command of the `dump-shared-index` app starter: `[idea] dump-shared-index <commandName> [options]`.
 */
interface DumpSharedIndexCommand<T> {
  /** Selects the command on the command line (case-insensitively). */
  val commandName: String

  val commandDescription: String

  /** Whether the IDE's own indexing of project files is switched off while the command runs. */
  fun disableUsualIndexing(): Boolean = true

  /** Sets the system properties the command needs before it runs. */
  fun setupProperties() {}

  /** Declares the command's options on [parser] and returns them; the starter reads them all afterwards. */
  fun parseArgs(parser: ArgsParser): T

  suspend fun executeCommand(args: T, indicator: ProgressIndicator)
}

val dumpSharedIndexCommandEP: ExtensionPointName<DumpSharedIndexCommand<*>> =
  ExtensionPointName("com.intellij.indexing.shared.dumpSharedIndexCommand")
