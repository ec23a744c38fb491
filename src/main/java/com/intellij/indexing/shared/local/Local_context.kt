/*
 * Builds a CdnContext that joins entry keys onto a base URL and loads many entries concurrently,
 * blocking the caller until every entry has been downloaded and processed.
 */
package com.intellij.indexing.shared.local

import com.intellij.indexing.shared.cdn.CdnContext
import com.intellij.indexing.shared.cdn.CdnEntry
import com.intellij.indexing.shared.cdn.snapshot.DownloadableEntry
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.toList

fun createContext(baseUrl: String): CdnContext =
  object : CdnContext {
    // Whitespace and trailing slashes on the base and leading slashes on the key are dropped, so
    // base " x/ " with key "/k" yields "x/k" with exactly one separator.
    override fun downloadUrl(entry: CdnEntry): String =
      "${baseUrl.trim().trimEnd('/')}/${entry.key.trimStart('/')}"

    override fun <E, R> loadContent(
      entries: Collection<E>,
      entry: (E) -> DownloadableEntry,
      processor: (E, ByteArray) -> R,
    ): Collection<R> =
      runBlocking(Dispatchers.Default) {
        // The flow finishes only after every launched child completes, and a failure in any load
        // or processor cancels the rest and is rethrown from runBlocking.
        coroutineScope {
          // Each entry is loaded on the IO dispatcher and processed on the default one; results are collected in completion order.
          channelFlow {
            entries.forEach { e ->
              launch(Dispatchers.IO) {
                val content = entry(e).loadContent()
                send(withContext(Dispatchers.Default) { processor(e, content) })
              }
            }
          }.toList()
        }
      }
  }
