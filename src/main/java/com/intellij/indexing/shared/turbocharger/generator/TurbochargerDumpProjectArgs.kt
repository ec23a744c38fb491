/*
 * Parses command-line arguments for dumping a project. These combine the MainGenerateArgs
 * generator options, project-opening options delegated to OpenProjectArgsImpl on the same parser,
 * and a project identifier.
 */
package com.intellij.indexing.shared.turbocharger.generator

import com.intellij.indexing.shared.generator.MainGenerateArgs
import com.intellij.platform.util.ArgsParser
import com.intellij.warmup.util.OpenProjectArgs
import com.intellij.warmup.util.OpenProjectArgsImpl

class TurbochargerDumpProjectArgs(parser: ArgsParser) : MainGenerateArgs(parser), OpenProjectArgs by OpenProjectArgsImpl(parser) {
  /**
   * Null when no commit argument is given.
   */
  val vcsCommitId: String? by parser.arg("commit", "source version control revision").stringOrNull()
  val projectId: String by parser.arg("project-id", "project identifier").string()
}
