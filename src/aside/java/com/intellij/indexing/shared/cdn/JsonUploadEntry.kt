/*
 * Bundles one json file's plain, xz and sha256 uploads as a three-item list in that order.
 */
package com.intellij.indexing.shared.cdn

data class JsonUploadEntry(val json: CdnUploadEntry,
                           val xz: CdnUploadEntry,
                           val sha256: CdnUploadEntry) : List<CdnUploadEntry> by listOf(json, xz, sha256)
