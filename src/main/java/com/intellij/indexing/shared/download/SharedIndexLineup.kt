/*
 * Holds a lineup's name, creation stamp and indexed file count, read from a Jackson ObjectNode.
 */
package com.intellij.indexing.shared.download

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.openapi.diagnostic.Logger

data class SharedIndexLineup(
  val name: String,
  val creationStamp: Long,
  val indexedFileCount: Int,
) {

  companion object {
    /**
     * Any failure, such as a missing field making node[...] null before asText(), is logged at
     * info level and yields null instead of throwing.
     */
    fun tryReadLineup(node: ObjectNode): SharedIndexLineup? = runCatching {

      SharedIndexLineup(
        name = node["name"].asText(),
        creationStamp = node["creation_stamp"].asLong(),
        indexedFileCount = node["indexed_file_count"].asInt(),
      )
    }.onFailure {
      Logger.getInstance(Companion::class.java).info(it)
    }.getOrNull()
  }


}
