package com.intellij.indexing.shared.download

import com.intellij.openapi.progress.ProgressIndicator

/**
 * A shared index that a [SharedIndexSuggester] proposes to download.
 */
interface SharedIndexSuggestion {
  val sharedIndexId: SharedIndexId

  /** The feed the index comes from; auth extensions ask for its token. */
  val url: String
    get() = sharedIndexId.baseUrl

  /** A URL an auth extension may try a token on, if any. */
  val testConnectionUrl: String?
    get() = null

  /** The lookup request of this suggestion, or null when there is nothing to look up. */
  fun resolveRequest(indicator: ProgressIndicator): SharedIndexLookupRequest?
}

/** The consent decision that covers the suggestion: the one for its kind and feed. */
fun SharedIndexSuggestion.toKey(): IndexDownloadConsentDecisionKey = IndexDownloadConsentDecisionKey(sharedIndexId.kind, url)
