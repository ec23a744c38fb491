package com.intellij.indexing.shared.cdn

import com.intellij.indexing.shared.cdn.snapshot.DownloadableEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.toList

interface CdnContext {
  fun downloadUrl(entry: CdnEntry): String

  val xzCompressorSettings: SharedIndexesXZCompressorSettings
    get() = SharedIndexesXZCompressorSettings.useLightCompression()

  /**
   * Results arrive in completion order, not in the order of entries, and an empty collection gives
   * an empty result.
   */
  fun <E, R> loadContent(entries: Collection<E>,
                         entry: (E) -> DownloadableEntry,
                         processor: (E, ByteArray) -> R): Collection<R> {
    // Blocks the calling thread until every entry is done. A failure in any download or processor
    // cancels the rest and is rethrown here.
    return runBlocking(Dispatchers.Default) {
      coroutineScope {
        channelFlow {
          for (e in entries) {
            // Every entry starts at once, bounded only by the IO dispatcher.
            launch(Dispatchers.IO) {
              // download on IO, process the bytes on the default dispatcher
              val loadContents = entry(e).loadContent()
              send(withContext(Dispatchers.Default) { processor(e, loadContents) })
            }
          }
        }.toList()
      }
    }
  }
}
