/*
 * Hashes a string's UTF-8 bytes or a byte array with SHA-256 and returns lowercase hex,
 * zero-padded to two characters per byte.
 */
package com.intellij.indexing.shared.cdn

import java.security.MessageDigest

fun String.sha256() = toByteArray(Charsets.UTF_8).sha256()

fun ByteArray.sha256(): String {
  val digest = MessageDigest.getInstance("SHA-256").digest(this)
  val result = StringBuilder()
  for (b in digest) {
    val v = Integer.toHexString(0xFF and b.toInt())
    if (v.length == 1) {
      result.append('0')
    }
    result.append(v)
  }

  return result.toString()
}
