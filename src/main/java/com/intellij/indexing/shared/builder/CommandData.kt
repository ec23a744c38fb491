/*
 * Holds one command's settings as a kotlinx-serializable record whose hyphenated keys map onto
 * Kotlin property names.
 */
package com.intellij.indexing.shared.builder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding requires project, ijs and projectId because they have no defaults; any other missing
 * key becomes null or the default data directory.
 */
@Serializable
data class CommandData(
  val project: String,
  val ijs: List<IntelliJInstance>,
  val options: IntelliJOptionsJson? = null,
  val compression: String? = null,
  @SerialName("data-directory") val dataDir: String = "ij-shared-indexes-tool-data",
  @SerialName("base-url") val baseUrl: String? = null,
  @SerialName("upload-to-s3") val uploadToS3: UploadToS3? = null,
  @SerialName("timeout-minutes") val timeoutMinutes: Long? = null,
  @SerialName("project-id") val projectId: String
)
