// Stand-in for the IDE platform's DialogWrapper: a plain modal JDialog with the center panel and OK /
// Cancel buttons. OK applies the panel (a DialogPanel's bindings) and closes the dialog.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import java.awt.BorderLayout
import java.awt.FlowLayout
import java.awt.Window
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JDialog
import javax.swing.JPanel

abstract class DialogWrapper(project: Project?, canBeParent: Boolean) {
  private val dialog = JDialog(null as Window?, java.awt.Dialog.ModalityType.APPLICATION_MODAL)
  private var centerPanel: JComponent? = null
  private var exitCode = CANCEL_EXIT_CODE

  val window: Window
    get() = dialog

  var title: String?
    get() = dialog.title
    set(value) {
      dialog.title = value
    }

  protected abstract fun createCenterPanel(): JComponent?

  protected fun init() {
    val panel = createCenterPanel()
    (panel as? DialogPanel)?.reset()
    centerPanel = panel
    val ok = JButton("OK").apply { addActionListener { doOKAction() } }
    val buttons = JPanel(FlowLayout(FlowLayout.RIGHT)).apply {
      add(ok)
      add(JButton("Cancel").apply { addActionListener { doCancelAction() } })
    }
    dialog.rootPane.defaultButton = ok
    dialog.contentPane.layout = BorderLayout()
    panel?.let { dialog.contentPane.add(it, BorderLayout.CENTER) }
    dialog.contentPane.add(buttons, BorderLayout.SOUTH)
    dialog.pack()
    dialog.setLocationRelativeTo(null)
  }

  private fun doOKAction() {
    (centerPanel as? DialogPanel)?.apply()
    close(OK_EXIT_CODE)
  }

  private fun doCancelAction() = close(CANCEL_EXIT_CODE)

  private fun close(exitCode: Int) {
    this.exitCode = exitCode
    dialog.dispose()
  }

  /** Shows the dialog and waits until it is closed; true if it was closed with OK. */
  fun showAndGet(): Boolean {
    dialog.isVisible = true
    return exitCode == OK_EXIT_CODE
  }

  private companion object {
    const val OK_EXIT_CODE: Int = 0
    const val CANCEL_EXIT_CODE: Int = 1
  }
}
