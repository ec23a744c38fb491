package com.intellij.extras.common.http

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest
import okhttp3.OkHttpClient
import okhttp3.Request

fun newClient(): OkHttpClient = OkHttpClient()

/**
 * Stops the client's threads and drops its pooled connections.
 */
fun closeClient(client: OkHttpClient) {
  client.dispatcher.executorService.shutdown()
  client.connectionPool.evictAll()
}

/**
 * Downloads [url] into [target], sending this string as the User-Agent, then checks [size] and [sha256] where
 * they are given. Throws on a failed request or check.
 */
fun String.downloadFile(url: String, sha256: String?, size: Long?, target: Path) {
  val client = newClient()
  try {
    val request = Request.Builder().url(url).header("User-Agent", this).build()
    client.newCall(request).execute().use { response ->
      check(response.isSuccessful) { "Failed to download $url: HTTP ${response.code}" }
      target.parent?.let { Files.createDirectories(it) }
      response.body!!.byteStream().use { Files.copy(it, target, StandardCopyOption.REPLACE_EXISTING) }
    }
  }
  finally {
    closeClient(client)
  }
  if (size != null) checkSize(size, target)
  if (sha256 != null) checkSha256(sha256, target)
}

fun checkSize(size: Long, path: Path) {
  val actual = Files.size(path)
  check(actual == size) { "Size of $path is $actual bytes, expected $size" }
}

/**
 * Compares the file's SHA-256 with [sha256] (hex, any case).
 */
fun checkSha256(sha256: String, path: Path) {
  val digest = MessageDigest.getInstance("SHA-256")
  DigestInputStream(Files.newInputStream(path), digest).use { it.transferTo(OutputStream.nullOutputStream()) }
  val actual = digest.digest().joinToString("") { "%02x".format(it) }
  check(actual.equals(sha256, ignoreCase = true)) { "SHA-256 of $path is $actual, expected $sha256" }
}
