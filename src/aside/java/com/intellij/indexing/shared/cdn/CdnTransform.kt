package com.intellij.indexing.shared.cdn

/**
 * Unpacks the json.xz, maps json item urls with [urlMapper] and returns the repacked json.xz byte array.
 */
fun transformIndexJsonUrls(indexJson: ByteArray, compression: SharedIndexesXZCompressorSettings = SharedIndexesXZCompressorSettings.noCompression(), urlMapper: (CdnIndexJsonItemInfo) -> String): ByteArray {
  // The payload is fully decompressed, rewritten and compressed again; by default the result is
  // written without compression even if the input was compressed.
  return indexJson.xzUnpacked().replaceIndexJsonUrls(urlMapper).xzPacked(compression)
}
