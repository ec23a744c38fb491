/*
 * Holds the three storage keys under which one index entry is uploaded.
 */
package com.intellij.indexing.shared.cdn

data class CdnSnapshotSharedIndexEntryUploadNames(val indexKey: String, val metadataKey: String, val sha256Key: String)
