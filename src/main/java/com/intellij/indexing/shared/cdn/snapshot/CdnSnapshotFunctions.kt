/*
 * Builds a CdnSnapshot from a flat list of CDN entries. The entries go into a key-sorted map that
 * rejects duplicate keys, and this map backs both key lookup and the three derived collections.
 * The shared index, index.json and list.json lists are computed from the map on first access and
 * then cached, with their elements ordered by key.
 */
@file:JvmName("CdnSnapshotKt")

package com.intellij.indexing.shared.cdn.snapshot

import com.intellij.indexing.shared.cdn.CdnEntry
import com.intellij.indexing.shared.cdn.indexJson.CdnSnapshotIndexJsonEntry
import com.intellij.indexing.shared.cdn.listJson.CdnSnapshotListJsonEntry
import com.intellij.indexing.shared.cdn.metadata.IndexEntryCompression
import com.intellij.indexing.shared.cdn.snapshot.CdnSnapshotSharedIndexEntriesAndMetadata.Companion.getSharedIndexEntriesKeys
import java.util.SortedMap
import java.util.TreeMap

fun buildCdnSnapshot(items: Iterable<CdnEntry>): CdnSnapshot {
  return object : CdnSnapshot {
    private val indexed: SortedMap<String, CdnEntry> = indexFiles(items)

    override val keys = indexed.keys
    override val entries = indexed.values

    override val sharedIndexes: List<CdnSnapshotSharedIndexEntries> by lazy { collectSharedIndexes(indexed) }
    override val indexJsons: List<CdnSnapshotIndexJsonEntry> by lazy { collectIndexJsons(indexed) }
    override val listJsons: List<CdnSnapshotListJsonEntry> by lazy { collectListJsons(indexed) }

    override fun findEntry(key: String) = indexed[key]
  }
}

private fun indexFiles(allFiles: Iterable<CdnEntry>): SortedMap<String, CdnEntry> {
  return TreeMap<String, CdnEntry>().also { allKeys ->
    for (file in allFiles) {
      val key = file.key
      // A second entry with the same key throws IllegalArgumentException, so a snapshot never
      // silently drops an entry.
      require(allKeys.put(key, file) == null) { "Duplicate keys detected: $file" }
    }
  }
}

private fun collectSharedIndexes(allKeys: Map<String, CdnEntry>): List<CdnSnapshotSharedIndexEntries> {
  return allKeys.values.mapNotNull { entry ->
    val keys = entry.getSharedIndexEntriesKeys() ?: return@mapNotNull null

    // An index whose metadata or sha256 entry is absent from the snapshot is skipped, not
    // reported.
    val metadata = allKeys[keys.metadataKey] ?: return@mapNotNull null
    val sha256Entry = allKeys[keys.sha256Key] ?: return@mapNotNull null
    // Unlike the missing-entry cases above, a null compression for the index key throws
    // NullPointerException.
    val compression = IndexEntryCompression.findByKey(keys.indexKey)!!

    CdnSnapshotSharedIndexEntries(entry, metadata, sha256Entry, compression)
  }
}

private fun collectIndexJsons(allKeys: Map<String, CdnEntry>): List<CdnSnapshotIndexJsonEntry> {
  return allKeys.keys.filter { it.endsWith("/index.json.xz") }.map { CdnSnapshotIndexJsonEntry(it) }
}

private fun collectListJsons(allKeys: Map<String, CdnEntry>): List<CdnSnapshotListJsonEntry> {
  return allKeys.keys.filter { it.endsWith("/list.json.xz") }.map { CdnSnapshotListJsonEntry(it) }
}
