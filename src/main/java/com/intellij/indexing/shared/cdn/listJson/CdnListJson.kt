/*
 * Builds per-directory list.json.xz uploads that name index.json.xz entries. buildListJsonGroups
 * keys entries by the grandparent of their path. generateListJsonContent writes one group's child
 * names, sorted and de-duplicated, as pretty-printed JSON with list_version 1.
 * generateListJsonUploadEntry XZ-packs that JSON into an upload at the group's list key.
 */
package com.intellij.indexing.shared.cdn.listJson

import com.fasterxml.jackson.databind.ObjectMapper
import com.intellij.indexing.shared.cdn.SharedIndexesXZCompressorSettings
import com.intellij.indexing.shared.cdn.indexJson.IndexJsonEntry
import com.intellij.indexing.shared.cdn.upload.CdnUploadDataEntry
import com.intellij.indexing.shared.cdn.xzPacked

const val LIST_JSON_XZ_PATH = "/list.json.xz"

/**
 * Strips the index.json.xz file name and the outer slashes, so "/a/b/c/index.json.xz" becomes
 * "a/b/c".
 */
private fun getParentKey(indexJson: IndexJsonEntry): String = indexJson.key
  .removeSuffix("/index.json.xz")
  .trim('/')

private fun getGrandParentKey(indexJson: IndexJsonEntry): String? {
  val idx = getParentKey(indexJson).lastIndexOf('/')
  // A parent with no slash, such as "c", has no grandparent, so the entry is left out of every
  // group, while "a/b/c" yields "a/b".
  if (idx <= 0) return null
  return getParentKey(indexJson).substring(0, idx)
}

private fun getIndexJsonParentName(group: CdnListJsonGroup, indexJson: IndexJsonEntry): String {
  val value = getParentKey(indexJson).removePrefix(group.group).trim('/')
  // Entries must sit one level below the group: under group "a/b", "a/b/c" gives "c", while
  // "a/b/c/d" fails here.
  require(!value.contains('/')) { "path must not contain slashes, but was $value for $indexJson" }
  return value
}

@Suppress("SameParameterValue")
fun generateListJsonContent(group: CdnListJsonGroup, indexJsons: Collection<IndexJsonEntry>): ByteArray {
  val om = ObjectMapper()
  om.createObjectNode().let { root ->
    root.put("list_version", "1")
    root.putArray("names").let { entries ->
      indexJsons
        .map { getIndexJsonParentName(group, it) }
        .toSortedSet()
        .forEach { entries.add(it) }
    }
    return om.writerWithDefaultPrettyPrinter().writeValueAsBytes(root)
  }
}

fun generateListJsonUploadEntry(
  compressor: SharedIndexesXZCompressorSettings,
  group: CdnListJsonGroup,
  indexJsons: Collection<IndexJsonEntry>
) = ListJsonUploadEntry(
  xz = CdnUploadDataEntry(
    key = group.listJsonKey,
    contentType = "application/xz"
  ) {
    generateListJsonContent(group, indexJsons).xzPacked(compressor)
  }
)

// Groups index.json entries by the grandparent path of their key; entries without one are skipped.
fun <E: IndexJsonEntry> buildListJsonGroups(
  indexJsons: Collection<E>
): Map<CdnListJsonGroup, List<E>> {
  val groups = indexJsons
    .mapNotNull { indexJson -> getGrandParentKey(indexJson)?.let {it to indexJson} }
    .groupBy({ CdnListJsonGroup(it.first) }, { it.second })
  println("Collected ${groups.size} list.json groups for ${indexJsons.size} index.json groups")
  return groups
}
