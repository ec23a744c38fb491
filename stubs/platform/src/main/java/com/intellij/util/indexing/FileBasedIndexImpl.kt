// Stand-in for the IDE platform's FileBasedIndexImpl: holds the host's few indexes, the ones the
// project's code names, and those that plugin.xml registers.
package com.intellij.util.indexing

open class FileBasedIndexImpl : FileBasedIndexEx() {
  override fun waitUntilIndicesAreInitialized() {}

  companion object {
    internal val instance = FileBasedIndexImpl()
  }
}
