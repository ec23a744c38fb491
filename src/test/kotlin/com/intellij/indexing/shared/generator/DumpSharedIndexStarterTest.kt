/*
 * Checks the dump-shared-index tool. The version test calls the tool's main in process with stdout
 * captured. The other tests start the stub IDE's idea.sh with the dump-shared-index command as a
 * child process and check its exit code and printed text. Exit code 1 marks help and unknown
 * commands, 2 marks parse failures and 0 success. The jars test then opens the written chunk as a
 * zip file system and checks that both of its hash tables know the jar entries' hashes.
 */
package com.intellij.indexing.shared.generator

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.indexing.shared.builder.main
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.indexing.shared.platform.hash.DefaultSharedIndexContentHash
import com.intellij.indexing.shared.platform.hash.SharedIndexCrcArchiveHash
import com.intellij.indexing.shared.platform.hash.SharedIndexCrcArchiveHashProvider
import com.intellij.indexing.shared.platform.hash.SharedIndexHashStorageImpl
import com.intellij.indexing.shared.platform.impl.layout.FileBasedSharedIndexLocation
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.JarFileSystem
import com.intellij.util.indexing.IndexedFileImpl
import com.intellij.util.indexing.IndexedHashesSupport
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DumpSharedIndexStarterTest {
  private fun launch(vararg args: String): Pair<Int, String> {
    // The command and the given arguments follow the script path, so each test passes only the
    // subcommand and its options.
    val process = ProcessBuilder(listOf(Path.of("stubs/ide/bin/idea.sh").toAbsolutePath().toString(), "dump-shared-index", *args))
      .redirectErrorStream(true).start()
    // stderr is merged into stdout, so one read gets all output, and reading to the end before
    // waitFor keeps the child from stalling on a full pipe.
    val output = process.inputStream.bufferedReader().readText()
    return process.waitFor() to output
  }

  @Test
  fun `version through the tool's main prints the version the IDE side computes`() {
    val out = ByteArrayOutputStream()
    val stdout = System.out
    // Output goes to an autoflushing buffer. The original stream comes back in finally even if
    // main throws.
    System.setOut(PrintStream(out, true))
    try {
      main(arrayOf("version", "--ij", "stubs/ide"))
    }
    finally {
      System.setOut(stdout)
    }
    // The JSON starts on the line after the SUMMARY marker.
    val json = ObjectMapper().readTree(out.toString().substringAfter("SUMMARY").substringAfter('\n'))
    assertEquals(SharedIndexInfrastructureVersion.getIdeVersion().weakVersionHash, json["indexes"]["weak_hash"].asText())
    // The content hash provider is at version 1.
    assertEquals("1", json["indexes"]["hash_provider_versions"]["content"].asText())
  }

  @Test
  fun `help and unknown commands print usage and exit with 1`() {
    val (helpCode, help) = launch("help")
    assertEquals(1, helpCode)
    // Commands are listed indented by four spaces.
    assertTrue(help.contains("    version") && help.contains("    project"), help)

    val (commandHelpCode, commandHelp) = launch("project", "help")
    assertEquals(1, commandHelpCode)
    assertTrue(commandHelp.contains("The \"project\" command help") && commandHelp.contains("--project-id=<value>"), commandHelp)

    val (unknownCode, unknown) = launch("frobnicate", "--output=x")
    assertEquals(1, unknownCode)
    // The message names the tool and then the unknown command.
    assertTrue(unknown.contains("Shared Indexes command is not found: dump-shared-index, frobnicate\n"), unknown)
  }

  @Test
  fun `missing or malformed options exit with 2`() {
    val (missingCode, missing) = launch("version")
    assertEquals(2, missingCode)
    // version without --output fails parsing.
    assertTrue(missing.contains("Failed to parse commandline: Option --output is required"), missing)

    val (malformedCode, malformed) = launch("project", "--project-id=p", "--project-dir=.", "--output=x", "--compression=zip")
    assertEquals(2, malformedCode)
    // zip is not a value of the compression enum, so parsing fails.
    assertTrue(malformed.contains("Failed to parse commandline: No enum constant"), malformed)
  }

  @Test
  fun `jars exports a chunk of the jars' entries, hashed by content and by archive CRC`(@TempDir dir: Path) {
    val jar = dir.resolve("lib.jar")
    // a.txt and c.txt share the content same, b.txt differs, and c.txt sits at the jar's root.
    ZipOutputStream(Files.newOutputStream(jar)).use { zip ->
      for ((name, text) in listOf("pkg/a.txt" to "same", "pkg/b.txt" to "other", "c.txt" to "same")) {
        zip.putNextEntry(ZipEntry(name))
        zip.write(text.toByteArray())
      }
    }
    // archive-crc adds a second hash table, keyed by the entries' archive CRCs.
    val (code, output) = launch("jars", "--kind=generic-jar", "--chunk-name=lib", "--jar=$jar", "--output=${dir.resolve("out")}",
                                "--temp=${dir.resolve("tmp")}", "--additional-hash=archive-crc", "--compression=plain")
    assertEquals(0, code, output)

    FileSystems.newFileSystem(dir.resolve("out/lib.ijx")).use { zip ->
      val root = zip.getPath("/")
      val metadata = ObjectMapper().readTree(Files.readAllBytes(root.resolve("metadata.json")))
      assertEquals(listOf("generic-jar", "lib.jar"), listOf(metadata["sources"]["kind"].asText(), metadata["sources"]["generic_jar_names"][0].asText()))
      // The archive-crc provider is at version 3.
      assertEquals("3", metadata["indexes"]["hash_provider_versions"]["archive-crc"].asText())
      assertTrue(Files.size(root.resolve("filetypes/forward.dat")) > 0)
      val lifetime = Disposer.newDisposable()
      try {
        val storages = listOf(DefaultSharedIndexContentHash, SharedIndexCrcArchiveHash).map { hash ->
          val table = Files.copy(FileBasedSharedIndexLocation.getContentHashStoragePath(root, hash.providerId), dir.resolve(hash.providerId))
          // The storage is tied to lifetime, which the finally block disposes.
          SharedIndexHashStorageImpl(table, hash, true, lifetime)
        }
        // Returns the entry's id in the content table, then its id in the archive CRC table.
        fun ids(entry: String): List<Int> {
          val indexedFile = IndexedFileImpl(JarFileSystem.getInstance().findFileByPath("$jar!/$entry")!!, null)
          return listOf(storages[0].tryEnumerate(IndexedHashesSupport.calculateIndexedHash(indexedFile, indexedFile.file.contentsToByteArray())),
                        storages[1].tryEnumerate(SharedIndexCrcArchiveHashProvider().computeHash(indexedFile)!!))
        }
        val (a, b, c) = listOf("pkg/a.txt", "pkg/b.txt", "c.txt").map(::ids)
        // Equal content gives equal ids in both tables, wherever the entry sits.
        assertEquals(a, c)
        // Both tables number the same entry alike.
        assertEquals(a[0], a[1])
        assertNotEquals(a[0], b[0])
        // Non-zero ids mean b's hashes are in both tables, and its ids also match across tables.
        assertTrue(b.all { it != 0 } && b[0] == b[1])
      }
      finally {
        Disposer.dispose(lifetime)
      }
    }
  }
}
