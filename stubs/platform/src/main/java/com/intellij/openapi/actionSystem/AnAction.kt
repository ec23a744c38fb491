// Stand-in for the IDE platform's AnAction: something the user performs (from a menu or a shortcut).
package com.intellij.openapi.actionSystem

abstract class AnAction {
  abstract fun actionPerformed(e: AnActionEvent)
}
