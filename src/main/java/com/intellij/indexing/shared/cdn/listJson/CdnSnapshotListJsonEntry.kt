/*
 * Key of a list file; construction fails unless it ends in "/list.json.xz".
 */
package com.intellij.indexing.shared.cdn.listJson

data class CdnSnapshotListJsonEntry(val key: String) {
  init {
    require(key.endsWith(LIST_JSON_XZ_PATH)) { "Invalid $LIST_JSON_XZ_PATH path $key" }
  }
}
