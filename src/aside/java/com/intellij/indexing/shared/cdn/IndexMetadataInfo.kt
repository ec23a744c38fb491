package com.intellij.indexing.shared.cdn

import com.fasterxml.jackson.databind.node.ObjectNode

/**
 * Index metadata kept as a raw JSON object together with its weak version.
 * Equality is based on the JSON object only.
 */
class IndexMetadataInfo(val metadataObject: ObjectNode, val weakVersion: String) {
  override fun toString() = "Metadata($weakVersion)"

  /**
   * Only the JSON object is compared; two infos with equal objects but different weak versions
   * count as equal.
   */
  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is IndexMetadataInfo) return false
    return metadataObject == other.metadataObject
  }

  /**
   * Must stay consistent with equals, so it hashes the JSON object alone.
   */
  override fun hashCode() = metadataObject.hashCode()
}
