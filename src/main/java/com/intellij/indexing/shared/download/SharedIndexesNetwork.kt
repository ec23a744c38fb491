/*
 * Runs a download action and turns each failure into a null result plus a log entry, so callers
 * only check for null. Connection and host-resolution failures log at debug, while timeouts and
 * other I/O errors log a warning that carries the stack trace only when debug logging is on.
 */
package com.intellij.indexing.shared.download

import com.intellij.openapi.diagnostic.ControlFlowException
import com.intellij.util.io.HttpRequests
import java.io.IOException
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketTimeoutException
import java.net.UnknownHostException

inline fun <T> handleHttpDownloadExceptions(request: Any, url: String, action: () -> T?): T? {
  try {
    return action()
  }
  catch (e: ConnectException) {
    downloadLogger.debug("Cannot connect to the host for $url for $request. ${e.message}", e)
  }
  catch (e: UnknownHostException) {
    downloadLogger.debug("Cannot resolve host for $url for $request. ${e.message}", e)
  }
  catch (e: SocketTimeoutException) {
    if (downloadLogger.isDebugEnabled) {
      downloadLogger.warn("Connection expired by timeout at $url for $request. Error: ${e.message}.", e)
    } else {
      downloadLogger.warn("Connection expired by timeout at $url for $request. Error: ${e.message}.")
    }
  }
  catch (e: HttpRequests.HttpStatusException) {
    // Status codes below 500 log at debug and codes from 500 up log at info, so a 404 goes to
    // debug and a 503 goes to info.
    if (e.statusCode < HttpURLConnection.HTTP_INTERNAL_ERROR) {
      downloadLogger.debug("No data available for $url for $request. ${e.statusCode}", e)
    } else {
      downloadLogger.info("No data available for $url for $request. ${e.statusCode}", e)
    }
  }
  catch (e: IOException) {
    if (downloadLogger.isDebugEnabled) {
      downloadLogger.warn("Failed to download $url for $request. Error: ${e.message ?: e.cause?.message ?: e.javaClass}", e)
    } else {
      downloadLogger.warn("Failed to download $url for $request. Error: ${e.message ?: e.cause?.message ?: e.javaClass}")
    }
  }
  catch (t: Throwable) {
    // ControlFlowException is rethrown so it keeps propagating instead of becoming a null result.
    if (t is ControlFlowException) throw t
    downloadLogger.warn("Failed to download $url due ${t.javaClass} for $request. Error: ${t.message ?: t.cause?.message ?: t.javaClass}")
  }
  return null
}
