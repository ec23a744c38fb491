/*
 * Holds the persisted download history entries and finds one by index id and kind, through a map
 * rebuilt lazily from the entry list.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.components.BaseState
import com.intellij.util.xmlb.annotations.XCollection

internal class IndexDownloadHistoryState : BaseState() {
  private var myLookupModificationId = -1L
  private var myLookup: Map<String, IndexDownloadHistoryEntry> = emptyMap()

  @get:XCollection
  val entries: MutableList<IndexDownloadHistoryEntry> by list()

  fun filterEntry(indexId: SharedIndexId): IndexDownloadHistoryEntry? {
    return toLookup()[key(indexId)]
  }

  private fun toLookup(): Map<String, IndexDownloadHistoryEntry> {
    // The map is rebuilt only when the modification count differs from the one recorded at the
    // last build. removeEntry bumps the count, so the next lookup no longer finds the removed
    // entry.
    return if (myLookupModificationId == this.modificationCount) myLookup
    else {
      // If two entries share id and kind, the later one in the list wins.
      val lookup = entries.associateByTo(LinkedHashMap(), ::key)
      myLookup = lookup
      myLookupModificationId = this.modificationCount
      lookup
    }
  }

  fun removeEntry(candidate: IndexDownloadHistoryEntry) {
    entries.remove(candidate)
    this.intIncrementModificationCount()
  }

  private fun key(entry: IndexDownloadHistoryEntry): String {
    return "${entry.indexId}\$\$${entry.indexKind}"
  }

  /**
   * Must match the entry key format, or filterEntry finds nothing.
   */
  private fun key(indexId: SharedIndexId): String = "${indexId.indexId}\$\$${indexId.kind}"

}
