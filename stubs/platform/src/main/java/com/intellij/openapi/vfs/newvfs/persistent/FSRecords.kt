// Stand-in for the IDE platform's FSRecords (file attributes part): attribute data per (file id,
// attribute id and version), kept in memory for the run (the stand-in VFS numbers files per run too).
package com.intellij.openapi.vfs.newvfs.persistent

import com.intellij.openapi.vfs.newvfs.FileAttribute
import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

fun interface ByteBufferReader<R> {
  fun read(buffer: ByteBuffer): R
}

object FSRecords {
  private val attributes = ConcurrentHashMap<Triple<Int, String, Int>, ByteArray>()

  private fun key(fileId: Int, attribute: FileAttribute) = Triple(fileId, attribute.id, attribute.version)

  /** A stream whose bytes become the attribute's data when it is closed. */
  @JvmStatic
  fun writeAttribute(fileId: Int, attribute: FileAttribute): DataOutputStream {
    val bytes = object : ByteArrayOutputStream() {
      override fun close() {
        attributes[key(fileId, attribute)] = toByteArray()
      }
    }
    return DataOutputStream(bytes)
  }

  @JvmStatic
  fun <R> readAttributeRawWithLock(fileId: Int, attribute: FileAttribute, reader: ByteBufferReader<R>): R? =
    attributes[key(fileId, attribute)]?.let { reader.read(ByteBuffer.wrap(it)) }
}
