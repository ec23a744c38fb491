// Stand-in for the IDE platform's DialogPanel: the Swing panel a UI DSL builds, holding the bindings of
// its components; apply() writes every binding's value back, reset() reads them in again.
package com.intellij.openapi.ui

import java.awt.LayoutManager
import javax.swing.JPanel

open class DialogPanel(layout: LayoutManager? = null) : JPanel(layout) {
  /** One binding of a component to a property: read in, written back, compared. */
  class Binding(val reset: () -> Unit, val apply: () -> Unit, val isModified: () -> Boolean)

  val bindings: MutableList<Binding> = mutableListOf()

  fun apply() = bindings.forEach { it.apply() }

  fun reset() = bindings.forEach { it.reset() }

  fun isModified(): Boolean = bindings.any { it.isModified() }
}
