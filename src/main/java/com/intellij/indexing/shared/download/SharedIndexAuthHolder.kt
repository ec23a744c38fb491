/*
 * Supplies HTTP headers for a shared index request from the auth extension its auth id names. It
 * returns no headers when the request has no auth id. A missing extension, failed token generation
 * or null result becomes a SharedIndexAuthException.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.openapi.progress.ProgressIndicator

@Service
internal class SharedIndexAuthHolder {
  fun resolveHeaders(fullRequestUrl: String, request: SharedIndexLookupRequest, indicator: ProgressIndicator): Map<String, String> {
    val authId = request.authId ?: return emptyMap()

    val authExtension = resolveIndexDownloadAuthExtension(authId)
    if (authExtension == null) {
      throw SharedIndexAuthException("Failed to find the shared index auth extension '${authId}'")
    }
    // The indeterminate flag is saved and restored by hand alongside pushState/popState, so the
    // extension may change the indicator freely.
    val indicatorWasIndeterminate = indicator.isIndeterminate
    indicator.pushState()
    val headers = try {
      authExtension.tryGenerateToken(fullRequestUrl, indicator)
    }
    catch (t: Throwable) {
      // Cancellation and other control-flow exceptions pass through. Other errors are logged and
      // then reported as an auth exception below.
      if (t is ControlFlowException) throw t
      downloadLogger.warn("Failed to get shared indexes request headers from the auth extension '${authId}' for $fullRequestUrl and $request. ${t.message}", t)
      null
    }
    finally {
      indicator.isIndeterminate = indicatorWasIndeterminate
      indicator.popState()
    }

    if (headers == null) {
      throw SharedIndexAuthException("Failed to get shared indexes request headers from the auth extension '${authId}' for $fullRequestUrl and $request")
    }
    return headers
  }
}
