package com.intellij.indexing.shared.download

/** Whether a shared index URL is worth a lookup. */
enum class SharedIndexUrlDecision {
  PROCESS, SKIP
}

/** What a `list.json.xz` says about the URLs under its folder. */
interface SharedIndexListLookupResult {
  fun testUrl(request: SharedIndexLookupRequest, url: String): SharedIndexUrlDecision
}

/** The answer when no usable list could be had: every URL is skipped. */
val rejectAllListLookupResult: SharedIndexListLookupResult = object : SharedIndexListLookupResult {
  override fun testUrl(request: SharedIndexLookupRequest, url: String) = SharedIndexUrlDecision.SKIP

  override fun toString() = "reject all"
}

/**
 * A URL under [listUrl] is processed when its folder directly under [listUrl] is one of the listed [siblings]; any
 * other URL is skipped.
 */
class UrlSiblingsChecker(private val listUrl: String, private val siblings: Set<String>) : SharedIndexListLookupResult {
  override fun testUrl(request: SharedIndexLookupRequest, url: String): SharedIndexUrlDecision {
    val base = listUrl.trim('/') + "/"
    val rest = url.trim('/').takeIf { it.startsWith(base) }?.removePrefix(base) ?: return SharedIndexUrlDecision.SKIP
    return if (rest.substringBefore('/') in siblings) SharedIndexUrlDecision.PROCESS else SharedIndexUrlDecision.SKIP
  }

  override fun toString() = "UrlSiblingsChecker($listUrl, $siblings)"
}
