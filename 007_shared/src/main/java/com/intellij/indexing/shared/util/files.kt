package com.intellij.indexing.shared.util

import java.nio.file.Files
import java.nio.file.Path
import java.security.MessageDigest
import kotlin.streams.asSequence

/** The size of a file, or the total size of the files under a directory. */
fun getFileOrDirectorySize(path: Path): Long =
  if (Files.isDirectory(path)) Files.walk(path).use { paths -> paths.asSequence().filter { Files.isRegularFile(it) }.sumOf { Files.size(it) } }
  else Files.size(path)

/** An empty directory at this path (what was there is deleted). */
fun Path.recreateDir(): Path {
  toFile().deleteRecursively()
  return Files.createDirectories(this)
}

/** The SHA-256 of the string's UTF-8 bytes, in hex. */
fun String.sha256(): String = MessageDigest.getInstance("SHA-256").digest(toByteArray()).toHex()

internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
