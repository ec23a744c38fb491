// Stand-in for the IDE platform's IndexedFileImpl: an IndexedFile without its content loaded.
package com.intellij.util.indexing

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

/**
 * The project argument is ignored, unlike the platform's IndexedFileImpl, which keeps it for
 * getProject.
 */
open class IndexedFileImpl(private val file: VirtualFile, project: Project?) : UserDataHolderBase(), IndexedFile {
  override fun getFile() = file

  override fun getFileName(): String = file.name

  override fun getFileType(): FileType = FileTypeManager.getInstance().getFileTypeByFileName(file.name)
}
