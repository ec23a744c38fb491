/*
 * Caches one value per VirtualFile, computing it on first request through the subclass's
 * computeValue. The constructor registers a VFS listener with the cache as its parent disposable,
 * so the listener's lifetime is tied to the cache. The listener drops entries for files named in
 * change events, and when soft is true the values may also be evicted under memory pressure.
 */
package com.intellij.indexing.shared.util

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.AsyncFileListener
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.openapi.vfs.newvfs.events.VFileEvent
import com.intellij.util.containers.CollectionFactory
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap

abstract class VirtualFileCache<Value>(soft: Boolean) : Disposable {
  private val computedData: ConcurrentMap<VirtualFile, Value> =
    if (soft) CollectionFactory.createConcurrentSoftValueMap()
    else ConcurrentHashMap()

  protected abstract fun computeValue(file: VirtualFile): Value

  init {
    VirtualFileManager.getInstance().addAsyncFileListener(
      object : AsyncFileListener {
        override fun prepareChange(events: List<VFileEvent>): AsyncFileListener.ChangeApplier? {
          val allFiles = events.mapNotNull(VFileEvent::getFile)
          // Returning null means no applier runs, such as when every event in the batch has no
          // file.
          if (allFiles.isEmpty()) return null
          return object : AsyncFileListener.ChangeApplier { // trigger cache clearing since the file(s) is(are) likely to be affected by the action
            override fun beforeVfsChange() {
              // Removal happens before the change applies, so the next getOrComputeValue
              // recomputes against the new file state.
              allFiles.forEach(computedData::remove)
            }
          }
        }
      },
      this,
    )
  }

  override fun dispose() {}

  fun getOrComputeValue(file: VirtualFile): Value {
    // A missing or evicted entry is recomputed and stored; a present one is returned without
    // calling computeValue.
    return computedData.computeIfAbsent(file) { computeValue(it) }
  }
}
