package com.intellij.indexing.shared.ultimate.project

import com.intellij.indexing.shared.message.SharedIndexesBundle
import com.intellij.openapi.project.Project
import com.intellij.ui.dsl.builder.Row

/** Tells how many feeds of project shared indexes the project's `intellij.yaml` configures. */
internal class ProjectSharedIndexStatusRow(private val project: Project) : (Row) -> Unit {
  override fun invoke(row: Row) {
    row.label(SharedIndexesBundle.message("configuration.project.status", resolvedProjectSettings(project).size))
  }
}
