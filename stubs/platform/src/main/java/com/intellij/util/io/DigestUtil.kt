// Stand-in for the IDE platform's DigestUtil: message digests and their hex form.
package com.intellij.util.io

import java.security.MessageDigest

object DigestUtil {
  @JvmStatic
  fun sha256(): MessageDigest = MessageDigest.getInstance("SHA-256")
}

/** The lower-case hex of [digest] over this string's UTF-8 bytes. */
fun String.hashToHexString(digest: MessageDigest): String =
  digest.digest(toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }
