// Stand-in for the IDE platform's PersistentMapBuilder: the options of a PersistentMapImpl.
package com.intellij.util.io

import java.nio.file.Path

class PersistentMapBuilder<K, V> private constructor(val file: Path, val keyDescriptor: KeyDescriptor<K>, val valueExternalizer: DataExternalizer<V>) {
  var isReadonly: Boolean = false
    private set

  fun withReadonly(readonly: Boolean): PersistentMapBuilder<K, V> = apply { isReadonly = readonly }

  /** Accepted; the stand-in's file has no garbage to compact. */
  fun withCompactOnClose(compactOnClose: Boolean): PersistentMapBuilder<K, V> = this

  companion object {
    @JvmStatic
    fun <K, V> newBuilder(file: Path, keyDescriptor: KeyDescriptor<K>, valueExternalizer: DataExternalizer<V>): PersistentMapBuilder<K, V> =
      PersistentMapBuilder(file, keyDescriptor, valueExternalizer)
  }
}
