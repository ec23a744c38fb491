/*
 * Maps shared stub index data onto one root directory: one subdirectory per file-based index, a
 * serializer names store under serializerNames/names, and a table of stub index ids stored as a
 * file. Per-index locations are found by resolving the extension name against the root. The id
 * table is loaded from whichever id file is present and saved back as CSV. The serialization
 * manager is built on the serializer names file.
 */
package com.intellij.indexing.shared.platform.impl.layout

import com.intellij.indexing.shared.platform.api.layout.SharedStubIndexLocation
import com.intellij.indexing.shared.platform.impl.StubSharedIndexExtension.UsageTrackingEnumerator
import com.intellij.psi.stubs.SerializationManagerEx
import com.intellij.psi.stubs.SerializationManagerImpl
import com.intellij.psi.stubs.SerializedStubTree
import com.intellij.util.indexing.FileBasedIndexExtension
import java.io.IOException
import java.io.UncheckedIOException
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardOpenOption
import kotlinx.coroutines.CoroutineScope

/**
 * Extends the base location with Int keys and SerializedStubTree values, rooted at indexRoot
 * itself.
 */
internal class FileBasedSharedStubIndexLocation(indexRoot: Path) :
  FileBasedSharedIndexLocation<Int, SerializedStubTree>(indexRoot), SharedStubIndexLocation {
  private val STUB_INDEX_IDS_FILENAME_LEGACY = "stubIndexIds.txt"
  private val STUB_INDEX_IDS_FILENAME = "stubIndexIds.csv"

  /**
   * Its parent directory, serializerNames, is the one directory getStubIndexIds leaves out.
   */
  private val stubSerializerNamesStorageFile: Path = indexRoot.resolve("serializerNames").resolve("names")
  /**
   * Only this CSV file is ever written; the legacy text file is only read.
   */
  private val stubIndexIdsPath: Path = indexRoot.resolve(STUB_INDEX_IDS_FILENAME)

  override fun getStubIndexIds(): List<String> {
    // Every directory directly under the index root is returned by name, except the serializer names directory;
    // the ids files are not listed.
    return Files.list(indexRoot).use { stream ->
      stream.filter { Files.isDirectory(it) && it != stubSerializerNamesStorageFile.parent }
        .map { it.fileName.toString() }.toList()
    }
  }

  override fun <K, V> getIndex(extension: FileBasedIndexExtension<K, V>): FileBasedSharedIndexLocation<K, V> {
    // The subdirectory is named after the extension; whether it exists is not checked here.
    val path = indexRoot.resolve(extension.name.toString())
    return FileBasedSharedIndexLocation(path)
  }

  // The legacy text file takes precedence; the CSV file is only read if the legacy one is absent or unreadable.
  override fun tryLoadStubIndexKeyEnumerator(): UsageTrackingEnumerator<String>? {
    // The legacy file sits in the same directory as the CSV file, which is the index root.
    val legacyStubIndexIdsPath = stubIndexIdsPath.parent.resolve(STUB_INDEX_IDS_FILENAME_LEGACY)

    var legacyLoadException: IOException? = null
    if (Files.exists(legacyStubIndexIdsPath)) {
      try {
        return UsageTrackingEnumerator.createFromLegacyTextFile(
          legacyStubIndexIdsPath
        )
      }
      catch (e: IOException) {
        // The failure is kept rather than thrown, so the CSV file can still be tried.
        legacyLoadException = IOException("Can't pre-initialize stubIndexIDs enumerator from $legacyStubIndexIdsPath",
                                          e)
      }
    }

    if (Files.exists(stubIndexIdsPath)) {
      try {
        return UsageTrackingEnumerator.createFromCsvFile(
          stubIndexIdsPath)
      }
      catch (e: IOException) {
        val exception = UncheckedIOException("Can't pre-initialize stubIndexIDs enumerator from $stubIndexIdsPath", e)
        // The legacy failure is attached so both causes show up in one exception.
        if (legacyLoadException != null) exception.addSuppressed(legacyLoadException)
        throw exception
      }
    }

    // Reached when neither id file exists.
    return null
  }

  override fun saveActuallyUsedStubIndexNames(stubIndexKeyEnumerator: List<Pair<Int, String>>) {
    // Each pair becomes one line of id and name, for example (3, "foo") gives "3,foo".
    val csvLines = stubIndexKeyEnumerator.map { "${it.first},${it.second}" }
    // CREATE with TRUNCATE_EXISTING replaces any earlier table completely instead of appending to
    // it.
    Files.write(
      stubIndexIdsPath,
      csvLines,
      StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE,
    )
  }

  override fun createSerializationManager(readOnly: Boolean, coroutineScope: CoroutineScope): SerializationManagerEx {
    // readOnly and the scope are passed straight through.
    return SerializationManagerImpl(stubSerializerNamesStorageFile, readOnly, coroutineScope)
  }
}
