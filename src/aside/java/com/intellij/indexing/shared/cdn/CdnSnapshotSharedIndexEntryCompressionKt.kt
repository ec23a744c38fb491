/*
 * Defines two file-name suffix constants, one for JSON metadata files and one for SHA-256 files.
 */
package com.intellij.indexing.shared.cdn

const val METADATA_EXT: String = ".metadata.json"

const val SHA256_EXT: String = ".sha256"
