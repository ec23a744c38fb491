package com.intellij.indexing.shared.download

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.components.service
import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.util.io.HttpRequests
import org.tukaani.xz.XZInputStream

/**
 * Fetches the JSON documents of a shared index feed (`index.json.xz`, `list.json.xz`).
 */
internal object SharedIndexDownloadJson {
  private val mapper = ObjectMapper()

  /** GETs [url] with the request's auth headers and reads it as XZ-packed JSON; null when it can't be had. */
  fun downloadJsonXz(request: SharedIndexLookupRequest, url: String, indicator: ProgressIndicator): ObjectNode? {
    val headers = service<SharedIndexAuthHolder>().resolveHeaders(url, request, indicator)
    return handleHttpDownloadExceptions(request, url) {
      indicator.checkCanceled()
      HttpRequests.request(url)
        .tuner { connection -> headers.forEach { (name, value) -> connection.addRequestProperty(name, value) } }
        .throwStatusCodeException(true)
        .connect { XZInputStream(it.inputStream).use { input -> mapper.readTree(input) as? ObjectNode } }
    }
  }
}
