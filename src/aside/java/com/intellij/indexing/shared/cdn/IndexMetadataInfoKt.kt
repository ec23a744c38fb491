/*
 * Converts metadata JSON between bytes and Jackson object trees. loadMetadata parses raw bytes,
 * parseMetadataInfo also requires an indexes.weak_hash field, and unpackMetadata and packMetadata
 * wrap the JSON in xzUnpacked and xzPacked.
 */
@file:JvmName("IndexMetadataInfoKt")

package com.intellij.indexing.shared.cdn

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper

fun loadMetadata(metadataFileBytes: ByteArray): ObjectNode? {
  val om = jacksonObjectMapper()

  // Any parse failure, or a top-level value that is not an object, such as an array, gives null
  // instead of an exception.
  return runCatching {
    om.readTree(metadataFileBytes) as? ObjectNode
  }.getOrNull()
}

/**
 * Reads JSON and tries to parse the metadata from it
 */
fun parseMetadataInfo(metadataFileBytes: ByteArray): IndexMetadataInfo? {
  // If any of the nested lookups is missing, the result is null.
  val metadataObject = loadMetadata(metadataFileBytes) ?: return null
  val indexesFileObject = metadataObject["indexes"] ?: return null

  val weakHashNode = indexesFileObject["weak_hash"] ?: return null
  // The value is lowercased, so "AB12" and "ab12" give the same weakVersion.
  val weakVersion = weakHashNode.asText()?.toLowerCase() ?: return null

  return IndexMetadataInfo(metadataObject, weakVersion)
}

fun unpackMetadata(bytes: ByteArray): ObjectNode? = loadMetadata(xzUnpacked(bytes))

fun packMetadata(metadataJson: ObjectNode): ByteArray {
  val metadataBytes = jacksonObjectMapper().writeValueAsBytes(metadataJson)
  val settings = useLightCompression(SharedIndexesXZCompressorSettings)

  return xzPacked(metadataBytes, settings)
}
