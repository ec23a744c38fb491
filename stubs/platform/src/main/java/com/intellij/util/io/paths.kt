// Stand-in for the IDE platform's Kotlin Path helpers in com.intellij.util.io.
package com.intellij.util.io

import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Path

fun Path.createDirectories(): Path = Files.createDirectories(this)

/** Deletes the file, or the directory with its contents when [recursively]; a missing path is fine. */
fun Path.delete(recursively: Boolean = true) {
  if (recursively) toFile().deleteRecursively() else Files.deleteIfExists(this)
}

fun Path.outputStream(): OutputStream {
  parent?.let { Files.createDirectories(it) }
  return Files.newOutputStream(this)
}
