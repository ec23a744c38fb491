package com.intellij.indexing.shared.platform.api

import com.intellij.util.indexing.ID

/**
 * The outcome of attaching a shared index chunk.
 */
sealed class AttachChunkResult {
  /**
   * Attached: its indexes in the same version as here ([matchingFbIndexes]), in another version ([mismatchingFbIndexes],
   * not used) and those this IDE does not have ([redundantFbIndexes]); the same for stub indexes. [sharedIndexStats]
   * tells how much the storages hold.
   */
  class Success(val matchingFbIndexes: Collection<ID<*, *>>,
                val matchingStubIndexes: Collection<ID<*, *>>,
                val mismatchingFbIndexes: List<ID<*, *>>,
                val mismatchingStubIndexes: List<ID<*, *>>,
                val redundantFbIndexes: Collection<ID<*, *>>,
                val redundantStubIndexes: Collection<ID<*, *>>,
                val sharedIndexStats: SharedIndexStats) : AttachChunkResult()

  /** The chunk was made for another IDE version. */
  object Incompatible : AttachChunkResult()

  /** No storage holds the chunk. */
  object NotFound : AttachChunkResult()

  /** The chunk is not to be used here. */
  object Excluded : AttachChunkResult()
}
