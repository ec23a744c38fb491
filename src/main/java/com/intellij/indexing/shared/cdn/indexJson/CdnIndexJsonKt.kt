/*
 * Builds and reads the versioned index.json listing of shared indexes kept on a CDN.
 * generateIndexJsonContent turns item infos into a pretty-printed JSON tree that embeds each
 * item's metadata. generateIndexJsonUploadEntry wraps that output, xz-packed, into an upload entry
 * keyed by a group. loadIndexJsonContent parses such bytes back and skips malformed entries.
 * buildIndexJsonGroups removes duplicates by sha256, puts each item into every group its metadata
 * names, and sorts each group newest first. The layout's index rule then prunes each group, and
 * groups left empty are dropped.
 */
package com.intellij.indexing.shared.cdn.indexJson

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.indexing.shared.cdn.CdnIndexJsonItemInfo
import com.intellij.indexing.shared.cdn.SharedIndexesXZCompressorSettings
import com.intellij.indexing.shared.cdn.countGroupedItems
import com.intellij.indexing.shared.cdn.xzPacked
import com.intellij.indexing.shared.cdn.metadata.CdnSharedIndexMetadata
import com.intellij.indexing.shared.cdn.metadata.IndexEntryCompression
import com.intellij.indexing.shared.cdn.metadata.loadCdnSharedIndexMetadata
import com.intellij.indexing.shared.cdn.metadata.packMetadata
import com.intellij.indexing.shared.cdn.metadata.unpackMetadata
import com.intellij.indexing.shared.cdn.upload.CdnUploadDataEntry
import com.intellij.indexing.shared.cdn.upload.SharedIndexUploadEntries
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

const val INDEX_JSON_XZ_PATH: String = "/index.json.xz"
@Suppress("SpellCheckingInspection")
private const val INDEX_JSON_VERSION = "1"

fun generateIndexJsonContent(indexes: Collection<CdnIndexJsonItemInfo>): ByteArray {
  val om = jacksonObjectMapper()

  val root = om.createObjectNode()
  root.put("list_version", INDEX_JSON_VERSION)
  val entries = root.putArray("entries")

  // Each item's metadataJson is computed concurrently on the Default dispatcher, and runBlocking
  // holds the caller until all are awaited; associateWith keeps input order, so entries are
  // written in the order given.
  runBlocking(Dispatchers.Default) {
    val indexesAndJsons = indexes.associateWith {
      async(Dispatchers.Default) {
        it.metadataJson
      }
    }.mapValues {
      it.value.await()
    }

    for ((idx, json) in indexesAndJsons) {
      val entry = entries.addObject()
      entry.put("url", idx.url)
      entry.put("sha256", idx.sha256)
      entry.put("size", idx.contentLength)
      entry.put("format", idx.compression.type)
      entry.set<JsonNode>("metadata", json)
    }
  }

  // Pretty printing only changes whitespace; loadIndexJsonContent reads it back the same way.
  return om.writerWithDefaultPrettyPrinter().writeValueAsBytes(root)
}

fun loadIndexJsonContent(anchor: Any, indexJson: ByteArray): List<CdnIndexJsonItemInfo> {
  val om = jacksonObjectMapper()
  // A root that is not an object, a wrong or missing list_version, or a missing entries array all
  // yield an empty list instead of an error.
  val root = om.readTree(indexJson) as? ObjectNode ?: return emptyList()
  if (root.get("list_version")?.asText() != INDEX_JSON_VERSION) return emptyList()

  val entries = root.get("entries") as? ArrayNode ?: return emptyList()
  // Any entry that lacks url, sha256, size, a known format or loadable metadata is dropped
  // silently, so the result may be shorter than the array.
  return entries.filterIsInstance<ObjectNode>()
    .mapNotNull { e ->
      val indexUrl = e.get("url")?.asText() ?: return@mapNotNull null
      val indexSha256 = e.get("sha256")?.asText() ?: return@mapNotNull null
      val size = e.get("size")?.asLong() ?: return@mapNotNull null
      val format = e.get("format")?.asText()?.let { IndexEntryCompression.findByType(it) } ?: return@mapNotNull null
      val metadataJson = e.get("metadata") as? ObjectNode ?: return@mapNotNull null
      val indexMetadata = loadCdnSharedIndexMetadata(metadataJson) ?: return@mapNotNull null
      // The metadata is kept packed; every metadataJson read unpacks a fresh tree, and
      // checkNotNull throws if unpacking returns null.
      val metadataJsonBytes = metadataJson.packMetadata()
      object : CdnIndexJsonItemInfo {
        override val url: String = indexUrl
        override val sha256: String = indexSha256
        override val contentLength: Long = size
        override val compression: IndexEntryCompression = format
        override val metadata: CdnSharedIndexMetadata = indexMetadata
        override val metadataJson: ObjectNode get() = checkNotNull(metadataJsonBytes.unpackMetadata())

        override fun toString(): String {
          // anchor is used only here, to tell which source a loaded item came from.
          return "LoadedCdnIndexJsonItemInfo(url=${url}, sha256=${sha256}, anchor=$anchor)"
        }
      }
    }
}

fun generateIndexJsonUploadEntry(
  compressor: SharedIndexesXZCompressorSettings,
  group: CdnIndexJsonGroup,
  indexes: Collection<CdnIndexJsonItemInfo>,
): IndexJsonUploadEntry {
  return IndexJsonUploadEntry(
    xz = CdnUploadDataEntry(
      key = group.indexJsonKey,
      contentType = "application/xz",
    ) {
      // The JSON is generated and xz-packed inside the lambda handed to the upload entry, using
      // the given compressor settings.
      generateIndexJsonContent(indexes)
        .xzPacked(compressor)
    }
  )
}

/**
 * Example: A and B share a sha256 and only B is a SharedIndexUploadEntries, so A is kept. If A
 * lists groups g1 and g2, it lands in both, sorted by generated descending and then by sha256.
 */
fun <E : CdnIndexJsonItemInfo> buildIndexJsonGroups(indexes: Collection<E>): Map<CdnIndexJsonGroup, List<E>> {
  // 1) Remove duplicates by sha256 first
  val deduplicated = indexes
    .groupBy { it.sha256 }
    .values
    .mapNotNull {
      // prefer an entry that is not a dedicated shared indexes upload entry
      it.firstOrNull { it !is SharedIndexUploadEntries } ?: it.firstOrNull()
    }
  // 2) Then reorganize into groups by index prefixes
  val groupsByPrefix = deduplicated
    .flatMap { index -> index.metadata.indexJsonGroups.map { CdnIndexJsonGroup(it) to index } }
    .groupBy({ (group, _) -> group }) { (_, entry) -> entry }
    .mapValues { (prefix, group) -> group.sortedWith(compareByDescending<E> { it.metadata.generated }.thenBy { it.sha256 }) }
    .mapValues { (prefix, group) -> filterRelevantEntriesForGroup(prefix.group, group) }
    .filter { (_, group) -> group.isNotEmpty() }

  // The count is the input size minus the items that remain across all groups.
  println("Filtered ${indexes.size - groupsByPrefix.values.countGroupedItems()} shared indexes after grouping")

  println("Collected ${groupsByPrefix.size} index.json groups for ${indexes.size} shared indexes")
  return groupsByPrefix
}


private fun <E : CdnIndexJsonItemInfo> filterRelevantEntriesForGroup(indexPrefix: String, group: List<E>): List<E> {
  // A group must hold one metadata kind; mixed kinds make require throw IllegalArgumentException.
  val kinds = group.map { it.metadata.kind }.distinct()
  require(kinds.size <= 1) {
    "There must be no different kinds but were: $kinds in $indexPrefix group $group"
  }
  // The rule comes from the first (newest) entry's layout; if there is none, requireNotNull
  // throws.
  val indexRule = requireNotNull(group.firstOrNull()?.metadata?.layout?.findIndexRule(indexPrefix)) {
    "There must be an index rule for $indexPrefix: $kinds group $group"
  }
  // updateGroup decides which entries survive; the size difference is logged only when non-zero.
  return indexRule.updateGroup(group).also { newGroup ->
    val dropped = group.size - newGroup.size
    if (dropped != 0) {
      println("Index rule $indexRule dropped $dropped shared indexes")
    }
  }
}
