/*
 * Contract for JSON index entries, each identified by a string key.
 */
package com.intellij.indexing.shared.cdn

interface CdnIndexJsonEntry {
  val key: String
}
