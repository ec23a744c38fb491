/*
 * Sends a stored token as one request header for shared index downloads. checkAuthenticated
 * collects the suggestion URLs, registers a password under tokenName for them in
 * PermanentTokensState, then ensures the token with params that carry the header builder and the
 * completion callback. tryGenerateToken only reads an already stored token and builds the same
 * header map.
 */
package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.download.permanentToken.PermanentTokenEnsureParams
import com.intellij.indexing.shared.download.permanentToken.PermanentTokensState
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator

/**
 * Authentication extension that sends a fixed token (i.e., API key) in a request header.
 *
 * The header is [headerName] and its value is [tokenPrefix] followed by the stored token.
 */
internal class PermanentAuthExtension(
  val tokenName: String,
  val headerName: String,
  val tokenPrefix: String,
) : SharedIndexDownloadAuthExtension, PermanentAuthExtensionBase {
  override fun checkAuthenticated(
    presentableReason: String,
    suggestions: List<SharedIndexSuggestion>,
    indicator: ProgressIndicator,
    lifetime: Disposable,
    onAuthCompleted: () -> Unit,
  ) {
    val urls = suggestions.map { it.url }.toSortedSet()
    val testUrl = suggestions.mapNotNull { it.testConnectionUrl }.firstOrNull()

    // With no suggestions it returns at once and onAuthCompleted is never called.
    val host = urls.firstOrNull() ?: return

    val service = service<PermanentTokensState>()
    val ensureParams = PermanentTokenEnsureParams(
      lifetime,
      host.trimEnd('/'),
      testUrl,
      { passwordToHeaders(it) },
      onAuthCompleted,
    )

    val token = service.definePassword(tokenName, urls)
    token.ensureToken(ensureParams, indicator)
  }

  override fun tryGenerateToken(
    feedUrl: String,
    indicator: ProgressIndicator,
  ): Map<String, String>? {
    val service = service<PermanentTokensState>()
    val wrapper = service.findPassword(tokenName) ?: return null
    // Returns null when no password is registered under tokenName or it holds no token.
    val password = wrapper.readToken() ?: return null
    return passwordToHeaders(password)
  }

  private fun passwordToHeaders(token: String): Map<String, String> {
    // For example, headerName "Authorization", prefix "Bearer " and token "abc" give
    // "Authorization" to "Bearer abc".
    return mapOf(headerName to tokenPrefix + token)
  }
}
