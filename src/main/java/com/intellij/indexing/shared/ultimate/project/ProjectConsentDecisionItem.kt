package com.intellij.indexing.shared.ultimate.project

import com.intellij.openapi.components.BaseState

/**
 * One entry of `consents`: the [decision] (`allowed`, `ask`, `denied`) for shared indexes of [kind].
 */
class ProjectConsentDecisionItem : BaseState() {
  var kind by string()
  var decision by string()
}
