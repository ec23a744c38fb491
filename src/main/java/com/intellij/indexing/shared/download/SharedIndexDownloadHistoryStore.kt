package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.platform.impl.SharedIndexChunkConfiguration
import com.intellij.openapi.components.BaseState
import com.intellij.openapi.components.Service

/**
 * One download: the index [indexId] of [indexKind] came as chunk [chunkUniqueId] of [size] bytes.
 */
internal class IndexDownloadHistoryEntry : BaseState() {
  var indexId by string()
  var indexKind by string()
  var chunkUniqueId by string()
  var size by property(0L)
}

/**
 * The last download of each shared index: a download makes no sense while the chunk it brought is attached.
 */
@Service
internal class SharedIndexDownloadHistoryStore {
  private val state = IndexDownloadHistoryState()

  @Synchronized
  fun isDownloadMakeSenseFor(id: SharedIndexId): Boolean {
    val entry = state.filterEntry(id) ?: return true
    val chunkId = entry.chunkUniqueId
    if (chunkId != null && SharedIndexChunkConfiguration.getInstance().isChunkAttached(chunkId)) return false
    state.removeEntry(entry)
    return true
  }

  @Synchronized
  fun updateLastDownload(ids: List<SharedIndexId>, chunkUniqueId: String, size: Long) {
    for (id in ids) {
      state.filterEntry(id)?.let { state.removeEntry(it) }
      state.entries.add(IndexDownloadHistoryEntry().also {
        it.indexId = id.indexId
        it.indexKind = id.kind
        it.chunkUniqueId = chunkUniqueId
        it.size = size
      })
      state.intIncrementModificationCount()
    }
  }
}
