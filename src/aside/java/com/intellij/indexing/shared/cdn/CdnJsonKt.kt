/*
 * Runs a generator for each JSON target in parallel and sorts the results into new and unchanged
 * uploads by checksum. It then marks earlier JSON files that are no longer produced for removal.
 */
package com.intellij.indexing.shared.cdn

import kotlin.streams.toList

internal fun <Y : Any> planJsonUpload(snapshot: CdnSnapshot,
                                      tasks: Map<String, Y>,
                                      candidateJsonEntries: Set<CdnSnapshotEntry>,
                                      generateJsonUpload: (String, Y) -> JsonUploadEntry): CdnUpload {
  val newEntries = mutableListOf<CdnUploadEntry>()
  val oldEntries = mutableListOf<CdnUploadEntry>()

  val predicate = contentsPredicate(snapshot)

  // The parallel workers only pick a list. The lists are filled in forEach after toList, so they
  // are never touched from the parallel threads.
  tasks.entries.parallelStream().map { (targetKey, indexes) ->
    val uploads = generateJsonUpload(targetKey, indexes)
    (if (predicate.hasSameEntry(uploads.sha256)) oldEntries else newEntries) to uploads
  }.toList().forEach { (target, data) ->
    target.addAll(data)
  }

  // Unchanged uploads still count as kept, so a file whose content already exists is neither among
  // the new uploads nor removed.
  val keysToKeep = (newEntries + oldEntries).map { it.key }.toSet()
  val obsoleteIndexEntries = candidateJsonEntries.filter { it.key !in keysToKeep }

  println("Collected ${newEntries.size} new entries and ${obsoleteIndexEntries.size} will be removed")

  return newCdnUpload(newEntries, obsoleteIndexEntries)
}
