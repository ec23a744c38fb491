package com.intellij.indexing.shared.platform.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.util.indexing.FileBasedIndexInfrastructureExtension
import com.intellij.util.indexing.ID
import com.intellij.util.indexing.IndexedFile

/**
 * Supplies the indexes of files whose content an attached shared index chunk holds, so they are not indexed locally:
 * such a file is recorded in the [FileContentHashIndex] of each index the chunk holds.
 */
class SharedIndexInfrastructure : FileBasedIndexInfrastructureExtension {
  override fun createFileIndexingStatusProcessor(project: Project): FileBasedIndexInfrastructureExtension.FileIndexingStatusProcessor? {
    val configuration = SharedIndexChunkConfiguration.getInstance()
    if (!configuration.hasAnyChunk(true)) return null
    return object : FileBasedIndexInfrastructureExtension.FileIndexingStatusProcessor {
      override fun tryIndexFileWithoutContent(file: IndexedFile, inputId: Int, indexId: ID<*, *>): Boolean {
        val hashId = file.getUserData(HASH_ID_KEY) ?: configuration.tryEnumerateContentHash(file).also { file.putUserData(HASH_ID_KEY, it) }
        if (hashId == FileContentHashIndexExtension.NULL_HASH_ID ||
            !configuration.hasSharedIndex(indexId, FileContentHashIndexExtension.getChunkId(hashId))) {
          return false
        }
        FileContentHashIndex.getFileContentHashIndex<Any?>(indexId).update(inputId, hashId)
        return true
      }
    }
  }

  companion object {
    /** Part of the version of the records of [AttrBasedFileContentHashForwardIndex]. */
    const val SHARED_INDEX_INFRASTRUCTURE_VERSION: Int = 1

    private val HASH_ID_KEY = Key.create<Long>("shared.index.hash.id")
  }
}
