// Stand-in for the IDE platform's StubIndexKey: the id of a stub index.
package com.intellij.psi.stubs

import com.intellij.util.indexing.ID

class StubIndexKey<K, Psi> private constructor(name: String) : ID<K, Psi>(name) {
  companion object {
    @JvmStatic
    fun <K, Psi> createIndexKey(name: String): StubIndexKey<K, Psi> = StubIndexKey(name)
  }
}
