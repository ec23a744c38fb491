// Stand-in for the IDE platform's AbstractForwardIndexAccessor: a value as the bytes a forward index
// stores, and back.
package com.intellij.util.indexing.impl.forward

import com.intellij.openapi.util.io.ByteArraySequence
import com.intellij.util.io.DataExternalizer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream

abstract class AbstractForwardIndexAccessor {
  companion object {
    @JvmStatic
    fun <Data> serializeKeyToByteSeq(value: Data, externalizer: DataExternalizer<Data>, bufferInitialSize: Int): ByteArraySequence {
      val bytes = ByteArrayOutputStream(bufferInitialSize)
      externalizer.save(DataOutputStream(bytes), value)
      return ByteArraySequence(bytes.toByteArray())
    }

    @JvmStatic
    fun <Data> deserializeFromByteSeq(bytes: ByteArraySequence, externalizer: DataExternalizer<Data>): Data =
      externalizer.read(DataInputStream(ByteArrayInputStream(bytes.internalBuffer, bytes.offset, bytes.length())))
  }
}
