/*
 * Computes SHA-256 digests as lowercase hex text, with the String form hashing its UTF-8 bytes
 * through the ByteArray form.
 */
package com.intellij.indexing.shared.cdn

import java.security.MessageDigest

@OptIn(SharedIndexesInternals::class)
internal fun String.sha256(): String {
  return toByteArray().sha256()
}

@OptIn(SharedIndexesInternals::class)
internal fun ByteArray.sha256(): String {
  val md = MessageDigest.getInstance("SHA-256")
  return md.digest(this).joinToString(separator = "") {
    // Masking turns a signed byte such as -1 into 255, giving "ff" instead of "ffffffff".
    val byte = it.toInt() and 0xff
    buildString {
      // Pads single digits, so 10 becomes "0a" and each byte gives exactly two characters.
      if (Integer.toHexString(byte).length == 1) {
        append('0')
      }
      append(Integer.toHexString(byte))
    }
  }
}
