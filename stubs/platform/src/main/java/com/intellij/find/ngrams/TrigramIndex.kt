// Stand-in for the IDE platform's TrigramIndex: the trigrams (three lower-cased characters, packed into
// an Int) of every text file (a host index).
package com.intellij.find.ngrams

import com.intellij.openapi.fileTypes.FileTypeManager
import com.intellij.util.indexing.DataIndexer
import com.intellij.util.indexing.FileBasedIndex
import com.intellij.util.indexing.FileBasedIndexExtension
import com.intellij.util.indexing.FileContent
import com.intellij.util.indexing.ID
import com.intellij.util.io.DataExternalizer
import com.intellij.util.io.EnumeratorIntegerDescriptor
import com.intellij.util.io.KeyDescriptor
import com.intellij.util.io.VoidDataExternalizer

class TrigramIndex : FileBasedIndexExtension<Int, Void?>() {
  override fun getName(): ID<Int, Void?> = INDEX_ID

  override fun getVersion() = 1

  override fun getIndexer() = DataIndexer<Int, Void?, FileContent> { content ->
    val text = content.contentAsText.toString().lowercase()
    val result = HashMap<Int, Void?>()
    for (i in 0..text.length - 3) {
      result[(text[i].code and 0x3FF shl 20) or (text[i + 1].code and 0x3FF shl 10) or (text[i + 2].code and 0x3FF)] = null
    }
    result
  }

  override fun getKeyDescriptor(): KeyDescriptor<Int> = EnumeratorIntegerDescriptor.INSTANCE

  override fun getValueExternalizer(): DataExternalizer<Void?> = VoidDataExternalizer

  override fun getInputFilter() = FileBasedIndex.InputFilter { !it.isDirectory && !FileTypeManager.getInstance().getFileTypeByFileName(it.name).isBinary }

  companion object {
    @JvmField
    val INDEX_ID: ID<Int, Void?> = ID.create("Trigram.Index")
  }
}
