/*
 * Classifies CDN snapshot entries by key suffix into three groups: index.json files, list.json
 * files (each as plain, .xz or .sha256) and the remaining shared index entries.
 */
package com.intellij.indexing.shared.cdn

val INDEX_XZ_EXT = CdnSnapshotSharedIndexEntryCompression.XZ.ext

const val INDEX_JSON_SHA256_PATH = "/index.json.sha256"

const val INDEX_JSON_PATH = "/index.json"

const val INDEX_JSON_XZ_PATH = "/index.json.xz"

const val LIST_JSON_SHA256_PATH = "/list.json.sha256"

const val LIST_JSON_PATH = "/list.json"

const val LIST_JSON_XZ_PATH = "/list.json.xz"

fun CdnSnapshotEntry.isIndexJsonRelatedEntry(): Boolean {
  return key.endsWith(INDEX_JSON_PATH) ||
         key.endsWith(INDEX_JSON_XZ_PATH) ||
         key.endsWith(INDEX_JSON_SHA256_PATH)
}

fun CdnSnapshotEntry.isListJsonRelatedEntry(): Boolean {
  return key.endsWith(LIST_JSON_PATH) ||
         key.endsWith(LIST_JSON_XZ_PATH) ||
         key.endsWith(LIST_JSON_SHA256_PATH)
}

/**
 * An entry counts as a shared index only when it matches neither json group and the compression
 * helper accepts its key.
 */
fun CdnSnapshotEntry.isSharedIndexRelatedEntry(): Boolean {
  return !isIndexJsonRelatedEntry() && !isListJsonRelatedEntry() && CdnSnapshotSharedIndexEntryCompression.isSharedIndexRelatedEntry(key)
}
