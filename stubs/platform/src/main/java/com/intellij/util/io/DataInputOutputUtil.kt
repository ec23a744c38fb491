// Stand-in for the IDE platform's DataInputOutputUtil: ints and longs in a variable-length format
// (7 bits a byte, low bits first, the high bit marks that more bytes follow; ints as unsigned 32 bits).
package com.intellij.util.io

import java.io.DataInput
import java.io.DataOutput
import java.nio.ByteBuffer

object DataInputOutputUtil {
  @JvmStatic
  fun writeINT(out: DataOutput, value: Int) = writeLONG(out, value.toLong() and 0xFFFFFFFFL)

  @JvmStatic
  fun readINT(input: DataInput): Int = readLONG(input).toInt()

  @JvmStatic
  fun readINT(buffer: ByteBuffer): Int = readLONG(buffer).toInt()

  @JvmStatic
  fun writeLONG(out: DataOutput, value: Long) {
    var rest = value
    while (rest and 0x7FL.inv() != 0L) {
      out.writeByte(((rest and 0x7F) or 0x80).toInt())
      rest = rest ushr 7
    }
    out.writeByte(rest.toInt())
  }

  @JvmStatic
  fun readLONG(input: DataInput): Long = read { input.readByte().toInt() }

  @JvmStatic
  fun readLONG(buffer: ByteBuffer): Long = read { buffer.get().toInt() }

  private inline fun read(nextByte: () -> Int): Long {
    var result = 0L
    var shift = 0
    while (true) {
      val b = nextByte()
      result = result or ((b and 0x7F).toLong() shl shift)
      if (b and 0x80 == 0) return result
      shift += 7
    }
  }
}
