// Stand-in for the IDE platform's DumbAwareAction: an action available while indexes are updated.
package com.intellij.openapi.project

import com.intellij.openapi.actionSystem.AnAction

abstract class DumbAwareAction : AnAction(), DumbAware
