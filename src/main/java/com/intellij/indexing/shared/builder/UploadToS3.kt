/*
 * Holds S3 upload settings decoded by kotlinx.serialization, mapping hyphenated keys onto these
 * properties.
 */
package com.intellij.indexing.shared.builder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails without bucket, public-url or api-url; only root-in-bucket may be omitted.
 */
@Serializable
data class UploadToS3(
  @SerialName("public-url") val publicUrl: String,
  val bucket: String,
  @SerialName("api-url") val apiUrl: String,
  @SerialName("root-in-bucket") val rootInBucket: String = "",
)
