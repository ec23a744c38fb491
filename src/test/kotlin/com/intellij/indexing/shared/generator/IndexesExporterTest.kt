/*
 * Runs the project export command in process on a small tree and checks what it writes. The output
 * is a gzip-packed chunk, a .sha256 file with the hex SHA-256 of the packed bytes, and a
 * metadata.json that must equal the one inside the chunk. The chunk is then unpacked and opened as
 * a zip. Its content-hash table is checked: equal content shares one id, different content gets
 * another, and the .git file gets 0.
 */
package com.intellij.indexing.shared.generator

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.indexing.shared.platform.hash.DefaultSharedIndexContentHash
import com.intellij.indexing.shared.platform.hash.SharedIndexHashStorageImpl
import com.intellij.indexing.shared.platform.impl.layout.FileBasedSharedIndexLocation
import com.intellij.openapi.progress.EmptyProgressIndicator
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.platform.util.ArgsParser
import com.intellij.util.indexing.IndexedFileImpl
import com.intellij.util.indexing.IndexedHashesSupport
import java.nio.file.FileSystems
import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import java.util.zip.GZIPInputStream
import kotlin.io.path.createDirectories
import kotlin.io.path.readText
import kotlin.io.path.writeText
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class IndexesExporterTest {
  @Test
  fun `project export writes the packed chunk, its metadata and sha256, one hash id per distinct content`(@TempDir dir: Path) {
    val project = dir.resolve("p")
    // a.txt and src/b.txt share the content same, c.txt differs, and .git/HEAD is the one file
    // expected to be left out.
    project.resolve("src").createDirectories().resolve("b.txt").writeText("same")
    project.resolve("a.txt").writeText("same")
    project.resolve("c.txt").writeText("other")
    project.resolve(".git").createDirectories().resolve("HEAD").writeText("ref")
    val output = dir.resolve("out")

    val command = DumpProjectSharedIndexCommand()
    val args = command.parseArgs(ArgsParser(listOf("project", "--project-id=demo", "--project-dir=$project", "--output=$output",
                                                    "--temp=${dir.resolve("tmp")}", "--commit=c0ffee", "--compression=gzip")))
    // The command is parsed and run directly, with no child process.
    runBlocking { command.executeCommand(args, EmptyProgressIndicator()) }

    // Named project- plus the project id, with the .gz suffix from gzip compression.
    val packed = output.resolve("project-demo.ijx.gz")
    // Lowercase hex, two digits per byte, compared with the text of the .sha256 file.
    val sha256 = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(packed)).joinToString("") { "%02x".format(it) }
    assertEquals(sha256, output.resolve("project-demo.sha256").readText())
    val metadata = ObjectMapper().readTree(output.resolve("project-demo.metadata.json").toFile())
    assertEquals(SharedIndexInfrastructureVersion.getIdeVersion().weakVersionHash, metadata["indexes"]["weak_hash"].asText())
    assertEquals("project", metadata["sources"]["kind"].asText())
    assertEquals("demo", metadata["sources"]["project_id"].asText())
    assertEquals("c0ffee", metadata["sources"]["project_vcs_commit_id"].asText())

    val ijx = dir.resolve("chunk.ijx")
    // Unpacked to a file first, since the zip file system opens a file path.
    GZIPInputStream(Files.newInputStream(packed)).use { Files.copy(it, ijx) }
    FileSystems.newFileSystem(ijx).use { zip ->
      val root = zip.getPath("/")
      assertEquals(metadata, ObjectMapper().readTree(Files.readAllBytes(root.resolve("metadata.json"))))
      val table = dir.resolve("content-hashes")
      // Copied out of the zip so the storage opens a regular file.
      Files.copy(FileBasedSharedIndexLocation.getContentHashStoragePath(root, DefaultSharedIndexContentHash.providerId), table)
      val lifetime = Disposer.newDisposable()
      try {
        val storage = SharedIndexHashStorageImpl(table, DefaultSharedIndexContentHash, true, lifetime)
        // Computes the indexed hash from the file's virtual file and its bytes and looks it up in
        // the table.
        fun idOf(path: Path) = storage.tryEnumerate(IndexedHashesSupport.calculateIndexedHash(
          IndexedFileImpl(LocalFileSystem.getInstance().findFileByNioFile(path)!!, null), Files.readAllBytes(path)))
        assertEquals(idOf(project.resolve("a.txt")), idOf(project.resolve("src/b.txt")))
        assertNotEquals(0, idOf(project.resolve("c.txt")))
        assertNotEquals(idOf(project.resolve("a.txt")), idOf(project.resolve("c.txt")))
        // 0 means the hash is not in the table, so .git/HEAD was not exported.
        assertEquals(0, idOf(project.resolve(".git/HEAD")))
      }
      finally {
        // Disposing lifetime releases the storage even when an assertion fails.
        Disposer.dispose(lifetime)
      }
    }
  }
}
