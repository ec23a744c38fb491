// Stand-in for the IDE platform's FileBasedIndexEx.
package com.intellij.util.indexing

abstract class FileBasedIndexEx : FileBasedIndex() {
  /** Returns once the indexes are ready to use (the stand-in's are ready from the start). */
  abstract fun waitUntilIndicesAreInitialized()
}
