// Stand-in for the IDE platform's ActionManager.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.ex.ActionManagerEx

abstract class ActionManager {
  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = ActionManagerEx.getInstanceEx()
  }
}
