/*
 * Filters shared-index download URLs against per-directory list.json.xz files so that unlisted
 * URLs are skipped before download. collectUrlsToProcess groups URLs by their parent directory
 * with extractListBaseUrl. It then asks lookupListFor for a checker per directory and drops every
 * URL whose decision is SKIP. Checkers are cached per list URL in a shared network cache until
 * invalidateCaches is called.
 */
package com.intellij.indexing.shared.download

import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.google.common.annotations.VisibleForTesting
import com.intellij.openapi.components.Service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.util.registry.Registry
import com.intellij.util.castSafelyTo
import java.time.Instant

@Service
class SharedIndexListLookup {
  private data class ListLookupRequest(
    val listUrl: String,
  )

  /**
   * A null checker is treated by lookupListFor as reject-all.
   */
  data class ListLookupCacheEntry(
    val computed: Instant,
    val checker: SharedIndexListLookupResult?,
  )

  private val cache = object : SharedIndexNetworkCache<ListLookupRequest, ListLookupCacheEntry>() {}

  /**
   * URLs with no usable parent directory are dropped from the map, not grouped.
   */
  fun groupUrlsByListPaths(urls: List<String>) : Map<String, List<String>> {
    return urls.mapNotNull {
      val basePath = extractListBaseUrl(it) ?: return@mapNotNull null
      basePath to it
    }.groupBy({ it.first }, {it.second})
  }

  fun collectUrlsToProcess(request: SharedIndexLookupRequest, indicator: ProgressIndicator): List<String> {
    val urls = request.indexUrls()

    // Filtering applies only when both the request flag and the registry key are on; otherwise
    // every URL is returned unchanged.
    if (!request.useListJsonIndexToSkipUrls || !Registry.`is`("shared.indexes.use.cdn.list")) {
      return urls
    }

    val checkBases = groupUrlsByListPaths(urls)
    val skipUrls = HashSet<String>()

    for ((listBase, listUrls) in checkBases) {
      // Directories outside the request's base URL are never checked, so their URLs are always
      // kept.
      if (!listBase.startsWith(request.baseUrl())) {
        continue
      }

      val lookup = lookupListFor(request, indicator, listBase)
      for (url in listUrls) {
        if (lookup.testUrl(request, url) == SharedIndexUrlDecision.SKIP) {
          skipUrls.add(url)
          downloadLogger.debug("Shared index download URL $url is not listed, will be skipped")
        }
      }
    }

    // filterNot keeps the original order of the remaining URLs.
    return urls.filterNot { it in skipUrls }
  }

  fun extractListBaseUrl(url: String): String? {
    val trimmed = url.trim('/')
    val idx = trimmed.lastIndexOf('/')
    if (idx <= 0 || idx + 1 == trimmed.length) {
      return null
    }
    return trimmed.substring(0, idx).trim('/')
  }

  fun invalidateCaches() {
    cache.invalidateCaches()
  }

  @VisibleForTesting
  fun cacheSize(): Int = cache.cacheSize()

  fun lookupListFor(request: SharedIndexLookupRequest, indicator: ProgressIndicator, listUrl: String): SharedIndexListLookupResult {
    // The computed result is stored per listUrl, so later calls with the same list reuse it
    // without downloading again.
    val entry = cache.lookupOrCompute(ListLookupRequest(listUrl), indicator, computer = { scope ->

      val lookupUrl = listUrl.trim('/') + "/list.json.xz"

      val json = SharedIndexDownloadJson.downloadJsonXz(request, lookupUrl, indicator)
      val result =
        if (json == null) {
          // can't obtain list.json.xz
          // nothing to do, no internet connection
          downloadLogger.info("Failed to download the list of allowed URLs from $lookupUrl. It looks like there is no internet connection. The $request is skipped")
          // The reject-all result is cached like a real checker, so one failed download rejects
          // that directory's URLs until the caches are invalidated.
          rejectAllListLookupResult
        }
        else {
          val siblings = parseListJson(lookupUrl, request, json)
          if (siblings.isNullOrEmpty()) {
            downloadLogger.debug("Invalid data is downloaded as the list of allowed URLs from $lookupUrl. The $request is skipped")
            rejectAllListLookupResult
          }
          else {
            UrlSiblingsChecker(listUrl, siblings)
          }
        }

      ListLookupCacheEntry(computed = scope.now, checker = result)
    })
    // A missing entry or checker falls back to rejecting all URLs.
    return entry?.checker ?: rejectAllListLookupResult
  }

  private fun parseListJson(lookupUrl: String, request: SharedIndexLookupRequest, json: ObjectNode): Set<String>? {

    // Only version "1" is accepted; a missing field gives null and also fails.
    val version = json["list_version"]?.asText()
    if (version != "1") {
      downloadLogger.trace(
        "List Index data version mismatch. The current version is $version in $lookupUrl for $request")
      return null
    }

    // "names" must be a JSON array, whose element texts form the set of allowed sibling names;
    // anything else returns null.
    return json["names"].castSafelyTo<ArrayNode>()?.mapNotNull { it.asText() }?.toSet() ?: run {
      downloadLogger.trace("Index data format is incomplete. Missing 'entries' element in $lookupUrl for $request")
      return null
    }
  }
}
