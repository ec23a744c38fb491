// Stand-in for the IDE platform's IndexingStamp: which indexes have indexed each file (by file id).
package com.intellij.util.indexing

import java.util.concurrent.ConcurrentHashMap

object IndexingStamp {
  private val indexedStates = ConcurrentHashMap<Int, MutableSet<ID<*, *>>>()

  /** The indexes that have indexed the file. */
  @JvmStatic
  fun getNontrivialFileIndexedStates(fileId: Int): List<ID<*, *>> = indexedStates[fileId]?.toList().orEmpty()

  /** Records that the index [indexId] has indexed the file. */
  @JvmStatic
  fun setFileIndexedStateCurrent(fileId: Int, indexId: ID<*, *>) {
    indexedStates.computeIfAbsent(fileId) { ConcurrentHashMap.newKeySet() }.add(indexId)
  }
}
