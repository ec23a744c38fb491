/*
 * Builds list.json content by reducing each index.json.xz key to its folder and making it relative
 * to a base prefix. The names are then deduplicated, sorted and written as a pretty-printed
 * "names" array with list_version 1. generateListJsonUpload xz-packs that content into an upload
 * at targetDir/list.json.xz. planListJsonFiles groups entries by parent folder, so each group can
 * feed one list.
 */
package com.intellij.indexing.shared.cdn

import com.fasterxml.jackson.databind.ObjectMapper

const val LIST_JSON_XZ_PATH = "/list.json.xz"

private fun CdnIndexJsonEntry.getTargetFolder(): String {
  val s = key.removeSuffix("/index.json.xz")
  return s.trim('/')
}

private fun CdnIndexJsonEntry.getTargetParentFolder(): String? {
  val idx = getTargetFolder().lastIndexOf('/')
  // A top-level folder such as "a" has no parent and yields null; "a/b/c" yields "a/b".
  return if (idx <= 0) null else getTargetFolder().substring(0, idx)
}

fun generateListJsonContent(basePrefix: String, indexes: Collection<CdnIndexJsonEntry>): ByteArray {
  val om = ObjectMapper()
  val root = om.createObjectNode()
  root.put("list_version", "1")
  val entries = root.putArray("names")

  val names = indexes.map {
    val targetFolder = it.getTargetFolder()
    return@map targetFolder.removePrefix(basePrefix).trim('/')
  }
    .toSortedSet() // remove duplicates and sort alphabetically

  //check names items to make sure there is only a single segment
  names.forEach {
    // Only direct children of basePrefix pass; with prefix "a", folder "a/b/c" leaves "b/c" and
    // fails here.
    require(!it.contains('/')) { "path must not contain slashes, but was $it for $indexes" }
  }

  names.forEach(entries::add)

  return om.writerWithDefaultPrettyPrinter().writeValueAsBytes(root)
}

fun generateListJsonUpload(
  compressor: SharedIndexesXZCompressorSettings,
  targetDir: String,
  indexes: Collection<CdnIndexJsonEntry>
) = CdnUploadListJsonEntry(CdnUploadDataEntry(
  path = "$targetDir/list.json.xz",
  contentType = "application/xz") {
  xzPacked(generateListJsonContent(targetDir, indexes), compressor)
})

fun <E: CdnIndexJsonEntry> planListJsonFiles(
  indexJsonFiles: Iterable<E>
): Map<String, List<E>> =
  indexJsonFiles
    .mapNotNull { entry -> entry.getTargetParentFolder()?.let { it to entry } }
    .groupBy({ it.first }, { it.second })
