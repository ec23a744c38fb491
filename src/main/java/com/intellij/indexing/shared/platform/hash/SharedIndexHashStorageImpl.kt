/*
 * Persistently maps content hashes to positive int ids, using HashKeyDescriptor for the keys. The
 * underlying map closes when the given Disposable is disposed. It is compacted on close unless it
 * was opened read-only. The int value 0 stands for "no entry", so zero can never be stored.
 */
package com.intellij.indexing.shared.platform.hash

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.text.StringUtil
import com.intellij.util.io.PersistentMapBuilder
import com.intellij.util.io.PersistentMapImpl
import java.nio.file.Path

internal class SharedIndexHashStorageImpl(
  path: Path,
  hash: SharedIndexContentHash,
  readonly: Boolean,
  lifetime: Disposable
) : SharedIndexContentHashEnumerator, SharedIndexHashStorage {
  override val info: SharedIndexContentHash
  private val storage: PersistentMapImpl<ByteArray, Int>

  init {
    info = hash
    val impl = PersistentMapImpl(
      PersistentMapBuilder.newBuilder(path,
                                      HashKeyDescriptor(hash.hashLength),
                                      InternalHashIdExternalizer)
        .withReadonly(readonly)
        .withCompactOnClose(!readonly)
    )
    Disposer.register(lifetime, Disposable { impl.close() })
    storage = impl
  }

  override fun enumerate(key: ByteArray, value: Int) {
    // Storing 0 would make the entry look absent to tryEnumerate.
    if (value == 0)
      throw IllegalArgumentException("Value = 0, it cannot be persisted as we use 0 as 'null' replacement")
    val oldValue = storage[key]
    // An existing value of 0 is treated as absent, and storing the same value again is allowed.
    if (oldValue != null && oldValue != 0 && oldValue != value) {
      // When values conflict, the key is removed before the exception is thrown. For example, if 5
      // is stored and 7 arrives, the key is dropped, and a later lookup returns 0.
      storage.remove(key)
      throw RuntimeException("Old value for ${StringUtil.toHexString(key)} is $oldValue != $value." +
                             " Could it be that this provider returns different values for the files which have the same hash with the main hash provider?" +
                             " A weaker hash provider may cause incorrect mapping between a file and a shared index, this key is ignored to avoid it")
    }
    storage.put(key, value)
  }

  override fun tryEnumerate(hash: ByteArray): Int {
    // A missing key returns 0.
    return storage[hash] ?: 0
  }
}
