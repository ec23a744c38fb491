package com.intellij.indexing.shared.platform.hash

import com.intellij.util.io.DataExternalizer
import java.io.DataInput
import java.io.DataOutput

/**
 * A chunk's table of one hash kind: file hash to the chunk's internal hash id (0 = unknown).
 */
interface SharedIndexHashStorage {
  val info: SharedIndexContentHash

  fun tryEnumerate(hash: ByteArray): Int
}

/** Fills a chunk's hash table while the chunk is exported. */
interface SharedIndexContentHashEnumerator {
  fun enumerate(key: ByteArray, value: Int)
}

internal object InternalHashIdExternalizer : DataExternalizer<Int> {
  override fun save(out: DataOutput, value: Int) = out.writeInt(value)

  override fun read(input: DataInput): Int = input.readInt()
}
