package com.intellij.indexing.shared.util

import com.intellij.util.io.PersistentBTreeEnumerator
import com.intellij.util.io.PersistentEnumeratorBase

import it.unimi.dsi.fastutil.ints.Int2IntMap
import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap
import it.unimi.dsi.fastutil.ints.IntArrayList

/**
 * Enumerates all values of [toMerge] in [baseEnumerator] and returns the ids that changed,
 * mapped from their id in [toMerge] to their id in [baseEnumerator].
 */
internal fun <D> mergeEnumerator(baseEnumerator: PersistentBTreeEnumerator<D>, toMerge: PersistentBTreeEnumerator<D>): Int2IntMap {
  val diff = Int2IntOpenHashMap()

  val idsToBeMerged = IntArrayList()
  toMerge.traverseAllRecords(object : PersistentEnumeratorBase.RecordsProcessor {
    override fun process(record: Int): Boolean {
      idsToBeMerged.add(record)
      return true
    }
  })

  // Ids are looked up only after the traversal has finished. Records whose value is null get no
  // entry.
  for (idToBeMerged in idsToBeMerged) {
    val data = toMerge.valueOf(idToBeMerged)
    if (data != null) {
      val newId = baseEnumerator.enumerate(data)
      // Ids that keep the same number are left out, so callers must treat a missing key as
      // unchanged.
      if (idToBeMerged != newId) {
        diff[idToBeMerged] = newId
      }
    }
  }
  return diff
}
