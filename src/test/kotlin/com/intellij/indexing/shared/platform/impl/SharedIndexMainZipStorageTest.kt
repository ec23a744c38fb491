/*
 * Drives SharedIndexMainZipStorage through two sessions on one file. The first session moves a
 * legacy zip into place and appends chunks under ids. The second session reopens the file and
 * checks membership, compatibility with the running IDE's infrastructure version, and size
 * statistics. A second test pins down the direction of ensureSnapshotsEqual, and the chunk helper
 * writes minimal .ijx zips made of a metadata entry and one data file.
 */
package com.intellij.indexing.shared.platform.impl

import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.metadata.SharedIndexMetadataInfo
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.indexing.shared.platform.api.SharedIndexStats
import java.io.IOException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.Path
import java.time.ZonedDateTime
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.io.path.readText
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class SharedIndexMainZipStorageTest {
  @Test
  fun `chunks are appended once under their id, survive a reopen of the renamed legacy storage, and are checked against this IDE`(@TempDir dir: Path) {
    val legacy = dir.resolve("chunks.zip")
    val storagePath = dir.resolve("shared-index.chunks")
    // Opening with the same legacy and target path creates an empty storage at chunks.zip, so the
    // next open has a legacy file to move.
    SharedIndexMainZipStorage(legacy, legacy, "legacy").close()
    // The other version copies every part of the IDE's version except the format map, which it
    // replaces with shared-indexes-format "0". Its chunk is still accepted by appendChunk but must
    // fail isCompatibleChunk.
    val ide = SharedIndexInfrastructureVersion.getIdeVersion()
    val other = SharedIndexInfrastructureVersion(ide.capabilities, ide.supportedOs, mapOf("shared-indexes-format" to "0"),
                                                 ide.fileBasedIndexVersionInfos, ide.stubIndexVersions, ide.stubFileElementTypeVersions,
                                                 ide.compositeBinaryStubFileBuilderVersions, ide.hashProviderVersions)

    SharedIndexMainZipStorage(legacy, storagePath, "main").use { storage ->
      assertFalse(Files.exists(legacy))
      // A missing source file throws NoSuchFileException and adds no chunk; the count of 2 below
      // holds only chunks a and b.
      assertThrows<NoSuchFileException> { storage.appendChunk(dir.resolve("missing.ijx"), "missing") }
      storage.appendChunk(chunk(dir, "a", ide, "first"), "a")
      // A second append under id "a" is ignored: the root still reads "first" and the chunk count
      // stays at 2.
      storage.appendChunk(chunk(dir, "a", ide, "second"), "a")
      storage.appendChunk(chunk(dir, "b", other, "b"), "b")
      assertEquals("first", storage.getChunkRoot("a")!!.resolve("dir/data.txt").readText())
      assertEquals(2, storage.getSharedIndexStats().chunks)
    }
    // The reopened storage must see what the first session wrote.
    SharedIndexMainZipStorage(legacy, storagePath, "main").use { storage ->
      assertTrue(storage.containsChunk("a"))
      assertTrue(storage.isCompatibleChunk("a"))
      assertFalse(storage.isCompatibleChunk("b"))
      // An unknown id gives null rather than an exception.
      assertNull(storage.getChunkRoot("c"))
      // The reported size is the storage file's size on disk, and the chunk count is still 2.
      assertEquals(SharedIndexStats(Files.size(storagePath), 2), storage.getSharedIndexStats())
    }
  }

  @Test
  fun `a chunk file missing from the stored copy fails the check, an extra one is only logged`() {
    // The first map must be wholly present in the second. With {"dir/data.txt": 1} against {}, an
    // IOException is thrown; with the maps swapped, the call returns normally.
    assertThrows<IOException> { ensureSnapshotsEqual(mapOf("dir/data.txt" to 1L), emptyMap()) }
    ensureSnapshotsEqual(emptyMap(), mapOf("dir/data.txt" to 1L))
  }

  /** An `.ijx` with its metadata and one data file. */
  private fun chunk(dir: Path, name: String, version: SharedIndexInfrastructureVersion, data: String): Path {
    // createTempFile adds a random part to the prefix, so the two chunks named "a" are separate
    // files.
    val file = Files.createTempFile(dir, name, ".ijx")
    ZipOutputStream(Files.newOutputStream(file)).use { zip ->
      zip.putNextEntry(ZipEntry(SharedIndexMetadata.metadataPath))
      // The version passed here is the one isCompatibleChunk later compares with the running IDE.
      zip.write(SharedIndexMetadata.writeSharedIndexMetadata(name, "project", version, SharedIndexMetadataInfo(), ZonedDateTime.now()).toString().toByteArray())
      zip.putNextEntry(ZipEntry("dir/data.txt"))
      zip.write(data.toByteArray())
    }
    return file
  }
}
