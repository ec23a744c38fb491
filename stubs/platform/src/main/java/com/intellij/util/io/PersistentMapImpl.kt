// Stand-in for the IDE platform's PersistentMapImpl: a map kept in memory, read from its file when
// opened and written back on close (unless read-only). Keys are told apart by their serialized bytes.
// File: entry count (int), then per entry the key (KeyDescriptor) and the value (DataExternalizer),
// in the order of the keys' bytes.
package com.intellij.util.io

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.DataInputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.nio.file.Files
import java.util.TreeMap

class PersistentMapImpl<K, V>(private val builder: PersistentMapBuilder<K, V>) : Closeable {
  private val entries = TreeMap<ByteBuffer, Pair<K, V>>()
  private var modified = false

  init {
    if (Files.exists(builder.file)) {
      DataInputStream(Files.newInputStream(builder.file).buffered()).use { input ->
        repeat(input.readInt()) {
          val key = builder.keyDescriptor.read(input)
          entries[keyBytes(key)] = key to builder.valueExternalizer.read(input)
        }
      }
    }
  }

  private fun keyBytes(key: K): ByteBuffer =
    ByteBuffer.wrap(ByteArrayOutputStream().also { builder.keyDescriptor.save(DataOutputStream(it), key) }.toByteArray())

  @Synchronized
  operator fun get(key: K): V? = entries[keyBytes(key)]?.second

  @Synchronized
  fun put(key: K, value: V) {
    check(!builder.isReadonly) { "${builder.file} is read-only" }
    entries[keyBytes(key)] = key to value
    modified = true
  }

  @Synchronized
  fun remove(key: K) {
    check(!builder.isReadonly) { "${builder.file} is read-only" }
    modified = entries.remove(keyBytes(key)) != null || modified
  }

  @Synchronized
  override fun close() {
    if (builder.isReadonly || !modified) return
    builder.file.parent?.let { Files.createDirectories(it) }
    DataOutputStream(Files.newOutputStream(builder.file).buffered()).use { out ->
      out.writeInt(entries.size)
      for ((key, value) in entries.values) {
        builder.keyDescriptor.save(out, key)
        builder.valueExternalizer.save(out, value)
      }
    }
    modified = false
  }
}
