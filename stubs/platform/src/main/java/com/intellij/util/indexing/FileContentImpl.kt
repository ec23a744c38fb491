// Stand-in for the IDE platform's FileContentImpl: a file's bytes (read when created), its text
// (UTF-8) and its file type (from FileTypeManager, by name).
package com.intellij.util.indexing

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.UserDataHolderBase
import com.intellij.openapi.vfs.VirtualFile

class FileContentImpl private constructor(private val file: VirtualFile, content: ByteArray) :
  UserDataHolderBase(), FileContent {
  private val text by lazy { String(content, Charsets.UTF_8) }

  override fun getFile() = file

  override fun getFileName(): String = file.name

  override fun getFileType(): FileType = FileTypeManager.getInstance().getFileTypeByFileName(file.name)

  override fun getContentAsText(): CharSequence = text

  override fun toString() = "FileContent(${file.path})"

  companion object {
    @JvmStatic
    fun createByFile(file: VirtualFile, project: Project?): FileContentImpl = FileContentImpl(file, file.contentsToByteArray())

    @JvmStatic
    fun getFileTypeWithoutSubstitution(file: IndexedFile): FileType = FileTypeManager.getInstance().getFileTypeByFileName(file.fileName)
  }
}
