package com.intellij.indexing.shared.download

import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZInputStream
import org.tukaani.xz.XZOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream

/**
 * How a shared index file (.ijx) is packed for download. [label] is the name on the command line
 * (`--compression=`) and the `format` of an index.json entry.
 */
enum class SharedIndexCompression(val label: String, val fileSuffix: String) {
  XZ("xz", ".ijx.xz"),
  GZIP("gzip", ".ijx.gz"),
  PLAIN("plain", ".ijx");

  /** Wraps [out] so that what is written to the result is packed in this format. */
  fun compressingStream(out: OutputStream): OutputStream = when (this) {
    XZ -> XZOutputStream(out, LZMA2Options())
    GZIP -> GZIPOutputStream(out)
    PLAIN -> out
  }

  /** Wraps [input] so that reading the result unpacks what was packed in this format. */
  fun decompressingStream(input: InputStream): InputStream = when (this) {
    XZ -> XZInputStream(input)
    GZIP -> GZIPInputStream(input)
    PLAIN -> input
  }

  companion object {
    @JvmStatic
    fun findByType(type: String?): SharedIndexCompression? = entries.firstOrNull { it.label == type }
  }
}
