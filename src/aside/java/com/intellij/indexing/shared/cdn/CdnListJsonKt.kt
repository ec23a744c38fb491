/*
 * Builds the list.json uploads for groups of index snapshot entries. planListFilesUpload groups
 * the snapshot's known index entries by the parent of their target folder. It passes each group to
 * generateListJsonUpload, which builds one JSON body and derives the plain, xz and sha256 upload
 * entries from it.
 */
package com.intellij.indexing.shared.cdn

import com.fasterxml.jackson.databind.ObjectMapper

/**
 * Determines correct `list.json` content for the list of indexes. The list does not actually check whether
 * the entry exists and points to actual file.
 *
 * `list.json` contains the sorted names of the indexes, relative to [basePrefix].
 */
fun generateListJsonContent(basePrefix: String, indexes: Collection<CdnSnapshotIndexJsonEntry>): ByteArray {
  val om = ObjectMapper()
  val root = om.createObjectNode()
  root.put("list_version", "1")
  val entries = root.putArray("names")

  // Names are cut down to paths relative to basePrefix and then deduplicated and sorted. For
  // example, prefix "a/b" with folder "a/b/c" gives "c".
  for (idx in indexes.map { it.getTargetFolder().removePrefix(basePrefix).trim('/') }.toSortedSet()) {
    require('/' !in idx) { "path must not contain slashes, but was $idx for $indexes" }
    entries.add(idx)
  }

  return om.writerWithDefaultPrettyPrinter().writeValueAsBytes(root)
}

/**
 * The three keys must reduce to the same folder, or the set holds more than one value and an error
 * is thrown.
 */
private fun CdnSnapshotIndexJsonEntry.getTargetFolder() = setOf(
  jsonEntry.key.removeSuffix("/index.json"),
  jsonSha256.key.removeSuffix("/index.json.sha256"),
  jsonXzEntry.key.removeSuffix("/index.json.xz"),
).singleOrNull()?.trim('/') ?: error("Inconsistent paths for the entry: $this")

private fun CdnSnapshotIndexJsonEntry.getTargetParentFolder() = getTargetFolder().lastIndexOf('/').let {
  // An index of 0 or less means there is no slash, or only a leading one. That gives null, so
  // top-level folders get no list.json group.
  if (it <= 0) null else getTargetFolder().substring(0, it)
}

fun generateListJsonUpload(targetDir: String, indexes: Collection<CdnSnapshotIndexJsonEntry>): JsonUploadEntry {
  // The lazy value lets the three entries share one rendering, which is built only when an entry
  // first asks for it.
  val listJson by lazy { generateListJsonContent(targetDir, indexes) }
  return JsonUploadEntry(
    listJsonEntry = CdnUploadEntry.dataEntry("$targetDir/list.json", "application/json") { listJson },
    listJsonXzEntry = CdnUploadEntry.dataEntry("$targetDir/list.json.xz", "application/xz") { listJson.xzPacked() },
    listJsonSha256Entry = CdnUploadEntry.dataEntry("$targetDir/list.json.sha256", "text/plain") { listJson.sha256().toByteArray() },
  )
}

fun planListFilesUpload(snapshot: CdnSnapshot): CdnUpload {
  println("Computing list.json groups...")

  val tasks = snapshot.knownIndexJsonIndexes
    .mapNotNull { entry -> entry.getTargetParentFolder()?.let { it to entry } }
    .groupBy({ it.first }, { it.second })

  println("Collected ${tasks.size} list.json groups")

  return planJsonUpload(snapshot, tasks, snapshot.candidateEntries().candidateListJsonEntries) { key, indexes -> generateListJsonUpload(key, indexes) }
}
