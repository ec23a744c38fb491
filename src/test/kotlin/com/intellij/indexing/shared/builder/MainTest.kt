package com.intellij.indexing.shared.builder

import com.worldturner.medeia.api.ValidationFailedException
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import kotlin.io.path.writeText
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class MainTest {
  private fun output(vararg args: String): String {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(PrintStream(out, true))
    try {
      main(arrayOf(*args))
    }
    finally {
      System.setOut(stdout)
    }
    return out.toString()
  }

  @Test
  fun `usage is printed without a command, with its reason for a wrong command or option`() {
    val usage = output()
    assertTrue(usage.startsWith("Usage example: indexes-server"), usage)
    for (command in listOf("version", "indexes-server", "indexes", "server", "boost")) {
      assertTrue(usage.contains("\n  $command\n"), "$command in $usage")
    }

    val unknown = output("frobnicate")
    assertTrue(unknown.startsWith("Expected a command, got frobnicate\n"), unknown)
    assertTrue(unknown.endsWith(usage), unknown)

    val malformed = output("server", "--port", "abc")
    assertTrue(malformed.startsWith("\"--port\": couldn't convert \"abc\" to an integer"), malformed)

    val missing = output("indexes", "--project", ".")
    assertTrue(missing.startsWith("The following options are required"), missing)
  }

  @Test
  fun `a json config that breaks the schema is refused`(@TempDir dir: Path) {
    val config = dir.resolve("config.json")
    config.writeText("""{"project": ".", "project-id": "p", "ijs": [{"ij": "/ide", "ij-type": 5}]}""")
    val e = assertThrows<ValidationFailedException> { main(arrayOf(config.toString())) }
    assertTrue(e.message!!.contains("ij-type"), e.message)
  }
}
