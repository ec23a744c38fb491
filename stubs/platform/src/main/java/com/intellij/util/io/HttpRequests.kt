// Stand-in for the IDE platform's HttpRequests: GET requests over java.net.URLConnection (an optional byte
// range, headers set by a tuner); with throwStatusCodeException a status of 400 or more throws HttpStatusException.
package com.intellij.util.io

import com.intellij.openapi.application.ApplicationInfo
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.net.URLConnection

object HttpRequests {
  fun interface ConnectionTuner {
    fun tune(connection: URLConnection)
  }

  fun interface RequestProcessor<T> {
    fun process(request: Request): T
  }

  class Request(private val connection: URLConnection) {
    val inputStream: InputStream
      get() = connection.getInputStream()
  }

  class HttpStatusException(message: String, val statusCode: Int) : IOException(message)

  class RequestBuilder(private val url: String, private val range: String?) {
    private var tuner: ConnectionTuner? = null
    private var accept: String? = null
    private var userAgent: String? = null
    private var throwStatusCodeException = true

    fun productNameAsUserAgent(): RequestBuilder = apply { userAgent = "IntelliJ/${ApplicationInfo.getInstance().build.asString()}" }

    fun tuner(tuner: ConnectionTuner): RequestBuilder = apply { this.tuner = tuner }

    fun accept(mimeTypes: String): RequestBuilder = apply { accept = mimeTypes }

    fun throwStatusCodeException(value: Boolean): RequestBuilder = apply { throwStatusCodeException = value }

    fun <T> connect(processor: RequestProcessor<T>): T {
      // No timeouts are set here, so URLConnection's default of waiting indefinitely applies
      // unless the tuner sets them; the platform's HttpRequests sets connect and read timeouts by
      // default.
      val connection = URI(url).toURL().openConnection()
      range?.let { connection.setRequestProperty("Range", "bytes=$it") }
      accept?.let { connection.setRequestProperty("Accept", it) }
      userAgent?.let { connection.setRequestProperty("User-Agent", it) }
      tuner?.tune(connection)
      try {
        if (connection is HttpURLConnection && throwStatusCodeException && connection.responseCode >= 400) {
          throw HttpStatusException("Request failed with status code ${connection.responseCode}", connection.responseCode)
        }
        return processor.process(Request(connection))
      }
      finally {
        (connection as? HttpURLConnection)?.disconnect()
      }
    }
  }

  @JvmStatic
  fun request(url: String): RequestBuilder = RequestBuilder(url, null)

  /** A request of the bytes [range] (`first-last`, inclusive) of [url]. */
  @JvmStatic
  fun requestWithRange(url: String, range: String): RequestBuilder = RequestBuilder(url, range)
}
