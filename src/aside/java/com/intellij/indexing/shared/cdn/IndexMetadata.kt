/*
 * Parses metadata bytes as a JSON object with Jackson and pulls out the lowercased
 * indexes.weak_hash text as the version.
 */
@file:JvmName("IndexMetadataInfoKt")

package com.intellij.indexing.shared.cdn

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode

fun loadMetadata(metadataFileBytes: ByteArray): ObjectNode? {
  val om = ObjectMapper()
  return om.readTree(metadataFileBytes) as? ObjectNode
}

fun parseMetadataInfo(metadataFileBytes: ByteArray): IndexMetadataInfo? {
  val tree = loadMetadata(metadataFileBytes) ?: return null
  // A missing level at any step gives null, so metadata without this field is rejected.
  val weakVersion = tree["indexes"]?.get("weak_hash")?.asText()?.toLowerCase() ?: return null
  return IndexMetadataInfo(tree, weakVersion)
}
