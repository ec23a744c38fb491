// Stand-in for the IDE platform's FileTypeManager. With no language plugins, there are two file
// types: binary files (by extension: archives, classes, images, executables) are UNKNOWN, all others
// PLAIN_TEXT.
package com.intellij.openapi.fileTypes

class FileTypeManager {
  private class SimpleFileType(private val name: String, private val binary: Boolean) : FileType {
    override fun getName() = name
    override fun isBinary() = binary
    override fun toString() = name
  }

  private val binaryExtensions = setOf("class", "jar", "zip", "gz", "xz", "ijx", "png", "jpg", "jpeg", "gif", "ico", "pdf", "exe", "dll", "so", "dylib", "bin")

  private val plainText: FileType = SimpleFileType("PLAIN_TEXT", false)

  val unknown: FileType = SimpleFileType("UNKNOWN", true)

  fun getFileTypeByFileName(fileName: String): FileType =
    if (fileName.substringAfterLast('.', "").lowercase() in binaryExtensions) unknown else plainText

  fun findFileTypeByName(name: String): FileType? = listOf(plainText, unknown).firstOrNull { it.name == name }

  companion object {
    private val instance = FileTypeManager()

    @JvmStatic
    fun getInstance(): FileTypeManager = instance
  }
}
