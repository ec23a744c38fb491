package com.intellij.indexing.shared.ultimate.project

import com.intellij.indexing.shared.download.SharedIndexAuthParams

/**
 * One configured feed of project shared indexes, as [ProjectSharedIndexItem.projectConfig] reads it.
 */
data class ProjectSharedIndexConfig(
  val url: String,
  val authId: SharedIndexAuthParams?,
  val whenNoAuth: String?,
  val resolveCommits: Boolean,
)

/**
 * A feed of project shared indexes that applies to the project: its [url], the [indexId] the project's
 * index goes by, how to authenticate and whether to look the current commit up first.
 */
data class ProjectSharedIndexSetting(
  val url: String,
  val indexId: String,
  val authId: SharedIndexAuthParams?,
  val resolveCommits: Boolean,
)
