/*
 * Implements CdnSharedIndexLocalInfo from an index entry, its sha256 and parsed metadata, and
 * keeps the raw metadata JSON bytes.
 */
package com.intellij.indexing.shared.cdn

import com.fasterxml.jackson.databind.node.ObjectNode

class CdnUploadLocalSharedIndexInfo(
  override val ijx: CdnSnapshotSharedIndexEntry,
  override val sha256: String,
  override val metadata: CdnSharedIndexMetadata,
  private val metadataJsonBytes: ByteArray,
) : CdnSharedIndexLocalInfo {
  /**
   * Parsed again from the bytes on every read, and throws if unpackMetadata returns null.
   */
  override val metadataJson: ObjectNode
    get() = unpackMetadata(metadataJsonBytes)!!

  override fun toString(): String {
    return "CdnSharedIndexLocalInfo(${ijx.indexEntry}, $sha256)"
  }
}
