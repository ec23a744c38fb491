// Stand-in for the IDE platform's textListCellRenderer: a list cell renderer that shows the text the
// given function makes of each value.
package com.intellij.ui.dsl.listCellRenderer

import javax.swing.DefaultListCellRenderer
import javax.swing.JList
import javax.swing.ListCellRenderer

fun <T> textListCellRenderer(textProvider: (T?) -> String?): ListCellRenderer<T?> {
  val renderer = DefaultListCellRenderer()
  return ListCellRenderer { list: JList<out T?>, value: T?, index: Int, isSelected: Boolean, cellHasFocus: Boolean ->
    renderer.getListCellRendererComponent(list, textProvider(value) ?: "", index, isSelected, cellHasFocus)
  }
}
