/*
 * Reads and writes shared index metadata JSON: parsing yields a Jackson object node or null,
 * helpers read the weak hash (in lowercase) and the hash provider names under "indexes", and pack
 * and unpack wrap the JSON in xz.
 */
package com.intellij.indexing.shared.cdn.metadata

import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.intellij.indexing.shared.cdn.SharedIndexesXZCompressorSettings
import com.intellij.indexing.shared.cdn.useLightCompression
import com.intellij.indexing.shared.cdn.xzPacked
import com.intellij.indexing.shared.cdn.xzUnpacked

fun loadMetadata(metadataFileBytes: ByteArray): ObjectNode? {
  val om = jacksonObjectMapper()

  // Malformed JSON and a root that isn't an object both give null instead of an exception.
  return runCatching { om.readTree(metadataFileBytes) as? ObjectNode }.getOrNull()
}

fun loadWeakVersion(metadataFileBytes: ByteArray): String? {
  val metadata = loadMetadata(metadataFileBytes) ?: return null

  return metadata.get("indexes")?.get("weak_hash")?.asText()?.lowercase()
}

fun loadAdditionalHashProviders(metadataFileBytes: ByteArray): Set<String>? {
  val metadata = loadMetadata(metadataFileBytes) ?: return null

  return metadata.get("indexes")?.get("hash_provider_versions")?.fieldNames()?.asSequence()?.toSet()
}

fun ByteArray.unpackMetadata(): ObjectNode? {
  // Errors from xzUnpacked are not caught; only JSON parse failures turn into null.
  return loadMetadata(xzUnpacked())
}

fun ObjectNode.packMetadata(): ByteArray {
  val metadata = jacksonObjectMapper().writeValueAsBytes(this)

  return metadata.xzPacked(SharedIndexesXZCompressorSettings.useLightCompression())
}
