package com.intellij.indexing.shared.generator

import com.intellij.indexing.shared.generate.HashBasedIndexGenerator
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.atomic.AtomicInteger

/**
 * Files that failed during an export: each failure is logged and the file is left out (of that index).
 */
class ErrorsCollector {
  private val count = AtomicInteger()

  val errorCount: Int
    get() = count.get()

  fun fileGenericError(file: VirtualFile, e: Exception) {
    count.incrementAndGet()
    logger<ErrorsCollector>().warn("Failed to process ${file.path}", e)
  }

  fun fileIndexError(file: VirtualFile, generator: HashBasedIndexGenerator<*, *>, e: Exception) {
    count.incrementAndGet()
    logger<ErrorsCollector>().warn("Failed to index ${file.path} with ${generator.indexId}", e)
  }
}
