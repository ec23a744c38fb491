// Stand-in for the IDE platform's VoidDataExternalizer: values of indexes that only record keys.
package com.intellij.util.io

import java.io.DataInput
import java.io.DataOutput

object VoidDataExternalizer : DataExternalizer<Void?> {
  override fun save(out: DataOutput, value: Void?) {}

  override fun read(input: DataInput): Void? = null
}
