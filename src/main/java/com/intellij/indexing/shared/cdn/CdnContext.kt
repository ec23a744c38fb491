/*
 * Loads shared-index files for a set of index entries, downloading each distinct file only once.
 * loadEntries handles entries in two ways: upload-data entries are processed straight away from
 * their in-memory bytes, and downloadable entries are grouped by key and fetched concurrently
 * through loadContent. loadSharedIndexesMetadata runs two such passes in order. The first reads
 * each index's sha256 and the second reads its metadata, so the first pass's results become the
 * second pass's input.
 */
package com.intellij.indexing.shared.cdn

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.indexing.shared.cdn.metadata.CdnSharedIndexMetadata
import com.intellij.indexing.shared.cdn.metadata.loadCdnSharedIndexMetadata
import com.intellij.indexing.shared.cdn.metadata.packMetadata
import com.intellij.indexing.shared.cdn.metadata.unpackMetadata
import com.intellij.indexing.shared.cdn.snapshot.CdnSnapshotSharedIndexEntries
import com.intellij.indexing.shared.cdn.snapshot.CdnSnapshotSharedIndexEntriesAndMetadata
import com.intellij.indexing.shared.cdn.snapshot.DownloadableEntry
import com.intellij.indexing.shared.cdn.upload.CdnUploadDataEntry
import com.intellij.indexing.shared.cdn.upload.unwrap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.toList

interface CdnContext {
  fun downloadUrl(entry: CdnEntry): String

  val xzCompressorSettings: SharedIndexesXZCompressorSettings
    get() = SharedIndexesXZCompressorSettings.useLightCompression()

  /**
   * Blocks the calling thread until every entry has been downloaded and processed, and returns the
   * results in the order the jobs finish rather than the input order.
   */
  fun <E, R> loadContent(entries: Collection<E>,
                         entry: (E) -> DownloadableEntry,
                         processor: (E, ByteArray) -> R): Collection<R> {
    return runBlocking(Dispatchers.Default) {
      coroutineScope {
        channelFlow {
          for (e in entries) {
            // Each entry gets its own IO coroutine, so all downloads run at once and the channel
            // collects their processed results as they come in.
            launch(Dispatchers.IO) {
              // download on IO, process the bytes on the default dispatcher
              val content = entry(e).loadContent()
              send(withContext(Dispatchers.Default) { processor(e, content) })
            }
          }
        }.toList()
      }
    }
  }
}

/**
 * Calls processor once per input element and reuses the downloaded bytes across every element
 * whose entry has the same key.
 */
internal fun <E, R> CdnContext.loadEntries(
    entries: Iterable<E>,
    extractEntry: E.() -> CdnEntry,
    processor: (E, ByteArray) -> R
): Collection<R> {
    // Groups all elements that share the same downloadable entry so it is loaded once
    data class Entry(val toLoad: DownloadableEntry) {
        val toNotify: MutableList<E> = ArrayList()
    }

    val result = ArrayList<R>()
    val entriesToLoad = HashMap<String, Entry>()

    for (e in entries) {
        val entry = e.extractEntry()
        // Only upload-data entries and downloadable entries are handled; any other unwrapped type
        // causes the whole call to fail.
        when (val toLoad = entry.unwrap()) {
            is CdnUploadDataEntry -> {
                result.add(processor(e, toLoad.content))
            }
            
            is DownloadableEntry -> {
                val key = toLoad.key
                // For example, if three elements share key "a", their entry is downloaded once and
                // processor then runs three times on those same bytes.
                entriesToLoad.computeIfAbsent(key) { Entry(toLoad) }.toNotify.add(e)
            }
            
            else -> {
                throw IllegalArgumentException("Unexpected entry type $entry")
            }
        }
    }


    // Returning here when nothing needs downloading means loadContent's runBlocking is skipped
    // entirely.
    if (entriesToLoad.values.isEmpty()) {
        return result
    }
    
    val loaded = loadContent(
        entriesToLoad.values, 
        { it.toLoad },
        { e: Entry, data: ByteArray ->
            e.toNotify.map { processor(it, data) }
        }
    )
    
    // Results from inline upload data come first, followed by the downloaded results in completion
    // order.
    result.addAll(loaded.flatten())
    return result
    
}

/**
 * Tries to load [CdnSnapshotSharedIndexEntriesAndMetadata] instances for the given collection of 
 * [indexes], skips failed entries.
 */
fun CdnContext.loadSharedIndexesMetadata(
    indexes: Collection<CdnSnapshotSharedIndexEntries>
): Collection<CdnSnapshotSharedIndexEntriesAndMetadata> {

    println("Collecting sha256 for ${indexes.size} shared indexes")

    val indexToSha256: Collection<Pair<CdnSnapshotSharedIndexEntries, String>> = loadEntries(
        indexes, 
        { sha256Entry },
        { e: CdnSnapshotSharedIndexEntries, data: ByteArray -> e to String(data) }
    )

    println("Collecting metadata for ${indexToSha256.size} shared indexes")

    // The result is null for any entry whose metadata bytes loadCdnSharedIndexMetadata turns into
    // null.
    val indexMetadata: Collection<CdnSnapshotSharedIndexEntriesAndMetadata?> = loadEntries(
        indexToSha256,
        { first.metadataEntry },
        { pair: Pair<CdnSnapshotSharedIndexEntries, String>, data: ByteArray ->
            loadCdnSharedIndexMetadata(data)?.let { sharedIndexMetadata ->
                val (metadata, json) = sharedIndexMetadata
                // The JSON is kept in packed form, and each read of metadataJson unpacks a fresh
                // ObjectNode from those bytes.
                val metadataJsonBytes = json.packMetadata()
                val (index, sha256) = pair
                return@let object : CdnSnapshotSharedIndexEntriesAndMetadata {
                    override val entries: CdnSnapshotSharedIndexEntries = index
                    override val sha256: String = sha256
                    override val metadata: CdnSharedIndexMetadata = metadata
                    override val metadataJson: ObjectNode
                        get() = metadataJsonBytes.unpackMetadata()!!

                    override fun toString(): String {
                        return "CdnSnapshotSharedIndexEntriesAndMetadata(indexEntry=${entries.indexEntry}, sha256=$sha256)"
                    }
                }
            }
        }
    )

    // Entries whose metadata could not be parsed are left out, so this can return fewer items than
    // indexes.
    return indexMetadata.filterNotNull()
}
