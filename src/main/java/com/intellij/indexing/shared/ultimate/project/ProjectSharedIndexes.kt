package com.intellij.indexing.shared.ultimate.project

import com.intellij.openapi.util.registry.Registry

object ProjectSharedIndexes {
  /** The kind of project shared indexes. */
  const val KIND: String = "project"

  /** Project shared indexes are used while the registry key `shared.indexes.project.download` is on. */
  fun isEnabled(): Boolean = Registry.`is`("shared.indexes.project.download")
}
