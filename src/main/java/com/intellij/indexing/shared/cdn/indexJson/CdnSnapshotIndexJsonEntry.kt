/*
 * Holds an existing key and rejects at construction any key not ending in "/index.json.xz".
 */
package com.intellij.indexing.shared.cdn.indexJson

data class CdnSnapshotIndexJsonEntry(override val key: String) : IndexJsonEntry {
  init {
    require(key.endsWith("/index.json.xz")) { "Invalid /index.json.xz path $key" }
  }
}
