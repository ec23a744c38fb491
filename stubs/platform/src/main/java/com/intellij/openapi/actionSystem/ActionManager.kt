// Stand-in for the IDE platform's ActionManager.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.actionSystem.ex.ActionManagerEx

abstract class ActionManager {
  private val actions = java.util.concurrent.ConcurrentHashMap<String, AnAction>()

  /** The action registered as `<action id=… class=…/>` in plugin.xml, created on first use; null if there is none. */
  fun getAction(id: String): AnAction? = actions[id] ?: com.intellij.ide.plugins.PluginManagerCore.plugins
    .flatMap { it.actionElements }
    .firstOrNull { it.tagName == "action" && it.getAttribute("id") == id }
    ?.let { element ->
      val constructor = Class.forName(element.getAttribute("class"), true, javaClass.classLoader).getDeclaredConstructor()
      constructor.isAccessible = true
      actions.computeIfAbsent(id) { constructor.newInstance() as AnAction }
    }

  companion object {
    @JvmStatic
    fun getInstance(): ActionManager = ActionManagerEx.getInstanceEx()
  }
}
