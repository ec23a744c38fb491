/*
 * Finds a downloadable pre-built shared index for a lookup request and the running IDE's
 * infrastructure version. Results are memoised per request in a network cache, and an entry is
 * reused only while its stored IDE version still matches. On a miss, each candidate URL from
 * SharedIndexListLookup gets its compressed index.json.xz downloaded and parsed into candidates,
 * and the first URL yielding a compatible candidate wins. Each URL gets an equal slice of the
 * progress indicator, whose state is restored afterwards. invalidateCaches clears both this cache
 * and the list lookup's cache.
 */
package com.intellij.indexing.shared.download

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.common.annotations.VisibleForTesting
import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import com.intellij.openapi.components.service
import com.intellij.openapi.components.serviceIfCreated
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.progress.ProgressIndicatorForCollections
import java.net.URI
import java.time.Instant

class SharedIndexLookup {

  fun lookupSharedIndex(request: SharedIndexLookupRequest,
                        ideVersion: SharedIndexInfrastructureVersion,
                        indicator: ProgressIndicator): SharedIndexLookupResult? {
    // A cached entry is reused only if it was computed for the same IDE version; otherwise it is
    // recomputed. The result is the entry's value, which can itself be null when nothing matched
    // or the lookup failed.
    return cache.lookupOrCompute(request, indicator, { it.ideVersion == ideVersion }) {
      CacheEntry(ideVersion, it.now, runCatching {
        lookupSharedIndexWithoutCache(request, ideVersion, indicator)
      }.getOrElse {
        // Cancellation and authentication failures are rethrown instead of being turned into a
        // null entry, so callers can react to them.
        when (it) {
          is ControlFlowException -> throw it
          is SharedIndexAuthException -> throw it
          else -> {
            // Checking cancellation first makes an error caused by cancellation surface as
            // cancellation rather than as a logged, cached miss.
            indicator.checkCanceled()
            // An error happened while trying to look up the index. Ignore this index and continue
            downloadLogger.warn("Failed to lookup shared index for $request. ${it.message}", it)
            null
          }
        }
      })
    }?.value
  }

  private fun lookupSharedIndexWithoutCache(request: SharedIndexLookupRequest,
                                            ourVersion: SharedIndexInfrastructureVersion,
                                            indicator: ProgressIndicator): SharedIndexLookupResult? {
    return lookupSharedIndexWithoutCache(request, indicator) { _, results ->
      val bestSuitableIndex = SharedIndexMetadata.selectBestSuitableIndex(ourVersion, results)
      // The full candidate dump is built only when tracing is on and no candidate fits, numbering
      // candidates from 1.
      if (bestSuitableIndex == null && downloadLogger.isTraceEnabled)
        downloadLogger.trace(buildString {
          appendLine("Among ${results.size} candidate indexes no one is compatible with current IDE")
          appendLine("Current IDE version:")
          appendLine("    $ourVersion")
          appendLine("Candidates:")
          results.forEachIndexed { i, item ->
            appendLine("${i + 1}) Result : $item")
            appendLine("${i + 1}) Version: ${item.indexVersion}")
          }
        })
      bestSuitableIndex
    }
  }

  /**
   * @return the first non-null value returned by [matchItem] or null
   */
  fun <T : Any> lookupSharedIndexWithoutCache(request: SharedIndexLookupRequest,
                                              indicator: ProgressIndicator,
                                              matchItem: (String, List<SharedIndexLookupResult>) -> T?): T? {
    val listLookup = service<SharedIndexListLookup>()

    // With no URLs the method returns before touching the indicator's state.
    val urls = listLookup.collectUrlsToProcess(request, indicator)
    if (urls.isEmpty()) {
      downloadLogger.debug("No shared indexes are found for $request.")
      return null
    }

    // The indeterminate flag and pushed state are restored in the finally block, including on the
    // early return and on cancellation.
    val wasIndeterminate = indicator.isIndeterminate
    indicator.pushState()
    try {
      indicator.setIndeterminate(false)
      indicator.checkCanceled()
      val size = urls.size.toDouble()

      for ((index, url) in urls.withIndex()) {
        indicator.checkCanceled()
        // With 4 URLs, the URL at index 1 drives the sub-range 0.25 to 0.5.
        val lowerBound = index / size
        val upperBound = (index + 1) / size
        indicator.fraction = lowerBound
        val prevText = indicator.text
        val prevText2 = indicator.text2
        val subIndicator = ProgressIndicatorForCollections.scaleFraction(indicator, lowerBound, upperBound)
        subIndicator.text2 = url
        val indexUrl = "${url.trim('/')}/index.json.xz"
        val results = downloadIndexList(request, indexUrl, subIndicator)
        subIndicator.checkCanceled()
        val best = matchItem(url, results)
        if (best != null) {
          // Exiting early from cycle
          downloadLogger.info("Selected pre-built shared index $best from $url for $request")
          return best
        }

        // Texts are restored only when the URL gave no match; after a match, popState in the
        // finally block restores them.
        indicator.text = prevText
        indicator.text2 = prevText2
      }
      // This is reached only when no URL produced a match.
      indicator.fraction = 1.0
    }
    finally {
      indicator.setIndeterminate(wasIndeterminate)
      indicator.popState()
    }

    downloadLogger.debug("No suitable shared indexes are found for $request. " +
                         "The following ${urls.size} URLs were tried: ${urls.joinToString()}")

    return null
  }

  fun invalidateCaches() {
    serviceIfCreated<SharedIndexListLookup>()?.invalidateCaches()
    cache.invalidateCaches()
  }

  /**
   * The IDE version feeds the cache predicate, and the value is the lookup result or null.
   */
  private data class CacheEntry(
    val ideVersion: SharedIndexInfrastructureVersion,
    val computed: Instant,
    val value: SharedIndexLookupResult?
  )

  private class LookupCache : SharedIndexNetworkCache<SharedIndexLookupRequest, CacheEntry>()

  private val cache = LookupCache()

  @VisibleForTesting
  fun cacheSize(): Int {
    return cache.cacheSize()
  }

  companion object {
    /** or null on error */
    fun resolveRelativeUrl(indexUrl: String, relative: String): String? {
      // Absolute http, https and file URLs are returned unchanged.
      if (relative.startsWith("http://") || relative.startsWith("https://") || relative.startsWith("file:/")) {
        return relative
      }
      return runCatching {
        val resolved = URI.create(indexUrl.trimEnd('/')).resolve(relative)
        resolved.toURL().toExternalForm()
      }.getOrElse {
        downloadLogger.warn("Failed to resolve relative URL $relative with base $indexUrl")
        null
      }
    }
  }

  @VisibleForTesting
  fun downloadIndexList(
    request: SharedIndexLookupRequest,
    indexUrl: String,
    indicator: ProgressIndicator
  ): List<SharedIndexLookupResult> {
    // A failed or absent download yields no candidates rather than an error.
    val json = SharedIndexDownloadJson.downloadJsonXz(request, indexUrl, indicator) ?: return emptyList()
    return parseIndexList(json, indexUrl, request)
  }

  @VisibleForTesting
  fun parseIndexList(
    json: ObjectNode,
    indexUrl: String,
    request: SharedIndexLookupRequest
  ): List<SharedIndexLookupResult> {
    // Only list version "1" is accepted; a missing field is rejected too.
    val listVersion = json["list_version"]?.asText()
    if (listVersion != "1") {
      downloadLogger.trace("Index data version mismatch. The current version is $listVersion in $indexUrl for $request")
      return emptyList()
    }

    val entries = json["entries"] as? ArrayNode
    if (entries == null) {
      downloadLogger.trace("Index data format is incomplete. Missing 'entries' element in $indexUrl for $request")
      return emptyList()
    }

    // An entry is skipped silently if it is not an object, or lacks a resolvable url, sha256,
    // size, metadata object, known format or readable metadata.
    return entries.elements().asSequence().mapNotNull { entryNode ->
      val entry = entryNode as? ObjectNode ?: return@mapNotNull null
      val url = entry["url"]?.asText()?.let { resolveRelativeUrl(indexUrl, it) } ?: return@mapNotNull null
      val sha256 = entry["sha256"]?.asText() ?: return@mapNotNull null
      val size = entry["size"]?.asLong() ?: return@mapNotNull null
      val indexVersionJson = entry["metadata"] as? ObjectNode ?: return@mapNotNull null

      // Lineup is optional. A malformed lineup, such as one with a missing field, is logged at
      // info and becomes null without dropping the entry.
      val lineup = runCatching {
        (entry["lineup"] as? ObjectNode)?.let { lineupNode ->
          SharedIndexLineup(
            name = lineupNode["name"].asText(),
            creationStamp = lineupNode["creation_stamp"].asLong(),
            indexedFileCount = lineupNode["indexed_file_count"].asInt()
          )
        }
      }.onFailure(downloadLogger::info).getOrNull()

      SharedIndexLookupResult(
        request, url, sha256, size,
        SharedIndexCompression.findByType(entry["format"]?.asText()) ?: return@mapNotNull null,
        SharedIndexMetadata.tryReadSharedIndexMetadata(indexVersionJson) ?: return@mapNotNull null,
        lineup
      )
    }.toList()
  }
}
