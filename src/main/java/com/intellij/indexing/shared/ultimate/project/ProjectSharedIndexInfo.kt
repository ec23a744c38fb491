/*
 * Persisted project state with two item lists, a wait flag and consent decisions; projectConfig
 * turns only the plain project list into configs.
 */
package com.intellij.indexing.shared.ultimate.project

import com.intellij.openapi.components.BaseState
import com.intellij.util.xmlb.annotations.XCollection

class ProjectSharedIndexInfo : BaseState() {
  @get:XCollection
  val project by list<ProjectSharedIndexItem>()

  @get:XCollection
  val projectTurbocharged by list<ProjectSharedIndexItem>()

  val waitForSharedIndexes by property(false)

  @get:XCollection
  val consents by list<ProjectConsentDecisionItem>()

  /**
   * Null entries and items whose URL yields no config are skipped; turbocharged items are not
   * included.
   */
  fun projectConfig(): List<ProjectSharedIndexConfig> = (project ?: emptyList()).mapNotNull { it?.projectConfig() }
}
