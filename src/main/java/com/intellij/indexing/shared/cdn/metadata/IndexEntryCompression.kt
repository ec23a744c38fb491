/*
 * Maps each compression kind to its file extension, type name and content type; both lookups
 * return null when no kind matches.
 */
package com.intellij.indexing.shared.cdn.metadata

enum class IndexEntryCompression(val ext: String, val type: String, val contentType: String) {
  XZ(".ijx.xz", "xz", "application/xz"),
  GZ(".ijx.gz", "gzip", "application/gzip"),
  PLAIN(".ijx", "plain", "application/octet-stream");

  companion object {
    /**
     * For example, "x.ijx.gz" resolves to GZ.
     */
    fun findByKey(key: String): IndexEntryCompression? = values().find { key.endsWith(it.ext) }
    fun findByType(type: String): IndexEntryCompression? = values().find { it.type == type }
  }
}
