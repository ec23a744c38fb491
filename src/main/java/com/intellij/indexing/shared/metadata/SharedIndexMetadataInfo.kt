/*
 * Holds a shared index's descriptive metadata as one immutable value, each field defaulting to
 * empty or null.
 */
package com.intellij.indexing.shared.metadata

import com.intellij.indexing.shared.download.SharedIndexLineup

/**
 * As a data class, equality, hashing and copy use all eight properties.
 */
data class SharedIndexMetadataInfo(
  val jdkAliases: List<String> = emptyList(),
  val jdkHash: String? = null,
  val projectId: String? = null,
  val projectVcsCommitId: String? = null,
  val mavenPackage: String? = null,
  val mavenIncludedPackages: Set<String> = setOf(),
  val genericJarNames: Set<String> = setOf(),
  val lineup: SharedIndexLineup? = null
)
