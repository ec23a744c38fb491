// Stand-in for the IDE platform's EnumeratorStringDescriptor: String keys as UTF.
package com.intellij.util.io

import java.io.DataInput
import java.io.DataOutput

open class EnumeratorStringDescriptor : KeyDescriptor<String> {
  override fun save(out: DataOutput, value: String) = out.writeUTF(value)

  override fun read(input: DataInput): String = input.readUTF()

  companion object {
    @JvmField
    val INSTANCE = EnumeratorStringDescriptor()
  }
}
