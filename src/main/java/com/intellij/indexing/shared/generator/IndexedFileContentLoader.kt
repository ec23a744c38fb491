package com.intellij.indexing.shared.generator

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.indexing.FileContentImpl
import java.io.IOException

/**
 * Loads the content of a file to index.
 */
class IndexedFileContentLoader(private val project: Project, private val errorsCollector: ErrorsCollector) {
  /** Null for a file too large to index (over [MAX_FILE_SIZE]) or one that can't be read (an error). */
  fun createFileContent(file: VirtualFile): FileContentImpl? {
    if (file.length > MAX_FILE_SIZE) return null
    return try {
      FileContentImpl.createByFile(file, project)
    }
    catch (e: IOException) {
      errorsCollector.fileGenericError(file, e)
      null
    }
  }

  companion object {
    const val MAX_FILE_SIZE: Long = 20L * 1024 * 1024
  }
}
