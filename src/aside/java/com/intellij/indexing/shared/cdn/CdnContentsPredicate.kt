/*
 * Declares checks of upload entries against a set of known entries, which can be extended with
 * further entries.
 */
package com.intellij.indexing.shared.cdn

interface CdnContentsPredicate {
  fun withUploadEntries(entries: Iterable<CdnEntry>): CdnContentsPredicate
  fun hasAnyPath(uploadEntry: Iterable<CdnEntry>): Boolean
  fun hasSameEntry(uploadEntry: CdnEntry, checkContents: Boolean = true): Boolean
}
