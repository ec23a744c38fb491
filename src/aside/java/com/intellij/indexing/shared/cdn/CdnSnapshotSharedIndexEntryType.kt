/*
 * Declares an enum, visible only within this file, with two constants.
 */
package com.intellij.indexing.shared.cdn

private enum class CdnSnapshotSharedIndexEntryType {
  OLD,
  NEW;
}
