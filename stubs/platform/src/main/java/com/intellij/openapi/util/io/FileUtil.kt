// Stand-in for the IDE platform's FileUtil: file helpers over java.io/java.nio.
package com.intellij.openapi.util.io

import java.io.File
import java.io.FileFilter
import java.io.IOException
import java.nio.file.Files
import java.nio.file.Path

object FileUtil {
  /** Deletes the file or directory tree; true if nothing is left. */
  @JvmStatic
  fun delete(file: File): Boolean = file.deleteRecursively() || !file.exists()

  @JvmStatic
  fun delete(path: Path): Boolean = delete(path.toFile())

  /** Renames the file to a temporary name first, then deletes it, so its name is free at once. */
  @JvmStatic
  fun deleteWithRenaming(file: File): Boolean {
    if (!file.exists()) return true
    val temp = File(file.parentFile, "${file.name}.${System.nanoTime()}.deleted")
    return delete(if (file.renameTo(temp)) temp else file)
  }

  @JvmStatic
  fun deleteWithRenaming(path: Path): Boolean = deleteWithRenaming(path.toFile())

  /** Renames [source] to [newName] in the same directory. */
  @JvmStatic
  fun rename(source: File, newName: String) {
    Files.move(source.toPath(), source.toPath().resolveSibling(newName))
  }

  @JvmStatic
  fun createTempDirectory(prefix: String, suffix: String?): File = Files.createTempDirectory(prefix + (suffix ?: "")).toFile()

  /** Copies the directory tree [from] into [to], the files [filter] accepts (all without one). */
  @JvmStatic
  fun copyDir(from: File, to: File, filter: FileFilter? = null) {
    from.walkTopDown().onEnter { filter == null || it == from || filter.accept(it) }.forEach { source ->
      if (source.isFile && (filter == null || filter.accept(source))) {
        val target = File(to, source.relativeTo(from).path)
        target.parentFile.mkdirs()
        Files.copy(source.toPath(), target.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING)
      }
    }
    to.mkdirs()
  }
}

object FileUtilRt {
  fun interface RepeatableIOOperation<T, E : Throwable> {
    @Throws(IOException::class)
    fun execute(lastAttempt: Boolean): T?
  }

  /** Runs [ioTask] up to 10 times, 10 ms apart, until it gives a value; the last try is told so. */
  @JvmStatic
  fun <T, E : Throwable> doIOOperation(ioTask: RepeatableIOOperation<T, E>): T? {
    for (attempt in 1..10) {
      ioTask.execute(attempt == 10)?.let { return it }
      Thread.sleep(10)
    }
    return null
  }
}
