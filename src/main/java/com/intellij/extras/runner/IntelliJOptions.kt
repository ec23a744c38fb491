package com.intellij.extras.runner

/**
 * How an IDE is launched: [xmx] (e.g. "4g") becomes `-Xmx`, system properties are added as `-Dkey=value` or
 * removed by key, VM options are added or removed by prefix from the IDE's own vmoptions file, and environment
 * variables are added or removed when their name contains one of the infixes.
 */
data class IntelliJOptions(
  val xmx: String? = null,
  val systemPropertiesToAdd: Map<String, String> = emptyMap(),
  val systemPropertiesToRemove: List<String> = emptyList(),
  val vmOptionsToAdd: List<String> = emptyList(),
  val vmOptionPrefixesToRemove: List<String> = emptyList(),
  val environmentVariablesToAdd: Map<String, String> = emptyMap(),
  val environmentVariablesNameInfixToRemove: List<String> = emptyList(),
)
