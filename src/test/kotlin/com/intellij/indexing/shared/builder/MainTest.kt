/*
 * Checks main's text output: the usage with its five commands, and how an unknown command, an
 * option that fails to convert and a missing required option are reported.
 */
package com.intellij.indexing.shared.builder

import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MainTest {
  @Test
  fun `usage is printed without a command, with its reason for a wrong command or option`() {
    val usage = mainOutput()
    assertTrue(usage.startsWith("Usage example: indexes-server"), usage)
    for (command in listOf("version", "indexes-server", "indexes", "server", "boost")) {
      // Each command name must stand alone on its own line, indented two spaces.
      assertTrue(usage.contains("\n  $command\n"), "$command in $usage")
    }

    val unknown = mainOutput("frobnicate")
    assertTrue(unknown.startsWith("Expected a command, got frobnicate\n"), unknown)
    // An error message is followed by the full usage.
    assertTrue(unknown.endsWith(usage), unknown)

    val malformed = mainOutput("server", "--port", "abc")
    assertTrue(malformed.startsWith("\"--port\": couldn't convert \"abc\" to an integer"), malformed)

    val missing = mainOutput("indexes", "--project", ".")
    assertTrue(missing.startsWith("The following options are required"), missing)
  }
}
