// Stand-in for the IDE platform's Kotlin UI DSL (version 2): builds plain Swing components. A panel is
// a column of rows; a row is a line of components with an optional label; a group is a titled panel of
// rows. Bindings are kept by the DialogPanel that panel {} returns: read in on reset(), written back on
// apply().
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogPanel
import java.awt.FlowLayout
import javax.swing.AbstractButton
import javax.swing.BorderFactory
import javax.swing.BoxLayout
import javax.swing.ButtonGroup
import javax.swing.DefaultComboBoxModel
import javax.swing.JComponent
import javax.swing.JEditorPane
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JRadioButton
import javax.swing.ListCellRenderer
import javax.swing.event.HyperlinkEvent

fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel()
  dialogPanel.layout = BoxLayout(dialogPanel, BoxLayout.Y_AXIS)
  Panel(dialogPanel, dialogPanel).init()
  return dialogPanel
}

/** What a link in a text or comment does when it is clicked. */
fun interface HyperlinkEventAction {
  fun hyperlinkActivated(e: HyperlinkEvent)
}

class Panel internal constructor(internal val dialogPanel: DialogPanel, private val container: JPanel) {
  internal var buttonGroup: ButtonGroup? = null

  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val line = JPanel(FlowLayout(FlowLayout.LEFT))
    line.alignmentX = JComponent.LEFT_ALIGNMENT
    label?.let { line.add(JLabel(it)) }
    container.add(line)
    return Row(this, line).apply(init)
  }

  fun group(title: String?, init: Panel.() -> Unit): Row {
    val groupPanel = JPanel()
    groupPanel.layout = BoxLayout(groupPanel, BoxLayout.Y_AXIS)
    groupPanel.border = BorderFactory.createTitledBorder(title)
    groupPanel.alignmentX = JComponent.LEFT_ALIGNMENT
    container.add(groupPanel)
    Panel(dialogPanel, groupPanel).init()
    return Row(this, groupPanel)
  }

  /** Radio buttons made inside [init] form one group: selecting one clears the others. */
  fun buttonsGroup(init: Panel.() -> Unit) {
    val previous = buttonGroup
    buttonGroup = ButtonGroup()
    try {
      init()
    }
    finally {
      buttonGroup = previous
    }
  }
}

class Row internal constructor(private val parent: Panel, private val component: JPanel) {
  private fun <T : JComponent> cell(component: T): Cell<T> {
    this.component.add(component)
    return Cell(parent.dialogPanel, component)
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun radioButton(text: String): Cell<JRadioButton> = cell(JRadioButton(text).also { parent.buttonGroup?.add(it) })

  fun text(text: String, maxLineLength: Int = 70, action: HyperlinkEventAction = HyperlinkEventAction {}): Cell<JEditorPane> =
    cell(htmlPane(text, action))

  fun comment(comment: String, maxLineLength: Int, action: HyperlinkEventAction): Cell<JEditorPane> =
    cell(htmlPane(comment, action))

  fun <T> comboBox(items: Collection<T>, renderer: ListCellRenderer<in T?>): Cell<ComboBox<T>> {
    val comboBox = ComboBox(DefaultComboBoxModel<T>(java.util.Vector(items)))
    @Suppress("UNCHECKED_CAST")
    comboBox.renderer = renderer as ListCellRenderer<in T>
    return cell(comboBox)
  }

  private fun htmlPane(text: String, action: HyperlinkEventAction) = JEditorPane("text/html", "<html>$text</html>").apply {
    isEditable = false
    isOpaque = false
    addHyperlinkListener { if (it.eventType == HyperlinkEvent.EventType.ACTIVATED) action.hyperlinkActivated(it) }
  }
}

class Cell<out T : JComponent> internal constructor(internal val dialogPanel: DialogPanel, val component: T) {
  fun enabled(isEnabled: Boolean): Cell<T> = apply { component.isEnabled = isEnabled }

  /** A comment shown under the component. */
  fun comment(comment: String?): Cell<T> = apply {
    comment ?: return@apply
    val parent = component.parent as? JPanel ?: return@apply
    parent.add(JLabel("<html>$comment</html>").apply { isEnabled = false })
  }
}

fun <T : AbstractButton> Cell<T>.bindSelected(getter: () -> Boolean, setter: (Boolean) -> Unit): Cell<T> = apply {
  dialogPanel.bindings += DialogPanel.Binding(
    reset = { component.isSelected = getter() },
    apply = { setter(component.isSelected) },
    isModified = { component.isSelected != getter() },
  )
}

fun <T, C : ComboBox<T>> Cell<C>.bindItem(getter: () -> T?, setter: (T?) -> Unit): Cell<C> = apply {
  @Suppress("UNCHECKED_CAST")
  fun selected() = component.selectedItem as T?
  dialogPanel.bindings += DialogPanel.Binding(
    reset = { component.selectedItem = getter() },
    apply = { setter(selected()) },
    isModified = { selected() != getter() },
  )
}
