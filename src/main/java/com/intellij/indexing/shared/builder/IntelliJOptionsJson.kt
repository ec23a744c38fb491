/*
 * Describes heap size, system property, VM option and environment variable changes as a single
 * kotlinx-serializable value.
 */
package com.intellij.indexing.shared.builder

import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so decoded JSON may omit any of them.
 */
@Serializable
data class IntelliJOptionsJson(
  val xmx: String? = null,
  val systemPropertiesToAdd: Map<String, String>? = null,
  val systemPropertiesToRemove: List<String>? = null,
  val vmOptionsToAdd: List<String>? = null,
  val vmOptionPrefixesToRemove: List<String>? = null,
  val environmentVariablesToAdd: Map<String, String>? = null,
  val environmentVariablesNameInfixToRemove: List<String>? = null
)
