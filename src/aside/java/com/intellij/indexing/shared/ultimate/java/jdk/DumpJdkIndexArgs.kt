/*
 * Adds JDK-specific options to those of MainGenerateArgs, each bound to the shared parser by
 * property delegation.
 */
package com.intellij.indexing.shared.ultimate.java.jdk

import com.intellij.indexing.shared.generator.MainGenerateArgs
import com.intellij.indexing.shared.util.recreateDir
import com.intellij.platform.util.ArgsParser
import com.intellij.util.SystemProperties
import com.intellij.util.text.nullize
import java.nio.file.Paths

class DumpJdkIndexArgs(parser: ArgsParser) : MainGenerateArgs(parser) {
  /**
   * With no jdk-home given, falls back to the running process's Java home, so the list is never
   * empty.
   */
  val jdkHomes by parser.arg("jdk-home", "path to JDK home to index").files().andMap {
    it.ifEmpty { listOf(Paths.get(SystemProperties.getJavaHome())) }
  }
  val jdkVersions by parser.arg("jdk-version", "versions of JDKs").strings()
  /**
   * Trimmed, with blank entries dropped: " a " and " " give ["a"].
   */
  val aliases by parser.arg("alias", "alias for a given entry, allows multiple usages").hidden().strings().andMap {
    it.map { it.trim() }.filter { !it.isBlank() }
  }

  /**
   * Lazy, so the directory is recreated once, on first access.
   */
  val projectDir by lazy {
    tempDir.resolve("project").recreateDir()
  }

  // Blank or missing infix becomes "", otherwise it is prefixed with "-"
  val nameHintInfix by parser.arg("name-infix", """
    name suffix to for the generated files
    a hint to the later indexes management
  """.trimIndent()).hidden().stringOrNull().andMap { it.nullize(true)?.let { "-$it" } ?: "" }
}
