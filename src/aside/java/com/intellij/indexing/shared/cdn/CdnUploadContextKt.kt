/*
 * Resolves CDN entries to their bytes and hands each carrier with those bytes to a processor.
 * Upload data entries are processed at once. All other entries are grouped by key and fetched in
 * one loadContent call, so each key loads once and its bytes reach every carrier that shares it.
 * loadLocalSharedIndexInfo chains two passes: the first reads each index's SHA-256 text, the
 * second its metadata.
 */
package com.intellij.indexing.shared.cdn

import com.fasterxml.jackson.databind.node.ObjectNode

fun <E, R> CdnUploadContext.loadRemoteEntries(
  entries: Iterable<E>,
  extractEntry: (E) -> CdnEntry,
  processor: (E, ByteArray) -> R,
): Collection<R> {
  val result: MutableList<R> = mutableListOf()

  data class Entry(val toLoad: CdnEntry) {
    val toNotify: MutableList<E> = mutableListOf()
  }
  val entriesToLoad: HashMap<String, Entry> = HashMap()
  for (entryCarrier in entries) {
    val entry = extractEntry(entryCarrier)
    val unwrapped = entry.unwrap()
    when (unwrapped) {
      is CdnUploadDataEntry -> {
        result.add(processor(entryCarrier, unwrapped.content))
      }
      else -> {
        // unwrap() never yields a wrapper entry
        require(unwrapped !is CdnUploadAnotherEntry) { "Unexpected entry type $entry" }
        // Carriers sharing a key reuse one Entry, so two carriers with key "a" give one load and
        // two processor calls.
        entriesToLoad.computeIfAbsent(unwrapped.key) { Entry(unwrapped) }.toNotify.add(entryCarrier)
      }
    }
  }

  if (entriesToLoad.values.isEmpty()) {
    return result
  }

  val loaded = loadContent(
    entriesToLoad.values,
    { it.toLoad },
    { entry, data ->
      entry.toNotify.map { processor(it, data) }
    }
  )
  // Immediately available results come first and loaded ones after, so output order may differ
  // from input order.
  return result + loaded.flatten()
}

/**
 * Generate as many useful local information from [indexes] as possible.
 * Indexes for which no information could be provided are skipped.
 */
fun CdnUploadContext.loadLocalSharedIndexInfo(indexes: Collection<CdnSnapshotSharedIndexEntry>): Collection<CdnSharedIndexLocalInfo> {
  val indexToSha256 = loadRemoteEntries(indexes, { it.sha256Entry }, { entry, data -> entry to data.toString(Charsets.UTF_8) })
  // The processor yields null when metadata fails to parse, and filterNotNull below drops those
  // indexes.
  val localInfos = loadRemoteEntries(indexToSha256, { it.first.metadataEntry }, { (indexEntry, sha256), data ->
    val (metadataInfo, metadataJson) = loadCdnSharedIndexMetadata(data) ?: return@loadRemoteEntries null
    val packedMetadata = packMetadata(metadataJson)
    object : CdnSharedIndexLocalInfo {
      override val ijx = indexEntry
      override val sha256 = sha256
      override val metadata: CdnSharedIndexMetadata = metadataInfo
      // Rebuilt from the packed form on every read.
      override val metadataJson: ObjectNode
        get() = unpackMetadata(packedMetadata)!!

      override fun toString(): String {
        return "CdnSharedIndexLocalInfo(${ijx.indexEntry}, $sha256)"
      }
    }
  })
  return localInfos.filterNotNull().mapNotNull { processMetadata(it) }
}
