package com.intellij.indexing.shared.platform.impl.layout

import java.nio.file.Path

/**
 * Where a file-based index lies in a shared index chunk: `<chunk root>/<index name>/`.
 *
 * Chunk layout (the exporter writes it; the .ijx is a zip of it, stored uncompressed):
 * - `metadata.json` ([com.intellij.indexing.shared.metadata.SharedIndexMetadata]);
 * - `hashes/<providerId>`: per hash kind, the table file hash -> internal hash id (1, 2, …), a
 *   [com.intellij.util.io.PersistentMapImpl] read by `SharedIndexHashStorageImpl`; files with equal
 *   content share one id;
 * - `<index name>/forward.dat` ([forwardIndexFile]): per internal hash id, ascending: the id (int),
 *   the entry count (int), then each entry's key (the index's KeyDescriptor) and value (its
 *   DataExternalizer), in the order of the keys' serialized bytes.
 */
open class FileBasedSharedIndexLocation<K, V>(val indexRoot: Path) {
  val forwardIndexFile: Path
    get() = indexRoot.resolve("forward.dat")

  companion object {
    /** The table of the hash kind [providerId] in the chunk at [chunkRoot]. */
    @JvmStatic
    fun getContentHashStoragePath(chunkRoot: Path, providerId: String): Path = chunkRoot.resolve("hashes").resolve(providerId)
  }
}
