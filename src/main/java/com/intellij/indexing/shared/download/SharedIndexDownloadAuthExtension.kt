/*
 * Authentication extension for shared-index downloads that also serves as its own provider,
 * returning itself for any auth params. The suggestion-aware checkAuthenticated falls back to the
 * deprecated overload, which throws unless overridden, so implementers must override one of the
 * two. tryGenerateToken gives headers for a feed URL, or null.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.Disposable
import com.intellij.openapi.progress.ProgressIndicator

interface SharedIndexDownloadAuthExtension: SharedIndexDownloadAuthProviderExtension {
  fun checkAuthenticated(
    presentableReason: String,
    suggestions: List<SharedIndexSuggestion>,
    indicator: ProgressIndicator,
    lifetime: Disposable,
    onAuthCompleted: () -> Unit
  ) {
    // The suggestions list is dropped when falling back to the older overload.
    @Suppress("DEPRECATION")
    checkAuthenticated(presentableReason, indicator, lifetime, onAuthCompleted)
  }

  @Deprecated(message = "Use method with urls parameter instead")
  fun checkAuthenticated(
    presentableReason: String,
    indicator: ProgressIndicator,
    lifetime: Disposable,
    onAuthCompleted: () -> Unit,
  ) {
    throw AbstractMethodError("Method checkAuthenticated is not implemented on ${this::class.java.name}")
  }

  fun tryGenerateToken(feedUrl: String, indicator: ProgressIndicator): Map<String, String>?

  override fun newAuthExtension(params: SharedIndexAuthParams): SharedIndexDownloadAuthExtension = this
}
