// Stand-in for the IDE platform's BoundConfigurable: a settings page whose panel (a UI DSL DialogPanel)
// holds bindings: read in when the component is created, compared by isModified, written back by apply.
// `disposable` lives while the page's UI does; the help topic is not shown (the host has no help pages).
package com.intellij.openapi.options

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

abstract class BoundConfigurable(private val displayName: String, helpTopic: String?) : Configurable {
  private var panel: DialogPanel? = null

  var disposable: Disposable? = null
    private set

  abstract fun createPanel(): DialogPanel

  override fun getDisplayName(): String = displayName

  override fun createComponent(): JComponent {
    panel?.let { return it }
    disposable = Disposer.newDisposable("settings page $displayName")
    return createPanel().also {
      panel = it
      it.reset()
    }
  }

  override fun isModified(): Boolean = panel?.isModified() ?: false

  override fun apply() {
    panel?.apply()
  }

  override fun disposeUIResources() {
    disposable?.let { Disposer.dispose(it) }
    disposable = null
    panel = null
  }
}
