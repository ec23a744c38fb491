/*
 * Indexes entries by key in a sorted map and matches an entry by key, then by length, then
 * optionally by bytes.
 */
package com.intellij.indexing.shared.cdn

internal class CdnContentsPredicateImpl private constructor(
  private val index: Map<String, CdnEntry>
) : CdnContentsPredicate {

  override fun withUploadEntries(entries: Iterable<CdnEntry>): CdnContentsPredicateImpl = this + CdnContentsPredicateImpl(entries)
  /**
   * On duplicate keys the right-hand map wins, so added upload entries replace existing ones.
   */
  private operator fun plus(other: CdnContentsPredicateImpl): CdnContentsPredicateImpl = CdnContentsPredicateImpl(this.index + other.index)

  override fun hasAnyPath(uploadEntry: Iterable<CdnEntry>): Boolean = uploadEntry.any { it.key in index.keys }

  override fun hasSameEntry(uploadEntry: CdnEntry, checkContents: Boolean): Boolean {
    val ourEntry = index[uploadEntry.key] ?: return false
    if (ourEntry.contentLength != uploadEntry.contentLength) return false
    // Bytes are compared only once the lengths match; with checkContents false, a key and length
    // match is enough.
    return !checkContents || streamsHasSameBytes(uploadEntry::inputStream, ourEntry::inputStream)
  }

  /**
   * associateBy keeps the last entry for each duplicate key.
   */
  constructor(entries: Iterable<CdnEntry>) : this(entries.associateBy { it.key }.toSortedMap())
}
