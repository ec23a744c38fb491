/*
 * Packs and unpacks whole byte arrays in memory as XZ data; three factory extensions choose LZMA2
 * options, which xzPacked requests fresh on each call, while xzUnpacked needs no settings because
 * XZ stores its own filter parameters.
 */
package com.intellij.indexing.shared.cdn

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import org.tukaani.xz.FilterOptions
import org.tukaani.xz.LZMA2Options
import org.tukaani.xz.XZInputStream
import org.tukaani.xz.XZOutputStream

/**
 * The no-argument LZMA2Options uses the library's default preset.
 */
fun SharedIndexesXZCompressorSettings.Companion.default(): SharedIndexesXZCompressorSettings =
  object : SharedIndexesXZCompressorSettings() {
    override fun newCompressorOptions(): LZMA2Options = LZMA2Options()
  }

fun SharedIndexesXZCompressorSettings.Companion.useLightCompression(): SharedIndexesXZCompressorSettings =
  object : SharedIndexesXZCompressorSettings() {
    // preset 2 with a 256 KiB dictionary
    override fun newCompressorOptions(): FilterOptions = LZMA2Options(2).also { opts ->
      opts.dictSize = 262144
    }
  }

fun SharedIndexesXZCompressorSettings.Companion.noCompression(): SharedIndexesXZCompressorSettings =
  object : SharedIndexesXZCompressorSettings() {
    override fun newCompressorOptions(): LZMA2Options = LZMA2Options(0)
  }

fun ByteArray.xzPacked(settings: SharedIndexesXZCompressorSettings): ByteArray = ByteArrayOutputStream().let { stream ->
  XZOutputStream(stream, settings.newCompressorOptions()).use {
    it.write(this)
  }
  stream.toByteArray()
}

fun ByteArray.xzUnpacked(): ByteArray = with(ByteArrayInputStream(this)) {
  // Decodes the whole stream into memory; truncated or non-XZ input throws an IOException.
  use { XZInputStream(this).readBytes() }
}
