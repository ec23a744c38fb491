/*
 * Declares a serializable pair of strings; ijType is written and read under the serial name
 * "ij-type".
 */
package com.intellij.indexing.shared.builder

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class IntelliJInstance(val ij: String, @SerialName("ij-type") val ijType: String)
