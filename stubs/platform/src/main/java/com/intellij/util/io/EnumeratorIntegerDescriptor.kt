// Stand-in for the IDE platform's EnumeratorIntegerDescriptor: Int keys as 4 bytes.
package com.intellij.util.io

import java.io.DataInput
import java.io.DataOutput

open class EnumeratorIntegerDescriptor : KeyDescriptor<Int> {
  override fun save(out: DataOutput, value: Int) = out.writeInt(value)

  override fun read(input: DataInput): Int = input.readInt()

  companion object {
    @JvmField
    val INSTANCE = EnumeratorIntegerDescriptor()
  }
}
