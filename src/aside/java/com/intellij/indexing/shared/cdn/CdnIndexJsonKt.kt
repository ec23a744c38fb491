/*
 * Builds index.json listings of shared indexes and plans their upload. Known indexes are grouped
 * by each prefix in their metadata, and each group is narrowed by the index rule from its layout.
 * planJsonUpload then turns each group into three files: the JSON, its xz form and its SHA-256
 * text.
 */
package com.intellij.indexing.shared.cdn

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import kotlin.streams.toList

internal fun CdnUrls.downloadUrl(entry: CdnSnapshotSharedIndexEntry): String = downloadUrl(entry.indexEntry.key)

internal fun generateIndexJsonContent(urls: CdnUrls, indexes: Collection<CdnSnapshotSharedIndexEntry>): ByteArray {
  val om = ObjectMapper()

  val root = om.createObjectNode().apply {
    put("list_version", "1")
  }
  val entries = root.putArray("entries")

  // Newest entries come first, and entries without metadata are left out of the list.
  for (idx in indexes.sortedByDescending { it.timestamp }) {
    idx.metadata?.let { metadata ->
      val entry = entries.addObject().apply {
        put("url", urls.downloadUrl(idx))
        put("sha256", idx.sha256)
        put("size", idx.indexEntry.contentLength)
        put("format", idx.compression.type)
        // If the metadata bytes load as null, the `!!` throws NullPointerException and the whole
        // listing fails.
        val metadataJson = loadMetadata(metadata.metadataBytes)!!
        set<JsonNode>("metadata", metadataJson)
      }
    }
  }

  return om.writerWithDefaultPrettyPrinter().writeValueAsBytes(root)
}

internal fun generateIndexJsonUpload(urls: CdnUrls,
                                     targetDir: String,
                                     indexes: Collection<CdnSnapshotSharedIndexEntry>): JsonUploadEntry {
  // The JSON is lazy, so it is built at most once and shared by the three uploads below, whichever
  // asks first.
  val indexJson = lazy { generateIndexJsonContent(urls, indexes) }

  return JsonUploadEntry(
    CdnUploadEntry.dataEntry("$targetDir/index.json", "application/json") { indexJson.value },
    CdnUploadEntry.dataEntry("$targetDir/index.json.xz", "application/xz") { indexJson.value.xzPacked() },
    CdnUploadEntry.dataEntry("$targetDir/index.json.sha256", "text/plain") { indexJson.value.sha256().toByteArray() }
  )
}

fun planIndexJsonFilesUpload(urls: CdnUrls, snapshot: CdnSnapshot): CdnUpload {
  println("Computing index.json groups...")
  // A chunk with several prefixes goes into several groups: prefixes [a, b] put it under both "a"
  // and "b". Chunks with no metadata or no prefixes are dropped.
  val groups = snapshot.knownSharedIndexes.parallelStream()
    .map { chunk ->
      chunk.metadata?.indexPrefixes?.map { prefix -> prefix to chunk }
    }
    .toList()
    .filterNotNull()
    .flatten()
    .groupBy({ (prefix, _) -> prefix }, { (_, chunk) -> chunk })
  val tasks = groups.mapValues { (prefix, value) ->
    filterRelevantEntriesForGroup(prefix, value)
  }
  println("Collected ${tasks.size} index.json groups")
  return planJsonUpload(snapshot, tasks, candidateEntries(snapshot).candidateIndexJsonEntries) { dir, indexEntries ->
    generateIndexJsonUpload(urls, dir, indexEntries)
  }
}

private fun filterRelevantEntriesForGroup(indexPrefix: String, group: List<CdnSnapshotSharedIndexEntry>): List<CdnSnapshotSharedIndexEntry> {
  val kinds = group.mapNotNull { it.metadata?.kind }.distinct()
  // A group that mixes kinds fails with IllegalArgumentException.
  require(kinds.size <= 1) {
    "There must be no different kinds but were: $kinds in $indexPrefix group $group"
  }

  // The rule comes only from the first entry's layout, so the call throws if that entry lacks
  // metadata or a matching rule, even when later entries have one.
  return (group.firstOrNull()?.metadata?.layout?.findIndexRule(indexPrefix)
          ?: throw IllegalArgumentException("There must be an index rule for $indexPrefix: $kinds group $group"))
    .updateGroup(group, CdnSnapshotSharedIndexEntry::metadata)
}
