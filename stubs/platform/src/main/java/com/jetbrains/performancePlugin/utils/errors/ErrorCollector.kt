// Stand-in for the Performance Testing plugin's error collectors: a command's errors, written one file each to
// a directory (at most `limit` files).
package com.jetbrains.performancePlugin.utils.errors

import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicInteger

interface ErrorCollector {
  val numberOfErrors: Int

  fun addError(error: Throwable)
}

class ToDirectoryWritingErrorCollector(private val prefix: String, private val directory: Path, private val limit: Int) : ErrorCollector {
  private val errors = AtomicInteger()

  override val numberOfErrors: Int
    get() = errors.get()

  override fun addError(error: Throwable) {
    val number = errors.incrementAndGet()
    if (number > limit) return
    Files.createDirectories(directory)
    Files.writeString(directory.resolve("$prefix-$number.txt"), error.stackTraceToString())
  }
}
