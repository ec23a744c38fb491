package com.intellij.indexing.shared.util

import java.nio.file.Files
import java.nio.file.Path
import kotlin.streams.asSequence

/** The size of a file, or the total size of the files under a directory. */
fun getFileOrDirectorySize(path: Path): Long =
  if (Files.isDirectory(path)) Files.walk(path).use { paths -> paths.asSequence().filter { Files.isRegularFile(it) }.sumOf { Files.size(it) } }
  else Files.size(path)

internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
