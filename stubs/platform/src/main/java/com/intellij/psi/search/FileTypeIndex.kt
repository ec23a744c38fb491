// Stand-in for the IDE platform's FileTypeIndex: the file type of every file (a host index).
package com.intellij.psi.search

import com.intellij.openapi.fileTypes.FileType
import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.KeyDescriptor
import com.intellij.util.io.VoidDataExternalizer
import java.io.DataInput
import java.io.DataOutput

/**
 * Indexes every file that is not a directory under its file type, with no value; a stored name
 * that matches no type reads back as the unknown type.
 */
class FileTypeIndex : FileBasedIndexExtension<FileType, Void?>() {
  override fun getName(): ID<FileType, Void?> = NAME

  override fun getVersion() = 1

  override fun getIndexer() = DataIndexer<FileType, Void?, FileContent> { mapOf(it.fileType to null) }

  override fun getKeyDescriptor(): KeyDescriptor<FileType> = object : KeyDescriptor<FileType> {
    override fun save(out: DataOutput, value: FileType) = out.writeUTF(value.name)

    override fun read(input: DataInput): FileType = input.readUTF().let { FileTypeManager.getInstance().findFileTypeByName(it) ?: FileTypeManager.getInstance().unknown }
  }

  override fun getValueExternalizer(): DataExternalizer<Void?> = VoidDataExternalizer

  override fun getInputFilter() = FileBasedIndex.InputFilter { !it.isDirectory }

  override fun dependsOnFileContent() = false

  companion object {
    @JvmField
    val NAME: ID<FileType, Void?> = ID.create("filetypes")
  }
}
