package com.intellij.indexing.shared.generator

import com.intellij.platform.util.ArgsParser

/**
 * Base of the options of every `dump-shared-index` sub-command.
 */
open class MainArgs(parser: ArgsParser)
