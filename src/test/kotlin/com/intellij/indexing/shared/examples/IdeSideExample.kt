package com.intellij.indexing.shared.examples

import com.intellij.indexing.shared.download.SharedIndexConfigurable
import com.intellij.indexing.shared.download.SharedIndexDownloadConsentStore
import com.intellij.indexing.shared.download.SharedIndexSuggesterConfigurable
import com.intellij.openapi.components.service
import com.intellij.openapi.project.ex.ProjectManagerEx
import java.awt.BorderLayout
import java.awt.Dialog
import java.awt.Window
import java.nio.file.Path
import javax.swing.JButton
import javax.swing.JDialog
import javax.swing.JPanel
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import org.jetbrains.qodana.staticAnalysis.inspections.config.QodanaConfig
import org.jetbrains.qodana.staticAnalysis.inspections.runner.QodanaRunContext
import org.jetbrains.qodana.staticAnalysis.workflow.QodanaWorkflowExtension

/**
 * Does the host's part for the IDE side's windows and the Qodana hooks (run with the test class path):
 * - `settings <project dir>`: opens the Shared Indexes page of the project in a window, applies it on OK and
 *   prints the consent decisions of the page;
 * - `qodana <project dir> <out dir>`: calls the Qodana workflow extensions around opening and closing the project.
 */
fun main(args: Array<String>) {
  val projectDir = Path.of(args[1]).toAbsolutePath()
  when (args[0]) {
    "settings" -> {
      val project = runBlocking { ProjectManagerEx.getInstanceEx().openProjectAsync(projectDir)!! }
      val configurable = SharedIndexConfigurable(project)
      val window = JDialog(null as Window?, configurable.displayName, Dialog.ModalityType.APPLICATION_MODAL)
      val ok = JButton("OK").apply { addActionListener { configurable.apply(); window.dispose() } }
      window.contentPane.add(configurable.createComponent(), BorderLayout.CENTER)
      window.contentPane.add(JPanel().apply { add(ok) }, BorderLayout.SOUTH)
      window.rootPane.defaultButton = ok
      window.pack()
      window.isVisible = true
      for (key in SharedIndexSuggesterConfigurable.EP_NAME.extensionList.filter { it.isAvailableFor(project) }.flatMap { it.decisionKeys(project) }) {
        println("${key.kind} ${key.url}: ${service<SharedIndexDownloadConsentStore>().decisionFor(key, project)}")
      }
    }
    "qodana" -> runBlocking {
      val config = QodanaConfig(projectDir, Path.of(args[2]).toAbsolutePath())
      val extensions = QodanaWorkflowExtension.EP_NAME.extensionList
      extensions.forEach { it.beforeProjectOpened(config) }
      val project = ProjectManagerEx.getInstanceEx().openProjectAsync(projectDir)!!
      extensions.forEach { it.beforeLaunch(QodanaRunContext(config, project)) }
      ProjectManagerEx.getInstanceEx().forceCloseProjectAsync(project)
      extensions.forEach { it.afterProjectClosed(config) }
    }
  }
  exitProcess(0)
}
