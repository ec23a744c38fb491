/*
 * Plans a JSON upload: generates one upload per task, uploads only those whose sha256 entry the
 * snapshot lacks, and removes candidate JSON entries whose keys no task produced.
 */
package com.intellij.indexing.shared.cdn

import kotlin.streams.toList

fun <Y> planJsonUpload(
  snapshot: CdnSnapshot,
  tasks: Map<String, Y>,
  candidateJsonEntries: MutableSet<CdnSnapshotEntry>,
  generateJsonUpload: (String, Y) -> JsonUploadEntry,
): CdnUpload {
  val newEntries = mutableListOf<CdnUploadEntry>()
  val oldEntries = mutableListOf<CdnUploadEntry>()

  val predicate = snapshot.contentsPredicate()
  // Tasks are generated and classified in parallel, but the list is filled only after toList, so
  // the mutable lists are never touched from several threads.
  for ((targetEntries, data) in tasks.entries.parallelStream().map { (targetKey, indexes) ->
    val uploads = generateJsonUpload(targetKey, indexes)
    (if (predicate.hasSameEntry(uploads.sha256)) oldEntries else newEntries) to uploads
  }.toList()) {
    targetEntries.addAll(data)
  }

  val keysToKeep = (newEntries + oldEntries).map { it.key }.toSet()
  // Unchanged uploads still count as kept, so only keys no task produces are removed.
  val obsoleteIndexEntries = candidateJsonEntries.filter { it.key !in keysToKeep }
  println("Collected ${newEntries.size} new entries and ${obsoleteIndexEntries.size} will be removed")
  return newCdnUpload(
    newEntries = newEntries,
    removeEntries = obsoleteIndexEntries
  )
}
