package com.intellij.indexing.shared.download

import java.net.URI
import java.util.Locale

class PermanentAuthExtensionProvider : PermanentAuthExtensionBase {
  override fun newAuthExtension(params: SharedIndexAuthParams): SharedIndexDownloadAuthExtension {
    // Without an explicit token name, the lower-cased host of the URL is used, then the URL itself
    val tokenName = params.params["tokenName"]?.trim()?.lowercase(Locale.getDefault())
                    ?: runCatching { URI.create(params.url).host.lowercase(Locale.getDefault()) }.getOrNull()
                    ?: params.url
    // Blank header names and prefixes fall back to the defaults. The default prefix keeps its
    // trailing space so the header reads "Bearer <token>".
    val headerName = params.params["headerName"]?.takeIf { it.isNotBlank() } ?: "Authorization"
    val prefix = params.params["tokenPrefix"]?.takeIf { it.isNotBlank() } ?: "Bearer "
    return PermanentAuthExtension(tokenName, headerName, prefix)
  }
}
