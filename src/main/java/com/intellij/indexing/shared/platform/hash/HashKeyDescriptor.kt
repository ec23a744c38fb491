/*
 * Stores fixed-length byte-array hashes as keys in a persistent map.
 */
package com.intellij.indexing.shared.platform.hash

import com.intellij.util.io.DifferentSerializableBytesImplyNonEqualityPolicy
import com.intellij.util.io.KeyDescriptor
import java.io.DataInput
import java.io.DataOutput
import java.util.Arrays

internal class HashKeyDescriptor(val SIGNATURE_LENGTH: Int) : KeyDescriptor<ByteArray>, DifferentSerializableBytesImplyNonEqualityPolicy {
  override fun save(out: DataOutput, value: ByteArray) {
    // Only the raw bytes are written, with no length prefix, so every value must be exactly
    // SIGNATURE_LENGTH bytes long.
    out.write(value)
  }

  override fun read(`in`: DataInput): ByteArray {
    // Reads back exactly SIGNATURE_LENGTH bytes, which matches what save wrote.
    val bytes = ByteArray(SIGNATURE_LENGTH)
    `in`.readFully(bytes)
    return bytes
  }

  override fun getHashCode(value: ByteArray): Int {
    // Equality and hashing compare array contents, not identity.
    return Arrays.hashCode(value)
  }

  override fun isEqual(val1: ByteArray, val2: ByteArray): Boolean {
    return Arrays.equals(val1, val2)
  }
}
