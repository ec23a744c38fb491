// Stand-in for the IDE platform's Kotlin UI DSL (version 1, com.intellij.ui.layout): builds plain Swing
// components into a DialogPanel, whose bindings are written back on apply(); and chooseFile, which
// lets the user pick a file with a Swing file chooser.
package com.intellij.ui.layout

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileChooser.FileChooserDescriptor
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager
import java.awt.FlowLayout
import javax.swing.ComboBoxModel
import javax.swing.DefaultListCellRenderer
import javax.swing.JCheckBox
import javax.swing.JComponent
import javax.swing.JFileChooser
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.JPanel
import javax.swing.ListCellRenderer

open class RowBuilder(private val panel: DialogPanel) {
  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val line = JPanel(FlowLayout(FlowLayout.LEFT))
    label?.let { line.add(JLabel(it)) }
    panel.add(line)
    return Row(panel, line).apply(init)
  }
}

open class Cell internal constructor(private val panel: DialogPanel, internal val line: JPanel) {
  fun checkBox(text: String, getter: () -> Boolean, setter: (Boolean) -> Unit, comment: String?): CellBuilder<JCheckBox> {
    val checkBox = JCheckBox(text)
    panel.bindings += DialogPanel.Binding({ checkBox.isSelected = getter() }, { setter(checkBox.isSelected) }, { checkBox.isSelected != getter() })
    return CellBuilder(this, checkBox).comment(comment)
  }

  fun <T> comboBox(model: ComboBoxModel<T>, getter: () -> T?, setter: (T?) -> Unit, renderer: ListCellRenderer<T>): CellBuilder<ComboBox<T>> {
    val comboBox = ComboBox(model)
    comboBox.renderer = renderer
    @Suppress("UNCHECKED_CAST")
    fun selected() = comboBox.selectedItem as T?
    panel.bindings += DialogPanel.Binding({ comboBox.selectedItem = getter() }, { setter(selected()) }, { selected() != getter() })
    return CellBuilder(this, comboBox)
  }
}

class Row internal constructor(panel: DialogPanel, line: JPanel) : Cell(panel, line)

class CellBuilder<out T : JComponent> internal constructor(private val cell: Cell, private val component: T) {
  init {
    cell.line.add(component)
  }

  fun enabled(isEnabled: Boolean): CellBuilder<T> = apply { component.isEnabled = isEnabled }

  fun comment(text: String?): CellBuilder<T> = apply {
    text?.let { cell.line.add(JLabel("<html>$it</html>").apply { isEnabled = false }) }
  }
}

/** A list cell renderer whose [renderer] sets the label's `text` (and more) for each value. */
fun <T> listCellRenderer(renderer: SimpleListCellRenderer<T>.(value: T, index: Int, isSelected: Boolean) -> Unit): SimpleListCellRenderer<T> =
  object : SimpleListCellRenderer<T>() {
    override fun customize(list: JList<out T>, value: T, index: Int, isSelected: Boolean) = renderer(value, index, isSelected)
  }

/**
 * Unlike the platform's SimpleListCellRenderer, which is itself a label whose icon and other
 * properties customize can set, this one keeps only text.
 */
abstract class SimpleListCellRenderer<T> : ListCellRenderer<T> {
  private val label = DefaultListCellRenderer()
  var text: String? = null

  abstract fun customize(list: JList<out T>, value: T, index: Int, isSelected: Boolean)

  override fun getListCellRendererComponent(list: JList<out T>, value: T, index: Int, isSelected: Boolean, cellHasFocus: Boolean): java.awt.Component {
    text = null
    customize(list, value, index, isSelected)
    return label.getListCellRendererComponent(list, text ?: "", index, isSelected, cellHasFocus)
  }
}

/** Shows a file chooser for [descriptor]; when the user picks a file, calls [fileChosen] with it. */
fun chooseFile(descriptor: FileChooserDescriptor, event: AnActionEvent, fileChosen: (chosenFile: VirtualFile) -> Unit) {
  // The platform's chooseFile uses the IDE's file chooser and honours the descriptor's filters and
  // roots; this one ignores them and the event, using a plain Swing dialog.
  val chooser = JFileChooser()
  chooser.dialogTitle = descriptor.title
  chooser.fileSelectionMode = when {
    descriptor.isChooseFolders && descriptor.isChooseFiles -> JFileChooser.FILES_AND_DIRECTORIES
    descriptor.isChooseFolders -> JFileChooser.DIRECTORIES_ONLY
    else -> JFileChooser.FILES_ONLY
  }
  if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION) return
  VirtualFileManager.getInstance().findFileByNioPath(chooser.selectedFile.toPath())?.let(fileChosen)
}
