// Stand-in for the IDE platform's ActionManagerEx.
package com.intellij.openapi.actionSystem.ex

import com.intellij.openapi.actionSystem.ActionManager

abstract class ActionManagerEx : ActionManager() {
  companion object {
    /**
     * A fixed object here, not the platform's application service.
     */
    private val instance = object : ActionManagerEx() {}

    @JvmStatic
    fun getInstanceEx(): ActionManagerEx = instance
  }
}
