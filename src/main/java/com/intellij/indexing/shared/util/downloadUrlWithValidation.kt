/*
 * Downloads a packed index in chunks, counting and hashing the packed bytes as they stream past
 * while their decompressed form is written to the target file. Once the download returns, both the
 * byte count and the digest are checked against what the caller expects. Any failure in the
 * download, the decompression or either check deletes the target and rethrows.
 */
package com.intellij.indexing.shared.util

import com.intellij.indexing.shared.download.SharedIndexCompression
import com.intellij.openapi.progress.ProgressIndicator
import java.io.FilterInputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import java.security.DigestInputStream
import java.security.MessageDigest

private const val DOWNLOAD_CHUNK_BYTES = 8 * 1024 * 1024
private const val DOWNLOAD_THREADS = 4

/**
 * Downloads [url] (sending [headers]) unpacked by [compression] into [targetFile]. What the server sends must be
 * [expectedSize] bytes with the SHA-256 [sha256] (hex); otherwise the target is deleted and an IOException is thrown.
 * Returns the unpacked size.
 */
@Throws(IOException::class)
fun downloadUrlWithValidation(url: String,
                              targetFile: Path,
                              expectedSize: Long,
                              sha256: String,
                              headers: Map<String, String>,
                              compression: SharedIndexCompression,
                              indicator: ProgressIndicator): Long {
  val digest = MessageDigest.getInstance("SHA-256")
  var packedSize = 0L
  try {
    // The digest and packedSize are shared with the stream below, so they are read only after
    // download has returned.
    ChunkedDownloader(DOWNLOAD_CHUNK_BYTES, DOWNLOAD_THREADS).download(url, headers, expectedSize, indicator) { input ->
      val packed = object : FilterInputStream(DigestInputStream(input, digest)) {
        override fun read(): Int = super.read().also { if (it >= 0) packedSize++ }

        override fun read(b: ByteArray, off: Int, len: Int): Int = super.read(b, off, len).also { if (it > 0) packedSize += it }

        // close is a no-op so the stream stays readable for the drain below, whatever closes it
        // during decompression.
        override fun close() {}
      }
      Files.copy(compression.decompressingStream(packed), targetFile, StandardCopyOption.REPLACE_EXISTING)
      // Decompression may stop before the packed end; draining the rest keeps the count and the
      // SHA-256 over every packed byte.
      packed.transferTo(OutputStream.nullOutputStream())
    }
    if (packedSize != expectedSize) {
      throw IOException("Downloaded $packedSize bytes from $url, expected $expectedSize")
    }
    val actualSha256 = digest.digest().toHex()
    if (!actualSha256.equals(sha256, ignoreCase = true)) {
      throw IOException("SHA-256 of $url is $actualSha256, expected $sha256")
    }
  }
  catch (t: Throwable) {
    Files.deleteIfExists(targetFile)
    throw t
  }
  return Files.size(targetFile)
}
