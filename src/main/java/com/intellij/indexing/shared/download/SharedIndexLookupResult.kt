/*
 * Describes one shared index chunk found by a lookup: the request it answers, where to download
 * it, its SHA-256, size, compression and metadata. It also derives the index version and a chunk
 * id from these. Equality and hashing look only at url and sha256.
 */
package com.intellij.indexing.shared.download

import com.intellij.indexing.shared.metadata.SharedIndexMetadata
import com.intellij.indexing.shared.platform.api.SharedIndexInfrastructureVersion
import java.util.Objects

class SharedIndexLookupResult(
  val request: SharedIndexLookupRequest,
  val url: String,
  val sha256: String,
  val size: Long,
  val compression: SharedIndexCompression,
  val sharedIndexMetadata: SharedIndexMetadata,
  private val lineup: SharedIndexLineup?,
) {
  /**
   * Delegates to the metadata's indexVersion, whose weakVersionHash goes into chunkUniqueId and
   * toString.
   */
  val indexVersion: SharedIndexInfrastructureVersion by sharedIndexMetadata::indexVersion

  /**
   * Unique identifier of index chunk.
   */
  val chunkUniqueId = "${sharedIndexMetadata.indexName}-$sha256-${indexVersion.weakVersionHash}"

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is SharedIndexLookupResult) return false
    // The request, size, compression and metadata are ignored, so two results for the same url and
    // hash compare equal even if they came from different requests.
    return url == other.url && sha256 == other.sha256
  }

  override fun hashCode(): Int = Objects.hash(url, sha256)

  override fun toString(): String = buildString {
    append("SharedIndexResult(")
    append("request='$request', ")
    append("url='$url', ")
    append("weakHash=${indexVersion.weakVersionHash}, ")
    append("sha256='$sha256')")
  }
}
