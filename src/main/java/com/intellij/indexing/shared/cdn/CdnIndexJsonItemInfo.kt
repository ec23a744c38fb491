/*
 * Read-only description of an index item: its URL, its metadata both as a typed object and as a
 * Jackson ObjectNode, a SHA-256 string, its content length and its compression kind.
 */
package com.intellij.indexing.shared.cdn

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.indexing.shared.cdn.metadata.CdnSharedIndexMetadata
import com.intellij.indexing.shared.cdn.metadata.IndexEntryCompression

interface CdnIndexJsonItemInfo {

    val url: String

    val metadata: CdnSharedIndexMetadata

    val metadataJson: ObjectNode

    val sha256: String

    val contentLength: Long

    val compression: IndexEntryCompression
}
