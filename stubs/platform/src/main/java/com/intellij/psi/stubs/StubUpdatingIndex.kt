// Stand-in for the IDE platform's StubUpdatingIndex: the id of the index of stub trees (no host index
// stands behind it: without languages there are no stubs).
package com.intellij.psi.stubs

import com.intellij.util.indexing.ID

object StubUpdatingIndex {
  @JvmField
  val INDEX_ID: ID<Int, SerializedStubTree> = ID.create("Stubs")
}
