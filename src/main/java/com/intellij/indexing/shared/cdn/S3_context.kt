/*
 * Builds download URLs by joining the public URL, bucket root and entry key, trimming slashes and
 * skipping blank parts.
 */
package com.intellij.indexing.shared.cdn

fun createContext(s3: S3): CdnContext {
  return object : CdnContext {
    override fun downloadUrl(entry: CdnEntry): String {
      return listOf(s3.publicUrl, s3.rootInBucket, entry.key)
        .map { it.trim('/') }
        .filter { it.isNotBlank() }
        .joinToString("/")
    }
  }
}
