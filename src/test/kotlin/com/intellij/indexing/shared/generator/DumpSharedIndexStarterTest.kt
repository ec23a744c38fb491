package com.intellij.indexing.shared.generator

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.indexing.shared.builder.main
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.Path
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class DumpSharedIndexStarterTest {
  private fun launch(vararg args: String): Pair<Int, String> {
    val process = ProcessBuilder(listOf(Path.of("stubs/ide/bin/idea.sh").toAbsolutePath().toString(), "dump-shared-index", *args))
      .redirectErrorStream(true).start()
    val output = process.inputStream.bufferedReader().readText()
    return process.waitFor() to output
  }

  @Test
  fun `version through the tool's main prints the version the IDE side computes`() {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    System.setOut(PrintStream(out, true))
    try {
      main(arrayOf("version", "--ij", "stubs/ide"))
    }
    finally {
      System.setOut(stdout)
    }
    val json = ObjectMapper().readTree(out.toString().substringAfter("SUMMARY").substringAfter('\n'))
    assertEquals(SharedIndexInfrastructureVersion.getIdeVersion().weakVersionHash, json["indexes"]["weak_hash"].asText())
    assertEquals("1", json["indexes"]["hash_provider_versions"]["content"].asText())
  }

  @Test
  fun `help and unknown commands print usage and exit with 1`() {
    val (helpCode, help) = launch("help")
    assertEquals(1, helpCode)
    assertTrue(help.contains("    version") && help.contains("    project"), help)

    val (commandHelpCode, commandHelp) = launch("project", "help")
    assertEquals(1, commandHelpCode)
    assertTrue(commandHelp.contains("The \"project\" command help") && commandHelp.contains("--project-id=<value>"), commandHelp)

    val (unknownCode, unknown) = launch("frobnicate", "--output=x")
    assertEquals(1, unknownCode)
    assertTrue(unknown.contains("Shared Indexes command is not found: dump-shared-index, frobnicate\n"), unknown)
  }

  @Test
  fun `missing or malformed options exit with 2`() {
    val (missingCode, missing) = launch("version")
    assertEquals(2, missingCode)
    assertTrue(missing.contains("Failed to parse commandline: Option --output is required"), missing)

    val (malformedCode, malformed) = launch("project", "--project-id=p", "--project-dir=.", "--output=x", "--compression=zip")
    assertEquals(2, malformedCode)
    assertTrue(malformed.contains("Failed to parse commandline: No enum constant"), malformed)
  }
}
