/*
 * Represents one listed S3 object as a downloadable entry and loads its bytes on the S3
 * dispatcher.
 */
package com.intellij.indexing.shared.cdn

import com.intellij.indexing.shared.cdn.snapshot.DownloadableEntry
import java.time.Instant
import kotlinx.coroutines.withContext
import software.amazon.awssdk.core.sync.ResponseTransformer
import software.amazon.awssdk.services.s3.model.S3Object

class S3CdnEntry internal constructor(private val s3: S3, o: S3Object) : DownloadableEntry {
  private val absoluteKey = o.key()
  /**
   * With root "idx", object "idx/a/b" yields key "a/b". With an empty root the prefix is "/", so
   * keys are left unchanged.
   */
  override val key: String = absoluteKey.removePrefix(s3.rootInBucket + "/")
  override val contentLength: Long = o.size()
  override val timestamp: Instant = o.lastModified()

  override fun toString(): String {
    return "S3Entry(absoluteKey=$absoluteKey, timestamp=$timestamp)"
  }

  /**
   * The blocking getObject call runs on the S3 thread pool rather than on the caller's thread.
   */
  override suspend fun loadContent(): ByteArray = withContext(s3.dispatcher) {
    retryWithTimeout(Exception("Failed to download ${this@S3CdnEntry}")) {
      s3.client.getObject(
        {
          it.bucket(s3.bucket)
          it.key(absoluteKey)
        },
        ResponseTransformer.toBytes()).asByteArrayUnsafe()
    }
  }
}
