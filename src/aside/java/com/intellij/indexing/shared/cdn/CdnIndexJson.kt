/*
 * Reads, writes and rewrites the index.json listing for CDN shared indexes. The listing is a JSON
 * object with list_version "1" and an entries array, where each entry holds url, sha256, size,
 * format and metadata. Loading validates each entry and skips bad ones, generation writes entries
 * back pretty-printed, and URL replacement chains load, remap and generate. planIndexJsonFiles
 * removes duplicates by sha256 and groups entries by index prefix, and generateIndexJsonUpload
 * xz-packs one group's listing.
 */
package com.intellij.indexing.shared.cdn

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

const val INDEX_JSON_XZ_PATH = "/index.json.xz"

/**
 * Entries for which the mapper returns null are dropped from the result. The others keep every
 * field except url by delegating to the loaded entry.
 */
fun replaceIndexJsonUrls(indexJson: ByteArray, urlMapper: (CdnIndexJsonItemInfo) -> String?): ByteArray {
  val indexes = loadIndexJsonContent("replaceUrls", indexJson).mapNotNull { orig ->
    val remapped = urlMapper.invoke(orig) ?: return@mapNotNull null
    object : CdnIndexJsonItemInfo by orig {
      override val url: String
        get() = remapped
      override fun toString(): String = "Remapped-$orig"
    }
  }

  return generateIndexJsonContent(indexes)
}

fun generateIndexJsonContent(indexes: Collection<CdnIndexJsonItemInfo>): ByteArray {
  val content = jacksonObjectMapper()
  val node = content.createObjectNode()
  // loadIndexJsonContent accepts only this exact version string, so changing it makes generated
  // listings unreadable to it.
  node.put("list_version", "1")
  val array = node.putArray("entries")
  for (index in indexes) {
    val o = array.addObject()
    o.put("url", index.url)
    o.put("sha256", index.sha256)
    o.put("size", index.contentLength)
    o.put("format", index.compression.type)
    o.set<JsonNode>("metadata", index.metadataJson)
  }

  return content.writerWithDefaultPrettyPrinter().writeValueAsBytes(node)
}

/**
 * entry is used only as a label in toString. A non-object root, another list_version or a missing
 * entries array gives an empty list instead of an exception. An entry with a missing field, an
 * unknown format or metadata that fails to load is skipped.
 */
fun loadIndexJsonContent(entry: Any, indexJson: ByteArray): List<CdnIndexJsonItemInfo> {
  val om = jacksonObjectMapper()
  val tree = om.readTree(indexJson) as? ObjectNode ?: return emptyList()
  if (tree["list_version"]?.asText() != "1") {
    return emptyList()
  }
  val entries = tree["entries"] as? ArrayNode ?: return emptyList()
  return entries.mapNotNull entry@{
    val entryObj = it as? ObjectNode ?: return@entry null

    val url = it["url"]?.asText() ?: return@entry null
    val sha256 = it["sha256"]?.asText() ?: return@entry null
    val size = it["size"]?.asLong() ?: return@entry null
    val format = it["format"]?.asText() ?: return@entry null
    val compression = CdnSnapshotSharedIndexEntryCompression.findType(format) ?: return@entry null
    val metadataJson = entryObj["metadata"] as? ObjectNode ?: return@entry null
    val metadata = loadCdnSharedIndexMetadata(metadataJson) ?: return@entry null
    // The metadata is kept as packed bytes and unpacked on every read of metadataJson. The !!
    // throws if unpacking returns null.
    val metadataJsonBytes = packMetadata(metadataJson)
    object : CdnIndexJsonItemInfo {
      override val url: String
        get() = url
      override val sha256: String
        get() = sha256
      override val contentLength: Long
        get() = size
      override val compression: CdnSnapshotSharedIndexEntryCompression
        get() = compression
      override val metadata: CdnSharedIndexMetadata
        get() = metadata
      override val metadataJson: ObjectNode
        get() = unpackMetadata(metadataJsonBytes)!!

      override fun toString(): String = "LoadedCdnIndexJsonItemInfo($entry, $url)"
    }
  }
}

/**
 * The object path is the group name followed by /index.json.xz. The content is built inside the
 * lambda handed to CdnUploadDataEntry.
 */
fun generateIndexJsonUpload(compressor: SharedIndexesXZCompressorSettings, group: CdnIndexJsonGroup, indexes: Collection<CdnIndexJsonItemInfo>): CdnUploadSharedIndexEntry = CdnUploadSharedIndexEntry(
  indexEntry = CdnUploadDataEntry("${group.group}/index.json.xz", "application/xz") {
    xzPacked(generateIndexJsonContent(indexes), compressor)
  }
)

/**
 * After one entry is chosen per sha256, that entry joins one group per index prefix in its
 * metadata, so an entry with prefixes a and b lands in both groups. Each group is sorted newest
 * generated first, with ties broken by sha256, then narrowed by the layout rule. Groups left empty
 * are dropped.
 */
fun <E : CdnIndexJsonInfo> planIndexJsonFiles(newFiles: Collection<E>): Map<CdnIndexJsonGroup, List<E>> = newFiles.groupBy { it.sha256 }
  .entries
  .mapNotNull { (_, group) ->
    // prefer non-local entries, then local ones whose index is not an upload entry
    group.find { it !is CdnSharedIndexLocalInfo } ?:
    group.find { it is CdnSharedIndexLocalInfo && it.ijx.indexEntry !is CdnUploadEntry } ?:
    group.find { true }
  }
  .flatMap { chunk -> chunk.metadata.indexPrefixes.map { CdnIndexJsonGroup(it) to chunk } }
  .groupBy({ it.first }, { it.second })
  .mapValues { (prefix, group) ->
    filterRelevantEntriesForGroup(prefix.group, group.sortedWith(compareByDescending<E> { it.metadata.generated }.thenBy { it.sha256 }))
  }
  .filterValues { it.isNotEmpty() }
  .also { println("Collected ${it.size} index.json groups") }

/**
 * The rule comes from the first entry's layout, so this is sound only because every entry must
 * share one kind. The function throws when the kinds differ, when the group is empty, or when no
 * rule matches the prefix.
 */
private fun <E : CdnIndexJsonInfo> filterRelevantEntriesForGroup(indexPrefix: String, group: List<E>): List<E> {
  val kinds = group.map { it.metadata.kind }.distinct()
  if (kinds.size > 1) {
    throw IllegalArgumentException("There must be no different kinds but were: $kinds in $indexPrefix group $group")
  }

  return group.firstOrNull()?.metadata?.layout?.findIndexRule(indexPrefix)?.updateGroup(group) ?: throw IllegalArgumentException("There must be an index rule for $indexPrefix: $kinds group $group")
}
